package com.leo.ydtoys.Controler.jgremoter;

import android.app.Activity;
import android.os.Bundle;

import com.leo.ydtoys.Controler.common.RCCarView;

/** The launcher: the car's remote control, full screen and landscape as the manifest sets it. */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new RCCarView(this));
	}
}
