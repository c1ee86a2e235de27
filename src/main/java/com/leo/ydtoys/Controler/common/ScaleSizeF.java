package com.leo.ydtoys.Controler.common;

/** A size as fractions of the view's width and height. */
public class ScaleSizeF {
	public float width;
	public float height;

	public ScaleSizeF(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
