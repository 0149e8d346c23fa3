package com.prinotra.darwinmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.standin.RobotStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	RobotStandIn mRobot;

	@Before
	public void setUp() throws Exception {
		Host.resetAppFolder();
		mRobot = Host.pairRobot();
	}

	static SettingActivity setting() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** A tap on a row of the screen; taps within a second of the last one are ignored. */
	static void tap(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gestureDistanceShowsTheSavedValueAndSavesTheSlider() {
		SettingActivity setting = setting();
		tap(setting, R.id.layoutGesture);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		SeekBar slider = (SeekBar) layout.getChildAt(1);
		assertEquals(20, slider.getProgress());
		assertEquals("Current value: 20", ((TextView) layout.getChildAt(2)).getText().toString());
		slider.setProgress(26);
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(26, Host.prefs().getInt("gesture_distance", 0));
	}

	@Test
	public void runModeServerAndControllerTalk() throws Exception {
		ActivityController<SettingActivity> serverPhone = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity server = serverPhone.get();
		try {
			assertEquals(View.GONE, server.findViewById(R.id.additionalText).getVisibility());
			server.findViewById(R.id.radio2).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, Host.prefs().getInt("run_mode", 0));
			assertTrue(((TextView) server.findViewById(R.id.additionalText)).getText().toString().startsWith("This phone's address: "));
			assertEquals("The server is running.", Host.toast());

			// the other phone, in its own settings
			Host.prefs().edit().putInt("run_mode", 0).commit();
			SettingActivity controller = setting();
			controller.findViewById(R.id.radio3).performClick();
			assertEquals(2, Host.prefs().getInt("run_mode", 0));
			assertEquals(View.VISIBLE, controller.findViewById(R.id.ipAddress).getVisibility());
			((EditText) controller.findViewById(R.id.ipAddress)).setText("127.0.0.1");
			assertEquals("127.0.0.1", Host.prefs().getString("server_ip", null));
			tap(controller, R.id.connect);
			Host.waitFor(() -> "Connection test".equals(Host.toast()));

			assertEquals("127.0.0.1", ((EditText) setting().findViewById(R.id.ipAddress)).getText().toString());
			controller.findViewById(R.id.radio1).performClick();
			assertEquals(0, Host.prefs().getInt("run_mode", 1));
			assertEquals(View.GONE, controller.findViewById(R.id.connect).getVisibility());
		} finally {
			serverPhone.pause();
		}
	}

	@Test
	public void motionFileIsPickedInTheExplorerAndCanBeCleared() throws Exception {
		File motions = new File(RobotisMiniConst.PATH_ROBOTIS_MINI, "motions");
		motions.mkdirs();
		new File(motions, "walk.mtnx").createNewFile();
		new File(motions, "notes.txt").createNewFile();
		SettingActivity setting = setting();
		tap(setting, R.id.layoutMotionFile);
		Intent request = shadowOf(setting).getNextStartedActivityForResult().intent;
		ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, request).setup().get();
		ListView list = explorer.getListView();
		assertEquals(Arrays.asList("..", "motions/", "Sound/"), Host.rows(list));
		shadowOf(list).performItemClick(1);
		assertEquals(Arrays.asList("..", "walk.mtnx"), Host.rows(list));
		shadowOf(list).performItemClick(1);
		assertTrue(explorer.isFinishing());
		shadowOf(setting).receiveResult(request, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
		String path = new File(motions, "walk.mtnx").getAbsolutePath();
		assertEquals(path, Host.prefs().getString("motion_file_path", null));
		assertTrue(((TextView) setting.findViewById(R.id.motionFileSummary)).getText().toString().endsWith(path));

		tap(setting, R.id.layoutMotionFile);
		request = shadowOf(setting).getNextStartedActivityForResult().intent;
		explorer = Robolectric.buildActivity(ExplorerActivity.class, request).setup().get();
		explorer.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
		shadowOf(setting).receiveResult(request, Activity.RESULT_CANCELED, null);
		Host.ok();
		assertNull(Host.prefs().getString("motion_file_path", null));
		assertEquals(setting.getString(R.string.setting_motion_file_summary), ((TextView) setting.findViewById(R.id.motionFileSummary)).getText().toString());
	}

	@Test
	public void initCopiesTheDefaultDataAgain() throws Exception {
		File buttons = HomeTest.data("btn");
		try (FileWriter out = new FileWriter(buttons)) {
			out.write("LABEL:Mine\n");
		}
		SettingActivity setting = setting();
		tap(setting, R.id.layoutInit);
		Host.ok();
		assertEquals("The default data is restored.", Host.toast());
		assertEquals("LABEL:Hello", Files.readAllLines(buttons.toPath()).get(0));
		assertTrue(new File(RobotisMiniConst.PATH_ROBOTIS_MINI, "default.mtnx").exists());
	}

	@Test
	public void actuatorTestMovesTheTappedServoAndStepsItsLed() throws Exception {
		SettingActivity setting = setting();
		tap(setting, R.id.layoutTest);
		assertEquals("Connect to the robot first.", Host.toast());
		Host.connect();
		tap(setting, R.id.layoutTest);
		ActuatorTestActivity test = Host.next(setting, ActuatorTestActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup root = (ViewGroup) test.findViewById(R.id.root);
		assertEquals(2 + 16, root.getChildCount());
		assertEquals(2, mRobot.log().stream().filter(line -> line.startsWith("SYNC WRITE addr 32")).count());
		assertEquals(768, mRobot.word(4, 37));

		View four = root.findViewById(4);
		four.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.img_actuator_id_down, shadowOf(four.getBackground()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(R.drawable.img_actuator_id_up, shadowOf(four.getBackground()).getCreatedFromResId());
		String[] steps = { "READ id 4 addr 37 len 2 -> [0, 3]", "WRITE id 4 addr 30 [30, 3]", "WRITE id 4 addr 30 [0, 3]",
				"WRITE id 4 addr 25 [1, 0]", "WRITE id 4 addr 25 [2, 0]", "WRITE id 4 addr 25 [4, 0]", "WRITE id 4 addr 25 [0, 0]" };
		assertEquals(Arrays.asList(steps), mRobot.log().subList(mRobot.log().size() - 7, mRobot.log().size()));

		Host.prefs().edit().putInt("run_mode", 2).commit();
		tap(setting, R.id.layoutTest);
		assertEquals("Not available in controller mode.", Host.toast());
	}

	/** The offset screen, reached from the settings with the robot connected. */
	MotionOffsetActivity offsets() throws Exception {
		Host.connect();
		SettingActivity setting = setting();
		tap(setting, R.id.layoutOffset);
		MotionOffsetActivity offsets = Host.next(setting, MotionOffsetActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return offsets;
	}

	static TextView servo(MotionOffsetActivity activity, int id) {
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.root);
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof android.widget.Button && ((TextView) child).getText().toString().equals(Integer.toString(id)))
				return (TextView) child;
		}
		throw new AssertionError("no servo " + id);
	}

	static String offset(MotionOffsetActivity activity, int id) {
		int index = (Integer) servo(activity, id).getTag();
		return ((TextView) activity.findViewById(R.id.root).findViewWithTag(index + 100)).getText().toString();
	}

	@Test
	public void offsetsAreReadSetByHandAndFineTuned() throws Exception {
		mRobot.setWord(RobotStandIn.CONTROLLER, 102 + 2 * 2, 1044);
		mRobot.setWord(RobotStandIn.CONTROLLER, 102 + 4 * 2, 7);
		MotionOffsetActivity activity = offsets();
		assertEquals("-20", offset(activity, 3));
		assertEquals("7", offset(activity, 5));
		assertEquals(492, mRobot.word(3, 37));

		// torque off, the servo moved by hand to 530, OK keeps 530 - 512
		servo(activity, 2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picture = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ID 2", shadowOf(picture).getTitle().toString());
		assertTrue(mRobot.log().contains("WRITE id 2 addr 24 [0]"));
		mRobot.setWord(2, 37, 530);
		Host.click(picture, AlertDialog.BUTTON_POSITIVE);
		assertEquals("18", offset(activity, 2));
		assertTrue(mRobot.log().get(mRobot.log().size() - 1).equals("WRITE id 2 addr 24 [1]"));

		// Cancel puts it back
		servo(activity, 5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		mRobot.setWord(5, 37, 600);
		Host.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(519, mRobot.word(5, 37));
		assertEquals("7", offset(activity, 5));

		// fine tune: the slider drives the servo live, OK keeps
		servo(activity, 7).performLongClick();
		AlertDialog tune = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar slider = (SeekBar) tune.findViewById(R.id.seekBar1);
		assertEquals(513, slider.getProgress());
		tune.findViewById(R.id.textViewPlus).performClick();
		tune.findViewById(R.id.textViewPlus).performClick();
		tune.findViewById(R.id.textViewMinus).performClick();
		assertEquals(513, mRobot.word(7, 37));
		slider.setProgress(0);
		assertEquals("-512", ((TextView) tune.findViewById(R.id.textViewOffset)).getText().toString());
		slider.setProgress(500);
		Host.click(tune, AlertDialog.BUTTON_POSITIVE);
		assertEquals("-12", offset(activity, 7));
		assertEquals(500, mRobot.word(7, 37));

		// a servo that reports an error shows its message
		mRobot.failWith(9, 4);
		servo(activity, 9).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Data range error", Host.toast());
	}

	@Test
	public void initOffsetInitPosAndDownload() throws Exception {
		mRobot.setWord(RobotStandIn.CONTROLLER, 102, 30);
		MotionOffsetActivity activity = offsets();
		assertEquals("30", offset(activity, 1));
		activity.findViewById(R.id.custom1).performClick();
		assertEquals("0", offset(activity, 1));
		assertEquals(512, mRobot.word(1, 37));
		assertEquals("Download to apply the offsets.", Host.toast());
		activity.findViewById(R.id.custom2).performClick();
		assertEquals("30", offset(activity, 1));
		assertEquals(542, mRobot.word(1, 37));

		// set 16 to -9 and download it through the bootloader
		servo(activity, 16).performLongClick();
		AlertDialog tune = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) tune.findViewById(R.id.seekBar1)).setProgress(503);
		Host.click(tune, AlertDialog.BUTTON_POSITIVE);
		activity.findViewById(R.id.custom3).performClick();
		Host.ok();
		assertEquals("The offsets are downloaded.", Host.toast());
		assertEquals(1024 + 9, mRobot.word(RobotStandIn.CONTROLLER, 102 + 15 * 2));
		assertEquals(30, mRobot.word(RobotStandIn.CONTROLLER, 102));
		Host.sleep(300);
		assertTrue(mRobot.log().contains("packet mode"));

		activity.findViewById(R.id.custom1).performClick();
		activity.findViewById(R.id.custom2).performClick();
		assertEquals("-9", offset(activity, 16));
		assertEquals("30", offset(activity, 1));
	}

	@Test
	public void offsetsThatCannotBeReadAreReportedAndTheButtonsWait() throws Exception {
		mRobot.failWith(RobotStandIn.CONTROLLER, 1);
		MotionOffsetActivity activity = offsets();
		assertEquals("The offsets could not be read.", Host.toast());
		assertEquals(3, mRobot.log().stream().filter(line -> line.startsWith("READ id 200")).count());
		servo(activity, 1).performClick();
		assertEquals("Press Init pos first.", Host.toast());

		Host.prefs().edit().putInt("run_mode", 2).commit();
		SettingActivity setting = setting();
		tap(setting, R.id.layoutOffset);
		assertEquals("Not available in controller mode.", Host.toast());
	}
}
