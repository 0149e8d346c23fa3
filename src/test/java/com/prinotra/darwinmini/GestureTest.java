/*
 * Robolectric tests of HomeActivity's gesture page with the robot connected. Gestures are made by
 * sending accelerometer events through Robolectric's SensorManager shadow. Results are read from
 * the page's list, toasts and dialogs, the set's .dat file and the motion pages the robot
 * received. sample and save write sets in the LABEL, IDENTIFIER, DESCRIPTION, MOTION PAGE and ACC
 * layout that GestureRecognitionService.load reads, and move makes a gesture of exactly the given
 * length. The tests cover listing, learning, training, editing, cancelling, deleting and
 * reordering, unlike and too-short gestures, the tilt panel, the seven gtn slots and the
 * first-view help.
 */
package com.prinotra.darwinmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotra.gestures.IGestureRecognitionListener;
import com.prinotra.standin.RobotStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

	static final float G = SensorManager.GRAVITY_EARTH;
	/** Three gestures: a push to the right, one to the left, one forward. */
	static final float[] RIGHT = { 15, 0, G }, LEFT = { -15, 0, G }, FORWARD = { 0, 15, G };

	RobotStandIn mRobot;
	SensorManager mSensors;
	Sensor mAccelerometer, mMagnetometer;

	@Before
	public void setUp() throws Exception {
		Host.resetAppFolder();
		mRobot = Host.pairRobot();
		Host.connect();
		mSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(mSensors).addSensor(mAccelerometer);
		shadowOf(mSensors).addSensor(mMagnetometer);
		// Every media source is given a 150 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	static File gestures() {
		return new File(RobotisMiniConst.PATH_ROBOTIS_MINI, FragmentGesture.TRAINING_SET + ".dat");
	}

	/** A saved sample in the set's file: sixteen steps of the push, plus a little wobble. */
	static String sample(String label, int id, String page, float[] push, float wobble) {
		// A sample with wobble 1 on RIGHT has x values 16, 14, 16 and so on over its sixteen ACC
		// lines.
		StringBuilder text = new StringBuilder("LABEL:" + label + "\nIDENTIFIER:" + id + "\nDESCRIPTION:\nMOTION PAGE:" + page + "\n");
		for (int i = 0; i < 16; i++)
			text.append("ACC[").append(push[0] + (i % 2 == 0 ? wobble : -wobble)).append(", ").append(push[1]).append(", ").append(push[2]).append("]\n");
		return text.toString();
	}

	static void save(String... samples) throws Exception {
		try (FileWriter out = new FileWriter(gestures())) {
			for (String sample : samples) out.write(sample);
		}
	}

	/** The phone makes a gesture: steps of the push, then it is held still. */
	void move(float[] push, int steps) {
		// Each moving reading is the push with x alternately raised and lowered by 0.3. For RIGHT
		// its magnitude is about 18.2, far past the 2 m/s² away from gravity that the service
		// needs.
		for (int i = 0; i < steps; i++)
			accelerate(push[0] + (i % 2 == 0 ? 0.3f : -0.3f), push[1], push[2]);
		// Eight readings of (0, 0, G) equal gravity exactly and so are still; eight is
		// STILL_STEPS, so the service ends the recording here with a gesture of steps readings.
		for (int i = 0; i < 8; i++) accelerate(0, 0, G);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void accelerate(float x, float y, float z) {
		shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mAccelerometer, new float[] { x, y, z }).build());
	}

	/** Home with the gesture page shown and its service bound. */
	static FragmentGesture gesturePage(HomeActivity home) {
		Host.tab(home, 1).performClick();
		Host.frames(home, 600);
		shadowOf(Looper.getMainLooper()).idle();
		return home.mFragmentGesture;
	}

	static FragmentGesture open() {
		Host.prefs().edit().putBoolean("pref_display_gesture_help", false).commit();
		return gesturePage(HomeTest.home());
	}

	static List<String> rows(FragmentGesture page) {
		List<String> rows = new ArrayList<String>();
		// One row per group of samples sharing an identifier: the item number and text of the
		// group's first row, then the group's size.
		for (ArrayList<RowModel> group : page.mGestureList)
			rows.add(group.get(0).itemNo + " " + group.get(0).text + " x" + group.size());
		return rows;
	}

	static List<String> shown(FragmentGesture page) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		// Only the rows the ListView has laid out, as the user sees them.
		for (int i = 0; i < page.mLv.getChildCount(); i++) {
			View row = page.mLv.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.itemNo)).getText() + " " + ((TextView) row.findViewById(R.id.text)).getText());
		}
		return rows;
	}

	static List<String> resultToast() {
		return Host.texts(ShadowToast.getLatestToast().getView());
	}

	@Test
	public void theListShowsTheSavedGesturesGroupedAndNumbered() throws Exception {
		save(sample("Wave", 1, "5", RIGHT, 0), sample("Wave", 1, "5", RIGHT, 1), sample("Punch", 2, "6", FORWARD, 0));
		FragmentGesture page = open();
		assertEquals(Arrays.asList("1 Wave x2", "2 Punch x1"), rows(page));
		assertEquals(Arrays.asList("1 Wave", "2 Punch"), shown(page));
	}

	@Test
	public void addLearnsAGestureThatIsSavedAndPlaysItsPage() throws Exception {
		ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = first.get();
		Host.prefs().edit().putBoolean("pref_display_gesture_help", false).commit();
		FragmentGesture page = gesturePage(home);
		home.findViewById(R.id.mode_edit).performClick();
		page.mBtnAdd.performClick();
		AlertDialog dialog = page.mDialog;
		page.mBuilder.mText.setText("Wave");
		page.mBuilder.mEtc.setText("to the right");
		page.mBuilder.mMotionPage.setText("5");
		page.mBuilder.mReady.performClick();
		// Ready starts the recording, and the dialog's OK stays disabled until a gesture has been
		// learned.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// the service's report comes on a binder thread
		IGestureRecognitionListener listener = IGestureRecognitionListener.Stub.asInterface(page.gestureListenerStub);
		// The page's listener is taken off the service so the real report can't arrive. The same
		// report is then sent from a separate thread to check that the page still shows the toast
		// and enables OK.
		page.mRecognitionService.unregisterListener(listener);
		move(RIGHT, 16);
		Thread binder = new Thread(() -> {
			try {
				listener.onGestureLearned("Wave");
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
		});
		binder.start();
		binder.join();
		shadowOf(Looper.getMainLooper()).idle();
		page.mRecognitionService.registerListener(listener);
		assertEquals("Wave learned", Host.toast());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1 Wave x1"), rows(page));
		home.findViewById(R.id.mode_run).performClick();
		// Switching to run mode writes the set, and its first line is the new sample's label.
		assertEquals("LABEL:Wave", Files.readAllLines(gestures().toPath()).get(0));
		first.pause().stop().destroy();

		FragmentGesture again = gesturePage(HomeTest.home());
		assertEquals(Arrays.asList("1 Wave x1"), rows(again));
		assertEquals("to the right", again.mGestureList.get(0).get(0).etc);
		// A 14-step RIGHT gesture is matched against the sample learned from 16 steps, giving
		// PERFECT, and Wave's page 5 is played.
		move(RIGHT, 14);
		assertEquals(Arrays.asList(5), Host.waitForPages(mRobot, 1));
		assertEquals(Arrays.asList("Wave", "Recognized", "PERFECT"), resultToast());
	}

	@Test
	public void trainEditCancelDeleteAndReorder() throws Exception {
		save(sample("Wave", 1, "5", RIGHT, 0), sample("Punch", 2, "6", FORWARD, 0));
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		FragmentGesture page = gesturePage(home);
		ShadowDialog.getLatestDialog().dismiss();
		home.findViewById(R.id.mode_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// train Wave with a second sample
		page.mLv.getChildAt(0).findViewById(R.id.train).performClick();
		page.mBuilder.mReady.performClick();
		// Twelve steps are enough, since MIN_STEPS is 8.
		move(RIGHT, 12);
		Host.click(page.mDialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1 Wave x2", "2 Punch x1"), rows(page));

		// a recording made and then cancelled is undone
		page.mLv.getChildAt(1).findViewById(R.id.train).performClick();
		page.mBuilder.mReady.performClick();
		move(LEFT, 12);
		// Cancelling the dialog takes the just-learned sample back out, so the set keeps three
		// samples: two Wave and one Punch.
		page.mDialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, page.mRecognitionService.getGestureSet(FragmentGesture.TRAINING_SET).size());

		// edit Punch's texts, then record it anew and cancel: its sample comes back
		page.mLv.getChildAt(1).findViewById(R.id.edit).performClick();
		page.mBuilder.mText.setText("Jab");
		Host.click(page.mDialog, AlertDialog.BUTTON_POSITIVE);
		// Recording anew while editing and then cancelling brings the old sample back at the end
		// of the set. Index 2 is therefore Jab with FORWARD's y of 15 rather than the LEFT
		// recording.
		page.mLv.getChildAt(1).findViewById(R.id.edit).performClick();
		page.mBuilder.mReady.performClick();
		move(LEFT, 12);
		page.mDialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		List<com.prinotra.gestures.Gesture> set = page.mRecognitionService.getGestureSet(FragmentGesture.TRAINING_SET);
		assertEquals(3, set.size());
		assertEquals("Jab", set.get(2).getLabel());
		assertEquals(FORWARD[1], set.get(2).getValue(0, 1), 0.001f);

		// drag Jab to the top: renumbered when saved, and kept through a trip to the background
		page.mLv.moveItem(1, 0);
		// The order set by dragging survives pause, stop and restart of the activity.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1 Jab x1", "2 Wave x2"), rows(page));
		home.findViewById(R.id.mode_run).performClick();
		assertEquals(Arrays.asList("1 Jab x1", "2 Wave x2"), rows(gesturePage(HomeTest.home())));

		// delete with confirm
		home.findViewById(R.id.mode_edit).performClick();
		// Removing row 0 asks for confirmation, which Host.ok accepts.
		page.mLv.removeItem(0);
		Host.frames(home, 500);
		Host.ok();
		assertEquals(Arrays.asList("1 Wave x2"), rows(page));
		home.findViewById(R.id.mode_run).performClick();
		List<String> saved = Files.readAllLines(gestures().toPath());
		// On save Wave is renumbered to identifier 1 and both of its samples carry it: two LABEL
		// lines and two IDENTIFIER:1 lines.
		assertEquals(Arrays.asList("LABEL:Wave", "IDENTIFIER:1"), saved.subList(0, 2));
		assertEquals(2, saved.stream().filter(line -> line.startsWith("LABEL:")).count());
		assertEquals(2, saved.stream().filter(line -> line.equals("IDENTIFIER:1")).count());
	}

	@Test
	public void unlikeGesturesAndCancelsShowTheirNotices() throws Exception {
		save(sample("Wave", 1, "5", RIGHT, 0), sample("Punch", 2, "6", FORWARD, 0));
		FragmentGesture page = open();
		move(LEFT, 16);
		// LEFT is nearest to Punch. Per step it is about 21 away (x differs by 14.7 or 15.3 and y
		// by 15), against about 30 for Wave, so Punch is named but rejected as BAD.
		assertEquals(Arrays.asList("Punch", "Not sure", "BAD"), resultToast());
		Dialog before = ShadowDialog.getLatestDialog();
		move(LEFT, 16);
		Dialog notice = ShadowDialog.getLatestDialog();
		// The second unlike gesture brings up a new dialog, the notice about wrong gestures.
		assertNotSame(before, notice);
		assertEquals(page.getString(R.string.notice_gesture_wrong), ((TextView) notice.findViewById(R.id.context)).getText().toString());
		((CheckBox) notice.findViewById(R.id.displayAgain)).setChecked(true);
		notice.findViewById(R.id.close).performClick();
		// With that notice turned off, a further unlike gesture shows no dialog, and none of the
		// rejected gestures played a page.
		move(LEFT, 16);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.pages(mRobot).isEmpty());

		// Three steps are fewer than MIN_STEPS, so the service reports a cancel; the second cancel
		// brings up its notice.
		move(RIGHT, 3);
		assertEquals(page.getString(R.string.recognition_cancel), page.mGestureState.getText().toString());
		move(RIGHT, 3);
		Dialog cancel = ShadowDialog.getLatestDialog();
		assertTrue(cancel.isShowing());
		assertEquals(page.getString(R.string.notice_gesture_cancel), ((TextView) cancel.findViewById(R.id.context)).getText().toString());

		// a looser setting accepts the nearest
		Host.prefs().edit().putInt("gesture_distance", 30).commit();
		// With the same distance of about 21, a gesture_distance of 30 lets Punch through as GOOD
		// and plays its page 6.
		move(LEFT, 16);
		assertEquals(Arrays.asList("Punch", "Recognized", "GOOD"), resultToast());
		assertEquals(Arrays.asList(6), Host.waitForPages(mRobot, 1));
	}

	/** The phone lies still with gravity along (x, y, z) and the field pointing north. */
	void tilt(float x, float y, float z) {
		accelerate(x, y, z);
		shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mMagnetometer, new float[] { 0, 20, -40 }).build());
	}

	@Test
	public void tiltPanelPlaysTheSlotOfTheTiltWhileTouchIsHeld() throws Exception {
		HomeActivity home = HomeTest.home();
		Host.prefs().edit().putBoolean("pref_display_gesture_help", false).commit();
		FragmentGesture page = gesturePage(home);
		page.mSlidingUpPanel.expandPane();
		Host.frames(home, 1000);
		tilt(5, 0, 8.4f);
		// Tilting does nothing while the touch button isn't held.
		assertTrue(Host.pages(mRobot).isEmpty());

		int[] at = new int[2];
		page.mBtnTouch.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertTrue(page.mBtnTouch.isPressed());
		// gtn slots: 1 Forward (9), 2 Back (10), 3 Left (11), 4 Right (12)
		for (int i = 0; i < 5; i++) tilt(5, 0, 8.4f);
		// Five identical tilt readings are sent before the first page is awaited.
		assertEquals(Arrays.asList(9), Host.waitForPages(mRobot, 1));
		// Each later tilt follows a 250 ms pause: gravity along -x, then flat face up, then face
		// down give pages 10, 12 and 11 in turn.
		Host.sleep(250);
		tilt(-5, 0, 8.4f);
		Host.sleep(250);
		tilt(0, 0, G);
		Host.sleep(250);
		tilt(0, 0, -G);
		assertEquals(Arrays.asList(9, 10, 12, 11), Host.waitForPages(mRobot, 4));
		home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));

		page.mSlidingUpPanel.collapsePane();
		Host.frames(home, 1000);
		// With the panel collapsed again, pressing label2 plays page 4, the fifth page received.
		Host.press(home, home.findViewById(R.id.label2), 0);
		assertEquals(4, Host.waitForPages(mRobot, 5).get(4).intValue());
	}

	@Test
	public void editModeEditsTheSevenSlotsIntoTheGtnFile() throws Exception {
		HomeActivity home = HomeTest.home();
		Host.prefs().edit().putBoolean("pref_display_gesture_help", false).commit();
		gesturePage(home);
		home.findViewById(R.id.mode_edit).performClick();
		Host.press(home, home.findViewById(R.id.label3), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text)).setText("Hop");
		((EditText) dialog.findViewById(R.id.motionPage)).setText("14");
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Hop", ((TextView) home.findViewById(R.id.label3)).getText().toString());
		home.findViewById(R.id.mode_run).performClick();
		List<String> gtn = Files.readAllLines(HomeTest.data("gtn").toPath());
		assertEquals(Arrays.asList("LABEL:Hop", "IDENTIFIER:7", "DESCRIPTION:", "MOTION PAGE:14"), gtn.subList(24, 28));

		// a tilt slot in the panel
		home.findViewById(R.id.mode_edit).performClick();
		FragmentGesture page = home.mFragmentGesture;
		page.mSlidingUpPanel.expandPane();
		Host.frames(home, 1000);
		Host.press(home, home.findViewById(R.id.slope1), 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text)).setText("Lean");
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Lean", ((TextView) home.findViewById(R.id.slope1)).getText().toString());
		home.findViewById(R.id.mode_run).performClick();
		// slope1 is the first slot in the file, and its new label is still shown by a newly built
		// home.
		assertEquals("LABEL:Lean", Files.readAllLines(HomeTest.data("gtn").toPath()).get(0));
		assertEquals("Lean", ((TextView) gesturePage(HomeTest.home()).mSlidingUpPanel.findViewById(R.id.slope1)).getText().toString());
	}

	@Test
	public void theFirstViewShowsTheHelpUntilTurnedOff() {
		HomeActivity home = HomeTest.home();
		gesturePage(home);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(home.getString(R.string.notice_gesture_help), ((TextView) help.findViewById(R.id.context)).getText().toString());
		((CheckBox) help.findViewById(R.id.displayAgain)).setChecked(true);
		help.findViewById(R.id.close).performClick();
		assertFalse(help.isShowing());

		gesturePage(HomeTest.home());
		// Once turned off, the help doesn't show again, so the latest dialog is still the old one.
		assertSame(help, ShadowDialog.getLatestDialog());
	}
}
