/*
 * Holds one on-screen control: its image ids, its command strings, its position as fractions of
 * the view, and the pressed and shown flags, all as public fields that RCBaseImageView reads and
 * writes directly. RCBaseImageView.loadImage fills downBmp, upBmp, rect and orgRect from the ids,
 * pos and size.
 */
package com.leo.ydtoys.Controler.common;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

/** A button drawn on RCBaseImageView; an image id of -1 means no image. */
public class ImageButton {
	public int downId;
	public int upId;
	public String cmd;
	public String cancelCmd;
	public PointF pos;//左上角位置,占视图宽高的比例
	public ScaleSizeF size;//null时按背景图比例缩放
	public boolean isNotNeedSend;
	public boolean isShow;
	public boolean isPress;
	public boolean isOnlyShow;
	public boolean isSlide;
	public int style;
	public RectF rect;
	public RectF orgRect;
	public Bitmap downBmp;
	public Bitmap upBmp;

	public ImageButton(int downId, int upId, String cmd, String cancelCmd, PointF pos, boolean isNotNeedSend) {
		// The six-argument form gives style 0, and like the seven-argument form it leaves size
		// null, so the images scale with the back image, and leaves isShow and isOnlyShow false.
		this(downId, upId, cmd, cancelCmd, pos, isNotNeedSend, 0);
	}

	public ImageButton(int downId, int upId, String cmd, String cancelCmd, PointF pos, boolean isNotNeedSend, int style) {
		this(downId, upId, cmd, cancelCmd, pos, null, isNotNeedSend, false, false);
		this.style = style;
	}

	public ImageButton(int downId, int upId, String cmd, String cancelCmd, PointF pos, ScaleSizeF size,
			boolean isNotNeedSend, boolean isShow, boolean isOnlyShow) {
		this.downId = downId;
		this.upId = upId;
		this.cmd = cmd;
		this.cancelCmd = cancelCmd;
		this.pos = pos;
		this.size = size;
		this.isNotNeedSend = isNotNeedSend;
		this.isShow = isShow;
		this.isOnlyShow = isOnlyShow;
	}

	public RectF getRect() {
		return rect;
	}

	/**
	 * rect and orgRect stay null until loadImage runs, so calling this earlier throws. Afterwards
	 * it returns a moved rect to its laid-out place.
	 */
	public void resetRect() {
		rect.set(orgRect);
	}
}
