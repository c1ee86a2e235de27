/*
 * Each test builds MainActivity under Robolectric, feeds the view a surface, touches and
 * accelerometer events, and checks what reaches ToyCar's ports. It reads the command lines that
 * arrive on port 2001, serves camera frames on port 8080, and checks the files that appear in
 * /sdcard/ydremoter. Sends and frames cross threads, so results are polled with timeouts instead
 * of read at once.
 */
package com.leo.ydtoys.Controler.common;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.hardware.*;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.ListView;

import com.leo.ydtoys.Controler.jgremoter.MainActivity;
import com.leo.ydtoys.Controler.jgremoter.ReviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.ToyCar;

/** Runs the app from MainActivity against the stand-in car. */
@RunWith(RobolectricTestRunner.class)
public class RCCarViewTest {
	private static final File DIR = new File("/sdcard/ydremoter/");
	private ToyCar car = new ToyCar();
	/**
	 * Lists the files present when the test instance is made, so tearDown deletes only the files
	 * this test added.
	 */
	private final List<String> before = files();
	private Activity activity;
	private RCCarView view;
	private SensorManager sensors;

	/**
	 * Exists only to declare the IOException that the ToyCar field initializer can throw; Java
	 * requires the constructor to declare it.
	 */
	public RCCarViewTest() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
		// Closing frees ports 2001 and 8080 so the next test's ToyCar can bind them.
		car.close();
		for (String name : newFiles())
			new File(DIR, name).delete();
	}

	private void start() {
		sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// The sensor must exist before setup, because surfaceCreated registers with
		// getDefaultSensor for the accelerometer.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		activity = Robolectric.setupActivity(MainActivity.class);
		view = (RCCarView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// surfaceCreated is called directly to register the sensor listener. The emitted 800x480
		// surfaceChanged then runs loadImage at that size and starts the draw thread.
		view.surfaceCreated(view.getHolder());
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);
	}

	/**
	 * Each x,y pair becomes the pointer whose index and id are its place in the list. For example,
	 * touch(ACTION_MOVE, 10, 20, 30, 40) moves pointer 0 to (10, 20) and pointer 1 to (30, 40).
	 */
	private void touch(int action, float... xy) {
		PointerProperties[] props = new PointerProperties[xy.length / 2];
		PointerCoords[] coords = new PointerCoords[props.length];
		for (int i = 0; i < props.length; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void tap(String cmd) {
		RectF r = view.getButton(cmd).getRect();
		touch(ACTION_DOWN, r.centerX(), r.centerY());
		touch(ACTION_UP, r.centerX(), r.centerY());
	}

	/**
	 * Each poll waits up to 5 s because commands go out on RCClient's sender thread. A timeout
	 * gives null, which fails the comparison.
	 */
	private void expect(String... cmds) throws InterruptedException {
		for (String cmd : cmds)
			assertEquals(cmd, car.commands.poll(5, TimeUnit.SECONDS));
	}

	private void tilt(float ax) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {ax, 0, 9}).build());
	}

	/**
	 * Waits up to 100 × 50 ms = 5 s, then asserts once more so a condition that never holds fails
	 * the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static List<String> files() {
		DIR.mkdirs();
		// mkdirs keeps list() from returning null, and the ArrayList copy is needed because the
		// fixed-size Arrays.asList list rejects removeAll.
		return new ArrayList<>(Arrays.asList(DIR.list()));
	}

	private List<String> newFiles() {
		List<String> names = files();
		names.removeAll(before);
		return names;
	}

	@Test
	public void startLaysOutTheButtonsAtTheirFractions() {
		start();
		assertEquals(15, view.bmBtns.size());
		assertEquals(800, view.backBmp.getWidth());
		// The top-left is pos times 800x480, here (125.6, 23.52), and the bottom-right adds the
		// 90x50 scaled image.
		assertEquals(new RectF(0.157f * 800, 0.049f * 480, 0.157f * 800 + 90, 0.049f * 480 + 50), view.getButton("photo").getRect());
		// The one-pixel tolerance covers the int truncation of 0.267 × 800 = 213.6.
		assertEquals(0.267f * 800, view.getButton("car_range_fb").getRect().width(), 1);
		assertTrue(view.getButton("car_range_fb").getRect().contains(view.getButton("car_fb").getRect()));
		assertTrue(view.getButton("car_range_lr").getRect().contains(view.getButton("car_lr").getRect()));
	}

	@Test
	public void controlSwitchTurnsControlOnAndKnobsStayWhileOff() throws Exception {
		start();
		RectF fb = view.getButton("car_fb").getRect(), org = new RectF(fb);
		touch(ACTION_DOWN, fb.centerX(), fb.centerY());
		touch(ACTION_MOVE, fb.centerX(), fb.centerY() - 40);
		// getRect returns the live rect itself, so this shows the knob did not move while control
		// was off.
		assertEquals(org, fb);
		assertNull(car.commands.poll(300, TimeUnit.MILLISECONDS));
		tap("ctrl");
		assertTrue(view.isEnableControl);
	}

	@Test
	public void wifiIconFollowsTheLinkAndASendReconnects() throws Exception {
		// The car is closed before start, so the first connect fails. The 300 ms sleep gives the
		// failed ctrl send time to hide the wifi icon.
		car.close();
		start();
		tap("ctrl");
		Thread.sleep(300);
		assertFalse(view.getButton("wifi").isShow);
		// A new ToyCar binds the freed ports, and the next send reconnects because RCClient
		// connects whenever it has no writer.
		car = new ToyCar();
		tap("ctrl");
		expect("1020");
		waitFor(() -> view.getButton("wifi").isShow);
	}

	@Test
	public void driveKnobSendsForwardStopBackAndStopsWhenLetGo() throws Exception {
		start();
		tap("ctrl");
		RectF fb = view.getButton("car_fb").getRect();
		float x = fb.centerX(), y = fb.centerY();
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x, y - 40);
		touch(ACTION_MOVE, x, y);
		touch(ACTION_MOVE, x, y + 40);
		touch(ACTION_UP, x, y + 40);
		// 1121 and 1222 are expected for the upward and downward moves, with 1020 between them and
		// after the release.
		expect("1020", "1121", "1020", "1222", "1020");
		// fb is the live rect, so equality with orgRect shows the release reset the knob.
		assertEquals(view.getButton("car_fb").orgRect, fb);
	}

	@Test
	public void steerKnobSendsLeftRightAndLettingGoResendsTheHeldDrive() throws Exception {
		start();
		tap("ctrl");
		RectF fb = view.getButton("car_fb").getRect(), lr = view.getButton("car_lr").getRect();
		float fx = fb.centerX(), fy = fb.centerY() - 40, x = lr.centerX(), y = lr.centerY();
		touch(ACTION_DOWN, fx, fb.centerY());
		touch(ACTION_MOVE, fx, fy);
		// Shifting 1 into the pointer-index bits marks pointer 1 as the one going down, so it
		// binds to car_lr while pointer 0 still holds car_fb.
		touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), fx, fy, x, y);
		touch(ACTION_MOVE, fx, fy, x - 40, y);
		touch(ACTION_MOVE, fx, fy, x + 40, y);
		touch(ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), fx, fy, x + 40, y);
		// Lifting the steering pointer is expected to end with 1020 and then 1121 again, since
		// pointer 0 is still held forward.
		expect("1020", "1121", "51", "52", "1020", "1121");
		assertEquals(view.getButton("car_lr").orgRect, lr);
	}

	@Test
	public void headButtonSendsOnPressAndCancelOnReleaseAndVibrates() throws Exception {
		start();
		tap("31");
		// 31 is expected on the press and 30 on the release.
		expect("31", "30");
		assertArrayEquals(new long[] {10, 30, 10, 30}, shadowOf(activity.getSystemService(Vibrator.class)).getPattern());
	}

	@Test
	public void cameraFramesBecomeTheBackground() throws Exception {
		car.frames.add(jpeg());
		start();
		waitFor(() -> view.curBm != null);
		assertEquals(40, view.curBm.getWidth());
	}

	@Test
	public void photoSavesTheCurrentFrameOnlyOnceThereIsOne() throws Exception {
		start();
		tap("photo");
		assertEquals(0, newFiles().size());
		car.frames.add(jpeg());
		waitFor(() -> view.curBm != null);
		tap("photo");
		assertTrue(newFiles().get(0).endsWith(".jpg"));
		// Byte 1 is the D8 of a JPEG's FF D8 start marker, so this shows the photo file holds JPEG
		// data.
		assertEquals((byte) 0xD8, Files.readAllBytes(new File(DIR, newFiles().get(0)).toPath())[1]);
		assertEquals("Photo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void videoRecordsTheFramesBetweenTwoPresses() throws Exception {
		byte[] frame = jpeg();
		car.frames.add(frame);
		start();
		// Waiting for mIn makes sure recording starts on an open stream; otherwise the button
		// would stay up.
		waitFor(() -> view.mIn != null);
		tap("video");
		// A file longer than one frame means at least two frames were written before recording
		// stops.
		waitFor(() -> new File(DIR, newFiles().get(0)).length() > frame.length);
		tap("video");
		assertEquals("Video", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		byte[] video = Files.readAllBytes(new File(DIR, newFiles().get(0)).toPath());
		// ToyCar repeats the same frame and record writes whole frames, so the file length is a
		// multiple of the frame length.
		assertEquals(0, video.length % frame.length);
		assertArrayEquals(frame, Arrays.copyOf(video, frame.length));
	}

	@Test
	public void videoThatCannotStartLeavesTheButtonUp() throws Exception {
		File moved = new File(DIR.getPath() + ".moved");
		car.frames.add(jpeg());
		start();
		waitFor(() -> view.mIn != null);
		// A plain file put where the folder was makes opening the video file fail. The finally
		// block restores the folder for tearDown and later tests.
		assertTrue(DIR.renameTo(moved) && DIR.createNewFile());
		try {
			tap("video");
			assertFalse(view.getButton("video").isPress);
		} finally {
			DIR.delete();
			moved.renameTo(DIR);
		}
	}

	@Test
	public void videoWithoutAStreamLeavesTheButtonUp() throws Exception {
		car.close();
		start();
		tap("video");
		assertFalse(view.getButton("video").isPress);
	}

	@Test
	public void reviewListsTheSavedFilesAndShowsOne() throws Exception {
		Files.write(new File(DIR, "review_test.jpg").toPath(), jpeg());
		start();
		tap("review");
		// The activity is built from the intent the review tap started.
		ListView list = Robolectric.buildActivity(ReviewActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get().getListView();
		int position = files().indexOf("review_test.jpg");
		assertEquals("review_test.jpg", list.getItemAtPosition(position));
		list.performItemClick(null, position, position);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tiltDrivesTheKnobsOnlyWithGsensorOn() throws Exception {
		start();
		// With control and the g-sensor off, a tilt must send nothing for 300 ms.
		tilt(3);
		assertNull(car.commands.poll(300, TimeUnit.MILLISECONDS));
		tap("ctrl");
		tap("gsensor");
		tilt(0);
		tilt(3);
		// tilt(3) is expected to end in 1222, the line the drive test gets for a downward knob
		// move.
		expect("1020", "1020", "1020", "1020", "1222");
	}
}
