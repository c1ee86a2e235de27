package com.leo.ydtoys.Controler.common;

import android.graphics.PointF;

/** A button that is drawn and hit only while its parent shows. */
public class ChildImageButton extends ImageButton {
	public ImageButton parent;

	public ChildImageButton(ImageButton parent, int downId, int upId, String cmd, String cancelCmd, PointF pos, boolean isNotNeedSend) {
		super(downId, upId, cmd, cancelCmd, pos, isNotNeedSend);
		this.parent = parent;
	}
}
