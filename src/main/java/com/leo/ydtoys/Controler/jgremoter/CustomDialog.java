package com.leo.ydtoys.Controler.jgremoter;

import android.app.AlertDialog;
import android.content.Context;

/** A message with a title and an OK button. */
public class CustomDialog extends AlertDialog {
	public CustomDialog(Context context) {
		super(context);
	}

	public void ShowOK(String title, String msg) {
		setTitle(title);
		setMessage(msg);
		setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), (OnClickListener) null);
		show();
	}
}
