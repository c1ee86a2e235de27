package com.leo.ydtoys.Controler.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The car camera's MJPEG stream, read frame by frame; a frame runs from FF D8 to FF D9. */
public class MjpegInputStream extends BufferedInputStream {
	private OutputStream video;//录像文件

	public MjpegInputStream(InputStream in) {
		super(in);
	}

	/** Returns the next frame, null if it does not decode; EOFException at the end of the stream. */
	public Bitmap readMjpegFrame() throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int prev = 0, b;
		while ((b = read()) != -1) {
			if (frame.size() == 0 && !(prev == 0xFF && b == 0xD8)) {
				prev = b;
				continue;
			}
			if (frame.size() == 0)
				frame.write(0xFF);
			frame.write(b);
			if (prev == 0xFF && b == 0xD9) {
				byte[] jpeg = frame.toByteArray();
				record(jpeg);
				return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			}
			prev = b;
		}
		throw new EOFException();
	}

	private synchronized void record(byte[] jpeg) throws IOException {
		if (video != null)
			video.write(jpeg);
	}

	/** Writes each following frame to path until stopVideo(). */
	public synchronized void startVideo(String path) throws IOException {
		video = new FileOutputStream(path);
	}

	public synchronized void stopVideo() {
		try {
			if (video != null)
				video.close();
		} catch (IOException e) {
		}
		video = null;
	}
}
