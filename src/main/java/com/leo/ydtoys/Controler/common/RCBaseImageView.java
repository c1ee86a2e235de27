/*
 * Draws a remote-control screen on a SurfaceView and turns touches and accelerometer readings into
 * overridable hooks. The surface callbacks set the order: surfaceCreated registers the
 * accelerometer, surfaceChanged loads the images at the surface size and starts a thread that
 * calls draw() in a loop, and surfaceDestroyed stops both. Touches find a button through the
 * subclass's getButton(x, y) and reach doPressButton, doMoveButton and doReleaseButton. Commands
 * leave through RCClient, and initVideo's thread keeps curBm at the newest camera frame.
 */
package com.leo.ydtoys.Controler.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.leo.ydtoys.Controler.jgremoter.R;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen of image buttons drawn on a surface. bmBtns gives the draw order; hit tests go from its end.
 */
public abstract class RCBaseImageView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {
	protected SurfaceHolder sfh;
	protected Canvas canvas;
	protected Paint paint = new Paint();
	protected List<ImageButton> bmBtns = new CopyOnWriteArrayList<ImageButton>();//the draw and link threads read it too
	protected int backImageID;
	protected Bitmap backBmp;
	/**
	 * Written by initVideo's thread and read by others, so volatile lets a new frame be seen
	 * without locking.
	 */
	protected volatile Bitmap curBm;//最新的视频帧
	/**
	 * Set on initVideo's thread as soon as the stream opens, before any frame is read.
	 */
	protected volatile MjpegInputStream mIn;
	protected RCClient rc;
	protected boolean isEnableControl = false;
	protected boolean isEnabelGsensor = false;
	protected float ix, iy;

	private volatile boolean isRunning;
	/**
	 * Binds each pointer to the button it went down on, so its moves and release reach that button
	 * even after the finger leaves its rect. A pointer that went down on no button is never added,
	 * so its moves and release are ignored.
	 */
	private final SparseArray<ImageButton> touched = new SparseArray<ImageButton>();//pointer id -> button

	public RCBaseImageView(Context context) {
		super(context);
		sfh = getHolder();
		sfh.addCallback(this);
		// RCClient starts connecting at once on its own sender thread, so connectLEDON and
		// connectLEDOFF are called from that thread, not the UI thread.
		rc = new RCClient(this, context.getString(R.string.car_host));
	}

	public abstract void draw();

	public abstract ImageButton getButton(float x, float y);

	/**
	 * A linear scan in draw order that returns the first button whose cmd matches, or null if none
	 * does.
	 */
	public ImageButton getButton(String cmd) {
		for (ImageButton btn : bmBtns) {
			if (btn.cmd.equals(cmd))
				return btn;
		}
		return null;
	}

	public void sendCMD(String cmd) {
		rc.sendCMD(cmd);
	}

	/** Reads the car's camera stream; each frame becomes curBm. */
	protected void initVideo() {
		// The camera is on port 8080 of the same host whose port 2001 takes commands.
		final String url = "http://" + getContext().getString(R.string.car_host) + ":8080/";
		new Thread(() -> {
			try {
				mIn = new MjpegInputStream(new URL(url).openStream());
				// The loop ends only through an IOException, including the EOFException at the end
				// of the stream. The thread then logs and exits with no retry, and curBm keeps the
				// last frame.
				while (true) {
					Bitmap frame = mIn.readMjpegFrame();
					// A frame that fails to decode gives null and leaves the previous frame shown.
					if (frame != null)
						curBm = frame;
				}
			} catch (IOException e) {
				Log.w("RCBaseImageView", "camera stream: " + e);
			}
		}).start();
	}

	protected void doBeforeLoadImage(int width, int heigth) {
	}

	protected void doAfterLoadImage(int width, int heigth) {
	}

	/**
	 * By default a button is shown only while held: pressing sets isShow and releasing clears it.
	 */
	protected void doPressButton(ImageButton btn, PointF point) {
		btn.isShow = true;
	}

	protected void doReleaseButton(ImageButton btn, PointF point) {
		btn.isShow = false;
	}

	protected void doMoveButton(ImageButton btn, PointF point) {
	}

	public void connectLEDON() {
	}

	public void connectLEDOFF() {
	}

	/**
	 * Called for every accelerometer event with its x, y and z accelerations in m/s²; it does
	 * nothing unless a subclass overrides it.
	 */
	public void controlByGSensor(float ax, float ay, float az) {
	}

	/** The back image is the design resolution: buttons without a ScaleSizeF scale as it does. */
	private void loadImage(int width, int height) {
		doBeforeLoadImage(width, height);
		Bitmap back = BitmapFactory.decodeResource(getResources(), backImageID);
		// For example, a 1600x960 back image on an 800x480 surface gives sx = sy = 0.5, so a
		// 180x100 button image becomes 90x50.
		float sx = (float) width / back.getWidth(), sy = (float) height / back.getHeight();
		backBmp = Bitmap.createScaledBitmap(back, width, height, true);
		for (ImageButton btn : bmBtns) {
			btn.downBmp = loadButtonImage(btn.downId, btn.size, width, height, sx, sy);
			btn.upBmp = loadButtonImage(btn.upId, btn.size, width, height, sx, sy);
			// The rect takes its size from the down image, or from the up image when there is no
			// down image.
			Bitmap bm = btn.downBmp != null ? btn.downBmp : btn.upBmp;
			float left = btn.pos.x * width, top = btn.pos.y * height;
			btn.rect = new RectF(left, top, left + bm.getWidth(), top + bm.getHeight());
			// A separate copy, so the rect can move while resetRect can still restore this
			// position.
			btn.orgRect = new RectF(btn.rect);
		}
		doAfterLoadImage(width, height);
	}

	private Bitmap loadButtonImage(int id, ScaleSizeF size, int width, int height, float sx, float sy) {
		if (id == -1)
			return null;
		Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
		if (size != null)
			return Bitmap.createScaledBitmap(bm, (int) (size.width * width), (int) (size.height * height), true);
		return Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * sx), (int) (bm.getHeight() * sy), true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For a down or up action the index names the pointer that changed. For a move it is 0, so
		// the move branch loops over every pointer instead.
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		PointF point = new PointF(event.getX(index), event.getY(index));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			ImageButton btn = getButton(point.x, point.y);
			if (btn != null) {
				touched.put(id, btn);
				doPressButton(btn, point);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				ImageButton moved = touched.get(event.getPointerId(i));
				if (moved != null)
					doMoveButton(moved, new PointF(event.getX(i), event.getY(i)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			ImageButton released = touched.get(id);
			// Removing the id on release means a later pointer that reuses the id starts with no
			// button.
			touched.remove(id);
			if (released != null)
				doReleaseButton(released, point);
			break;
		}
		// Returning true on every event, including a down on no button, keeps the view receiving
		// the rest of the gesture.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Sensor readings start here at the UI rate and stop in surfaceDestroyed.
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Images load only on the first call, so a later size change keeps the bitmaps and rects
		// from the first size.
		if (backBmp == null)
			loadImage(width, height);
		// Without this guard, each further surfaceChanged would start one more draw thread.
		if (isRunning)
			return;
		isRunning = true;
		new Thread(() -> {
			try {
				while (isRunning) {
					draw();
					// The 40 ms sleep caps drawing at about 25 frames a second, less the time
					// draw() itself takes.
					Thread.sleep(40);
				}
			} catch (InterruptedException e) {
			}
		}).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The draw thread sees the volatile false and leaves its loop after its current draw and
		// sleep.
		isRunning = false;
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		controlByGSensor(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
