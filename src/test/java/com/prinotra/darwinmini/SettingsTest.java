/*
 * Drives the settings screen and each screen it opens under Robolectric, checking saved
 * preferences, toasts, dialogs, started intents and the commands the paired robot logs. setUp runs
 * before every test, resetting the app folder and pairing mRobot. Host supplies the shared helpers
 * for preferences, toasts, dialog buttons, confirming and waiting on background work. The main
 * looper is idled by hand after clicks, and tap first moves the clock past the one-second guard so
 * that repeated taps register. Robot values are checked as words and as the byte lists in mRobot's
 * log, low byte first, so 768 appears as [0, 3].
 */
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

	/**
	 * Replaced in setUp before each test. Tests preset its words, make it fail with failWith and
	 * read its command log.
	 */
	RobotStandIn mRobot;

	@Before
	public void setUp() throws Exception {
		Host.resetAppFolder();
		mRobot = Host.pairRobot();
	}

	static SettingActivity setting() {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out and clickable.
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** A tap on a row of the screen; taps within a second of the last one are ignored. */
	static void tap(Activity activity, int id) {
		// Moves the clock 1.1 s forward first, so this click falls outside the one-second window
		// after any earlier tap. With a plain idle, a second tap in the same test would be
		// dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		activity.findViewById(id).performClick();
		// Runs what the click posted, such as a dialog or a started activity, before the caller
		// inspects it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gestureDistanceShowsTheSavedValueAndSavesTheSlider() {
		SettingActivity setting = setting();
		tap(setting, R.id.layoutGesture);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		// The test depends on the dialog's child order: the slider is child 1 and its value label
		// is child 2.
		SeekBar slider = (SeekBar) layout.getChildAt(1);
		assertEquals(20, slider.getProgress());
		assertEquals("Current value: 20", ((TextView) layout.getChildAt(2)).getText().toString());
		slider.setProgress(26);
		// The preference is read only after dismissing and idling, and at that point it holds the
		// slider's 26.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(26, Host.prefs().getInt("gesture_distance", 0));
	}

	@Test
	public void runModeServerAndControllerTalk() throws Exception {
		// Kept as a controller so that the server phone is paused in finally, even when an
		// assertion fails.
		ActivityController<SettingActivity> serverPhone = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity server = serverPhone.get();
		try {
			assertEquals(View.GONE, server.findViewById(R.id.additionalText).getVisibility());
			// radio2 is run mode 1, the server. The address line and the toast appear once the
			// posted work has run.
			server.findViewById(R.id.radio2).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, Host.prefs().getInt("run_mode", 0));
			assertTrue(((TextView) server.findViewById(R.id.additionalText)).getText().toString().startsWith("This phone's address: "));
			assertEquals("The server is running.", Host.toast());

			// the other phone, in its own settings
			Host.prefs().edit().putInt("run_mode", 0).commit();
			// The second phone is played by a new settings screen in the same process, after run
			// mode is set back to 0.
			SettingActivity controller = setting();
			// radio3 is run mode 2, the controller, which shows the address field.
			controller.findViewById(R.id.radio3).performClick();
			assertEquals(2, Host.prefs().getInt("run_mode", 0));
			assertEquals(View.VISIBLE, controller.findViewById(R.id.ipAddress).getVisibility());
			((EditText) controller.findViewById(R.id.ipAddress)).setText("127.0.0.1");
			// Typing saves the address at once, without any button press.
			assertEquals("127.0.0.1", Host.prefs().getString("server_ip", null));
			// Connects to this process's own server at 127.0.0.1. The toast comes from other work,
			// so the test waits for it.
			tap(controller, R.id.connect);
			Host.waitFor(() -> "Connection test".equals(Host.toast()));

			// A fresh settings screen shows the saved address, so the address is read back on
			// create.
			assertEquals("127.0.0.1", ((EditText) setting().findViewById(R.id.ipAddress)).getText().toString());
			controller.findViewById(R.id.radio1).performClick();
			assertEquals(0, Host.prefs().getInt("run_mode", 1));
			// Back in mode 0, the connect button is hidden.
			assertEquals(View.GONE, controller.findViewById(R.id.connect).getVisibility());
		} finally {
			serverPhone.pause();
		}
	}

	@Test
	public void motionFileIsPickedInTheExplorerAndCanBeCleared() throws Exception {
		// Only one of the two files has the .mtnx ending, so the explorer's listing shows whether
		// filtering works.
		File motions = new File(RobotisMiniConst.PATH_ROBOTIS_MINI, "motions");
		motions.mkdirs();
		new File(motions, "walk.mtnx").createNewFile();
		new File(motions, "notes.txt").createNewFile();
		SettingActivity setting = setting();
		tap(setting, R.id.layoutMotionFile);
		Intent request = shadowOf(setting).getNextStartedActivityForResult().intent;
		ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, request).setup().get();
		ListView list = explorer.getListView();
		// The root lists a parent entry and then folders with a trailing slash. notes.txt never
		// appears.
		assertEquals(Arrays.asList("..", "motions/", "Sound/"), Host.rows(list));
		// Row 1 is motions/, and clicking a folder descends into it.
		shadowOf(list).performItemClick(1);
		assertEquals(Arrays.asList("..", "walk.mtnx"), Host.rows(list));
		// Clicking a file finishes the explorer with that file's path in the result.
		shadowOf(list).performItemClick(1);
		assertTrue(explorer.isFinishing());
		// The result is delivered by hand because the two activities are built separately.
		shadowOf(setting).receiveResult(request, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
		String path = new File(motions, "walk.mtnx").getAbsolutePath();
		assertEquals(path, Host.prefs().getString("motion_file_path", null));
		assertTrue(((TextView) setting.findViewById(R.id.motionFileSummary)).getText().toString().endsWith(path));

		tap(setting, R.id.layoutMotionFile);
		request = shadowOf(setting).getNextStartedActivityForResult().intent;
		explorer = Robolectric.buildActivity(ExplorerActivity.class, request).setup().get();
		// Backing out of the explorer cancels. The canceled result then brings up a confirmation,
		// and Host.ok accepts it, which clears the saved path and restores the default summary.
		explorer.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
		shadowOf(setting).receiveResult(request, Activity.RESULT_CANCELED, null);
		Host.ok();
		assertNull(Host.prefs().getString("motion_file_path", null));
		assertEquals(setting.getString(R.string.setting_motion_file_summary), ((TextView) setting.findViewById(R.id.motionFileSummary)).getText().toString());
	}

	@Test
	public void initCopiesTheDefaultDataAgain() throws Exception {
		// Overwrites the button data so the restore can be seen replacing it.
		File buttons = HomeTest.data("btn");
		try (FileWriter out = new FileWriter(buttons)) {
			out.write("LABEL:Mine\n");
		}
		SettingActivity setting = setting();
		tap(setting, R.id.layoutInit);
		// The restore runs only after the confirm dialog's OK. Afterwards the first line has the
		// default label again and the default motion file exists.
		Host.ok();
		assertEquals("The default data is restored.", Host.toast());
		assertEquals("LABEL:Hello", Files.readAllLines(buttons.toPath()).get(0));
		assertTrue(new File(RobotisMiniConst.PATH_ROBOTIS_MINI, "default.mtnx").exists());
	}

	@Test
	public void actuatorTestMovesTheTappedServoAndStepsItsLed() throws Exception {
		SettingActivity setting = setting();
		tap(setting, R.id.layoutTest);
		// With no robot connected, the screen is refused with a toast and nothing starts.
		assertEquals("Connect to the robot first.", Host.toast());
		Host.connect();
		tap(setting, R.id.layoutTest);
		ActuatorTestActivity test = Host.next(setting, ActuatorTestActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup root = (ViewGroup) test.findViewById(R.id.root);
		// 16 plus 2 children. The lookup of id 4 below relies on each servo view using its servo
		// id as its view id.
		assertEquals(2 + 16, root.getChildCount());
		Host.assertWord(mRobot, 4, 37, 768);
		// Exactly two sync writes to address 32 go out while the screen opens.
		assertEquals(2, mRobot.log().stream().filter(line -> line.startsWith("SYNC WRITE addr 32")).count());

		View four = root.findViewById(4);
		four.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The pressed image shows while the servo moves, and after three seconds it returns to the
		// up image.
		assertEquals(R.drawable.img_actuator_id_down, shadowOf(four.getBackground()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(R.drawable.img_actuator_id_up, shadowOf(four.getBackground()).getCreatedFromResId());
		// The LED steps run off the main looper, so the test waits until the last write, value 0
		// at address 25, lands.
		Host.waitFor(() -> mRobot.log().get(mRobot.log().size() - 1).equals("WRITE id 4 addr 25 [0, 0]"));
		// The tap's sequence: read position [0, 3] = 768; write [30, 3] = 798 and then 768 back to
		// address 30; then step address 25 through 1, 2, 4 and 0.
		String[] steps = { "READ id 4 addr 37 len 2 -> [0, 3]", "WRITE id 4 addr 30 [30, 3]", "WRITE id 4 addr 30 [0, 3]",
				"WRITE id 4 addr 25 [1, 0]", "WRITE id 4 addr 25 [2, 0]", "WRITE id 4 addr 25 [4, 0]", "WRITE id 4 addr 25 [0, 0]" };
		assertEquals(Arrays.asList(steps), mRobot.log().subList(mRobot.log().size() - 7, mRobot.log().size()));

		// the link drops: the tap's write fails and the servo takes touches again
		Host.sToRobot.close();
		four.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(R.drawable.img_actuator_id_up, shadowOf(four.getBackground()).getCreatedFromResId());

		// Controller mode (2) refuses the test screen.
		Host.prefs().edit().putInt("run_mode", 2).commit();
		tap(setting, R.id.layoutTest);
		assertEquals("Not available in controller mode.", Host.toast());
	}

	/** The offset screen, reached from the settings with the robot connected. */
	MotionOffsetActivity offsets() throws Exception {
		// Connects first, because the offset screen talks to the robot as it opens.
		Host.connect();
		SettingActivity setting = setting();
		tap(setting, R.id.layoutOffset);
		MotionOffsetActivity offsets = Host.next(setting, MotionOffsetActivity.class);
		// Idling lets the screen's opening reads finish before callers inspect the offsets.
		shadowOf(Looper.getMainLooper()).idle();
		return offsets;
	}

	static TextView servo(MotionOffsetActivity activity, int id) {
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.root);
		// Servo buttons are matched by label text equal to the id, not by view id. The first
		// matching Button wins, and no match fails the test.
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof android.widget.Button && ((TextView) child).getText().toString().equals(Integer.toString(id)))
				return (TextView) child;
		}
		throw new AssertionError("no servo " + id);
	}

	static String offset(MotionOffsetActivity activity, int id) {
		// A servo button's tag is its index, and its offset label carries the tag index + 100, so
		// index 4 finds the label tagged 104.
		int index = (Integer) servo(activity, id).getTag();
		return ((TextView) activity.findViewById(R.id.root).findViewWithTag(index + 100)).getText().toString();
	}

	@Test
	public void offsetsAreReadSetByHandAndFineTuned() throws Exception {
		// Offsets sit at 102 + 2 × (id − 1) on the controller. Servo 3's 1044 reads as -20, so
		// values from 1024 upward are 1024 plus the size of a negative offset. Servo 5's 7 is
		// plain 7.
		mRobot.setWord(RobotStandIn.CONTROLLER, 102 + 2 * 2, 1044);
		mRobot.setWord(RobotStandIn.CONTROLLER, 102 + 4 * 2, 7);
		MotionOffsetActivity activity = offsets();
		assertEquals("-20", offset(activity, 3));
		assertEquals("7", offset(activity, 5));
		// Servo 3 is driven to 512 plus its offset: 512 − 20 = 492.
		Host.assertWord(mRobot, 3, 37, 492);

		// torque off, the servo moved by hand to 530, OK keeps 530 - 512
		servo(activity, 2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picture = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ID 2", shadowOf(picture).getTitle().toString());
		assertTrue(mRobot.log().contains("WRITE id 2 addr 24 [0]"));
		mRobot.setWord(2, 37, 530);
		// OK reads the hand-set position and keeps 530 − 512 = 18, then turns torque back on with
		// 1 at address 24.
		Host.click(picture, AlertDialog.BUTTON_POSITIVE);
		assertEquals("18", offset(activity, 2));
		assertTrue(mRobot.log().get(mRobot.log().size() - 1).equals("WRITE id 2 addr 24 [1]"));

		// Cancel puts it back
		servo(activity, 5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		mRobot.setWord(5, 37, 600);
		// Cancel ignores the hand-moved 600 and drives servo 5 back to 512 + 7 = 519, keeping its
		// offset.
		Host.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		Host.assertWord(mRobot, 5, 37, 519);
		assertEquals("7", offset(activity, 5));

		// fine tune: the slider drives the servo live, OK keeps
		servo(activity, 7).performLongClick();
		AlertDialog tune = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar slider = (SeekBar) tune.findViewById(R.id.seekBar1);
		assertEquals(513, slider.getProgress());
		// Plus, plus, then minus move the servo live, and it ends at 513 at address 37.
		tune.findViewById(R.id.textViewPlus).performClick();
		tune.findViewById(R.id.textViewPlus).performClick();
		tune.findViewById(R.id.textViewMinus).performClick();
		Host.assertWord(mRobot, 7, 37, 513);
		// The shown offset is the slider value minus 512. A value of 0 shows -512, and 500 keeps
		// -12 with the servo at 500.
		slider.setProgress(0);
		assertEquals("-512", ((TextView) tune.findViewById(R.id.textViewOffset)).getText().toString());
		slider.setProgress(500);
		Host.click(tune, AlertDialog.BUTTON_POSITIVE);
		assertEquals("-12", offset(activity, 7));
		Host.assertWord(mRobot, 7, 37, 500);

		// a servo that stops answering after OK: three reads, then the offset stays and torque comes back
		servo(activity, 11).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After failWith(11, 1), OK's read of servo 11's position fails.
		mRobot.failWith(11, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs posted tasks one at a time, at most 20. Retries that never stopped would leave the
		// looper busy and fail the idle check.
		for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals("The servo position could not be read.", Host.toast());
		assertEquals("0", offset(activity, 11));
		// Exactly three reads of address 37 are tried before giving up, and the last write turns
		// torque back on.
		assertEquals(3, mRobot.log().stream().filter(line -> line.startsWith("READ id 11 addr 37")).count());
		assertEquals("WRITE id 11 addr 24 [1]", mRobot.log().get(mRobot.log().size() - 1));

		// a servo that reports an error shows its message
		mRobot.failWith(9, 4);
		// With failWith(9, 4), the click's toast shows that error's message.
		servo(activity, 9).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Data range error", Host.toast());
	}

	@Test
	public void initOffsetInitPosAndDownload() throws Exception {
		// Servo 1's slot, address 102, holds 30.
		mRobot.setWord(RobotStandIn.CONTROLLER, 102, 30);
		MotionOffsetActivity activity = offsets();
		assertEquals("30", offset(activity, 1));
		// custom1 shows offset 0 and drives servo 1 to 512. custom2 restores the offsets, putting
		// servo 1 at 512 + 30 = 542.
		activity.findViewById(R.id.custom1).performClick();
		assertEquals("0", offset(activity, 1));
		Host.assertWord(mRobot, 1, 37, 512);
		assertEquals("Download to apply the offsets.", Host.toast());
		activity.findViewById(R.id.custom2).performClick();
		assertEquals("30", offset(activity, 1));
		Host.assertWord(mRobot, 1, 37, 542);

		// set 16 to -9 and download it through the bootloader
		servo(activity, 16).performLongClick();
		AlertDialog tune = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) tune.findViewById(R.id.seekBar1)).setProgress(503);
		Host.click(tune, AlertDialog.BUTTON_POSITIVE);
		// custom3 downloads after a confirm. The download runs off the main looper, so the earlier
		// toast is still the latest one and the screen stays usable.
		activity.findViewById(R.id.custom3).performClick();
		Host.ok();
		// the screen is free while the robot answers
		assertEquals("Download to apply the offsets.", Host.toast());
		Host.waitFor(() -> "The offsets are downloaded.".equals(Host.toast()));
		// −9 lands in servo 16's slot, 102 + 15 × 2 = 132, as 1024 + 9, and servo 1's 30 is kept.
		assertEquals(1024 + 9, mRobot.word(RobotStandIn.CONTROLLER, 102 + 15 * 2));
		assertEquals(30, mRobot.word(RobotStandIn.CONTROLLER, 102));
		// The download ends with "packet mode" in the robot's log.
		Host.waitFor(() -> mRobot.log().contains("packet mode"));

		// After Init pos and restore, the screen shows the downloaded values.
		activity.findViewById(R.id.custom1).performClick();
		activity.findViewById(R.id.custom2).performClick();
		assertEquals("-9", offset(activity, 16));
		assertEquals("30", offset(activity, 1));
	}

	@Test
	public void offsetsThatCannotBeReadAreReportedAndTheButtonsWait() throws Exception {
		// The controller, id 200 in the log, fails every read, so loading the offsets fails after
		// three attempts.
		mRobot.failWith(RobotStandIn.CONTROLLER, 1);
		MotionOffsetActivity activity = offsets();
		assertEquals("The offsets could not be read.", Host.toast());
		assertEquals(3, mRobot.log().stream().filter(line -> line.startsWith("READ id 200")).count());
		// With no offsets loaded, servo clicks are refused until Init pos is pressed.
		servo(activity, 1).performClick();
		assertEquals("Press Init pos first.", Host.toast());

		// Controller mode refuses the offset screen, as it does the test screen.
		Host.prefs().edit().putInt("run_mode", 2).commit();
		SettingActivity setting = setting();
		tap(setting, R.id.layoutOffset);
		assertEquals("Not available in controller mode.", Host.toast());
	}

	static File sound(String name) {
		return new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND, name);
	}

	@Test
	public void soundsArePickedFromTheMediaLibraryCopiedEditedPlayedAndDeleted() throws Exception {
		// Registers MediaLibrary under the MediaStore authority, so the picker's queries and the
		// deletes reach AUDIO.
		Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		// Every media source reports a 150 ms duration with no preparation delay, so playback
		// reaches its end within the one-second idle later on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		File music = new File(RobotisMiniConst.PATH_ROBOPLUS, "bell.wav");
		// The file's 3000 bytes later show that a copy has finished.
		Files.write(music.toPath(), new byte[3000]);
		MediaLibrary.AUDIO.clear();
		MediaLibrary.AUDIO.add(new String[] { music.getPath(), "Bell", "bell.wav", "audio/wav" });
		// Horn points at a path that does not exist, which the failed copy below uses.
		MediaLibrary.AUDIO.add(new String[] { "/none/horn.wav", "Horn", "horn.wav", "audio/wav" });
		// Sound files carry a five-digit page before the name, so 00002.up.wav is page 2. notes
		// does not follow that pattern and is not listed.
		Files.write(sound("00002.up.wav").toPath(), new byte[10]);
		Files.write(sound("notes").toPath(), new byte[1]);

		SettingActivity setting = setting();
		tap(setting, R.id.layoutSound);
		SettingSoundActivity sounds = Host.next(setting, SettingSoundActivity.class);
		ListView list = (ListView) sounds.findViewById(R.id.sounds);
		sounds.findViewById(R.id.add).performClick();
		AlertDialog dialog = sounds.mDialogSound;
		// OK stays disabled until a sound is chosen.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.motionPage)).setText("12");
		dialog.findViewById(R.id.motionSoundSelect).performClick();

		// the picker lists the library by file name and previews a sound
		Intent request = shadowOf(sounds).getNextStartedActivityForResult().intent;
		ActionPickAudioActivity picker = Robolectric.buildActivity(ActionPickAudioActivity.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Rows show the title. Tapping the thumbnail starts a preview, and tapping it again stops
		// it.
		View first = picker.getListView().getChildAt(0);
		assertEquals("Bell", ((TextView) first.findViewById(R.id.label1)).getText().toString());
		first.findViewById(R.id.thumbnailImage).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(picker.mPlayer).getState());
		picker.getListView().getChildAt(0).findViewById(R.id.thumbnailImage).performClick();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(picker.mPlayer).getState());
		// Picking row 0 returns Bell, which enables OK.
		shadowOf(picker.getListView()).performItemClick(0);
		shadowOf(sounds).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The copy runs in the background under 00012 plus the file name. Waiting for its full
		// length avoids reading a half-written file.
		Host.waitFor(() -> sound("00012.bell.wav").length() == 3000);
		// Items are ordered by page, 2 before 12.
		assertEquals(Arrays.asList("2", "12"), Arrays.asList(String.valueOf(sounds.mItems.get(0).itemNo), String.valueOf(sounds.mItems.get(1).itemNo)));

		// a page that has a sound already is refused
		sounds.findViewById(R.id.add).performClick();
		((EditText) sounds.mDialogSound.findViewById(R.id.motionPage)).setText("2");
		// setSelectButtonLabel sets the chosen sound directly, without the picker.
		sounds.mBuilderSound.setSelectButtonLabel("horn.wav", "/none/horn.wav");
		Host.click(sounds.mDialogSound, AlertDialog.BUTTON_POSITIVE);
		// Page 2 is refused because 00002.up.wav already holds it.
		assertEquals("Page 2 already has a sound.", Host.toast());

		// a sound whose file is gone is not copied, and its row goes
		sounds.findViewById(R.id.add).performClick();
		((EditText) sounds.mDialogSound.findViewById(R.id.motionPage)).setText("20");
		sounds.mBuilderSound.setSelectButtonLabel("horn.wav", "/none/horn.wav");
		Host.click(sounds.mDialogSound, AlertDialog.BUTTON_POSITIVE);
		// Copying /none/horn.wav fails in the background, and the item count stays at 2.
		Host.waitFor(() -> "The sound could not be copied.".equals(Host.toast()));
		assertEquals(2, sounds.mItems.size());

		// edit: another page renames the file
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(1).findViewById(R.id.edit).performClick();
		((EditText) sounds.mDialogSound.findViewById(R.id.motionPage)).setText("13");
		Host.click(sounds.mDialogSound, AlertDialog.BUTTON_POSITIVE);
		// Changing only the page renames the file in place, from 00012 to 00013.
		assertTrue(sound("00013.bell.wav").exists());
		assertFalse(sound("00012.bell.wav").exists());
		// edit: the same page with another sound
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(1).findViewById(R.id.edit).performClick();
		// Keeping the page with a different sound makes a new copy under the new name and removes
		// the old file.
		sounds.mBuilderSound.setSelectButtonLabel("ding.wav", music.getPath());
		Host.click(sounds.mDialogSound, AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> sound("00013.ding.wav").length() == 3000);
		assertFalse(sound("00013.bell.wav").exists());

		// play and stop in the list
		shadowOf(Looper.getMainLooper()).idle();
		// Play starts the list's player, and a second press stops it.
		list.getChildAt(1).findViewById(R.id.play).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sounds.mPlayer).getState());
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(1).findViewById(R.id.play).performClick();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(sounds.mPlayer).getState());

		// delete after confirm, from the folder and the library, while the next row plays to its end
		MediaLibrary.AUDIO.add(new String[] { sound("00002.up.wav").getAbsolutePath(), "Up", "00002.up.wav", "audio/wav" });
		list.getChildAt(1).findViewById(R.id.play).performClick();
		// Row 1 plays while row 0 is deleted after the confirm.
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		Host.ok();
		assertFalse(sound("00002.up.wav").exists());
		assertEquals(1, sounds.mItems.size());
		// Of the three library rows, only the one with page 2's path is removed.
		assertEquals(2, MediaLibrary.AUDIO.size());
		// One second is well past the 150 ms duration, so completion marks the playing row as
		// stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(sounds.mItems.get(0).isPlaying);

		// the picker takes a row with no file name, and one of the same title after it
		MediaLibrary.AUDIO.add(new String[] { "/none/a.wav", "Horn", null, "audio/wav" });
		MediaLibrary.AUDIO.add(new String[] { "/none/b.wav", "Horn", "b.wav", "audio/wav" });
		picker = Robolectric.buildActivity(ActionPickAudioActivity.class, request).setup().get();
		// A null file name and a repeated title drop no rows: four library rows give four picker
		// rows.
		assertEquals(4, picker.getListView().getAdapter().getCount());
	}

	/** The phone has an app for this intent. */
	static void installed(Activity activity, Intent intent) {
		// Registers an activity for the intent so that the package manager resolves it.
		android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = "installed";
		app.activityInfo.name = "installed.App";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
	}

	@Test
	public void otherAppsLinksStartTheAppOrItsStorePageAndTheWeb() {
		// The saved motion file shows in the text and is passed to the first app.
		Host.prefs().edit().putString("motion_file_path", "/robot/walk.mtnx").commit();
		SettingActivity setting = setting();
		tap(setting, R.id.layoutApp);
		OtherApplicationsActivity apps = Host.next(setting, OtherApplicationsActivity.class);
		TextView text = (TextView) apps.findViewById(R.id.textView);
		assertTrue(text.getText().toString().contains("Motion file: /robot/walk.mtnx"));
		Spanned spanned = (Spanned) text.getText();
		ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
		// Four clickable spans, in text order.
		assertEquals(4, links.length);
		java.util.List<String> words = new java.util.ArrayList<String>();
		for (ClickableSpan link : links) words.add(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
		assertEquals(Arrays.asList("#m.Motion", "#m.Design", "#m.Task", "http://prinotra.com"), words);

		// installed: the app itself, with the motion file
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Registers the first app as installed, with the motion path as its data.
		installed(apps, new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT).setData(android.net.Uri.parse("/robot/walk.mtnx"))
				.setComponent(new ComponentName("com.prinotra.motion", "com.prinotra.motion.DirectlyLoadActivity")));
		links[0].onClick(text);
		Intent motion = shadowOf(apps).getNextStartedActivity();
		assertEquals("com.prinotra.motion.DirectlyLoadActivity", motion.getComponent().getClassName());
		assertEquals("/robot/walk.mtnx", motion.getData().toString());

		// not installed: its store page, which the phone's store app shows
		installed(apps, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.prinotra.mdesign")));
		links[1].onClick(text);
		assertEquals("market://details?id=com.prinotra.mdesign", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
		// neither the app nor a store app: nothing opens, and the screen stays
		links[2].onClick(text);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Checks are turned off so the web link starts whether or not anything resolves it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		links[3].onClick(text);
		Intent web = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://prinotra.com", web.getData().toString());
	}

	@Test
	public void helpShowsTheTextOfThePhonesLanguage() {
		// Help is reached from the device list screen.
		BTDeviceListActivity list = Robolectric.buildActivity(BTDeviceListActivity.class).setup().get();
		list.findViewById(R.id.help).performClick();
		HelpActivity help = Host.next(list, HelpActivity.class);
		assertTrue(((TextView) help.findViewById(R.id.textView)).getText().toString().startsWith("Getting started"));

		// With Korean qualifiers, a new help screen shows the Korean text.
		RuntimeEnvironment.setQualifiers("ko");
		HelpActivity korean = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(((TextView) korean.findViewById(R.id.textView)).getText().toString().startsWith("\uc2dc\uc791\ud558\uae30"));
	}

	@Test
	public void accessibilityOpensTheSystemSettings() {
		SettingActivity setting = setting();
		tap(setting, R.id.layoutAccessibility);
		// The accessibility row starts the system accessibility settings by action.
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(setting).getNextStartedActivity().getAction());
	}
}
