/*
 * Shows the names in the save folder as a sorted list and opens a tapped file in a full-screen
 * dialog.
 */
package com.leo.ydtoys.Controler.jgremoter;

import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/** Lists the photos and videos saved in /sdcard/ydremoter/; tapping one shows it (a video by its first frame). */
public class ReviewActivity extends ListActivity {
	private static final String DIR = "/sdcard/ydremoter/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// File.list gives null when the folder is missing or is not a directory, and the empty
		// array shows an empty list.
		String[] names = new File(DIR).list();
		if (names == null)
			names = new String[0];
		// Photo and video names start with a yyyyMMdd_HHmmss_SSS stamp, so sorting puts them
		// oldest first.
		Arrays.sort(names);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ImageView image = new ImageView(this);
		// decodeFile gives null for a file it cannot decode, and the dialog then shows no image.
		image.setImageBitmap(BitmapFactory.decodeFile(DIR + l.getItemAtPosition(position)));
		Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(image);
		dialog.show();
	}
}
