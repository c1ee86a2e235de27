package com.leo.ydtoys.Controler.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonHelper {
	public static String getPhotoName() {
		return now() + ".jpg";
	}

	/** The video is the camera's MJPEG frames one after another. */
	public static String getVideoName() {
		return now() + ".mjpg";
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}
}
