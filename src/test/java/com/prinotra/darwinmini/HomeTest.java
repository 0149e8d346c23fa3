package com.prinotra.darwinmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.accessibility.AccessibilityEvent;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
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
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	RobotStandIn mRobot;

	@Before
	public void setUp() throws Exception {
		// Runs first so that each home() starts from an empty folder, as on a first start, and
		// copies the data sets again.
		Host.resetAppFolder();
		mRobot = Host.pairRobot();
		Host.connect();
	}

	/**
	 * Each call builds a new activity and takes it through create, start and resume.
	 */
	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	static File data(String name) {
		// For example, "btn" gives "ROBOTIS MINI btn.dat" in the app folder.
		return new File(RobotisMiniConst.PATH_ROBOTIS_MINI, "ROBOTIS MINI " + name + ".dat");
	}

	/** The label of the button page's cell at row, column. */
	static TextView cell(HomeActivity home, int row, int column) {
		// Lets pending layout run so the list has child views; getChildAt counts only the rows
		// that are laid out, and a column above 2 overflows the id array.
		shadowOf(Looper.getMainLooper()).idle();
		View rowView = home.mFragmentButton.mLv.getChildAt(row);
		return (TextView) rowView.findViewById(new int[] { R.id.label1, R.id.label2, R.id.label3 }[column]);
	}

	@Test
	public void firstStartCopiesTheDataSetsTheMotionFileAndSendsTheStartPose() throws Exception {
		home();
		for (String name : Arrays.asList("btn", "gst", "gtn", "vce", "rtn")) assertTrue(name, data(name).exists());
		assertTrue(new File(RobotisMiniConst.PATH_ROBOTIS_MINI, "default.mtnx").exists());
		assertEquals(RobotisMiniConst.PATH_ROBOTIS_MINI + "default.mtnx", Host.prefs().getString("motion_file_path", null));
		// The robot handles the start pose on its own thread, so this waits for four lines: three
		// sync writes to address 32 for ids 2 and 4, then one bulk write to address 30.
		List<String> log = Host.waitForLog(mRobot, 4);
		assertEquals(4, log.size());
		for (int i = 0; i < 3; i++) assertTrue(log.get(i).startsWith("SYNC WRITE addr 32: 2=[100, 0] 4=[100, 0]"));
		assertTrue(log.get(3).startsWith("BULK WRITE: 2@30=[0, 2] 4@30=[250, 2]"));
		// assertWord retries for up to ten seconds before it compares once more and fails.
		Host.assertWord(mRobot, 4, 37, 762);

		// A second start must keep a btn file that already exists: it is cut down to a single
		// button here and is still the same after home() runs.
		try (FileWriter out = new FileWriter(data("btn"))) {
			out.write("LABEL:Mine\nIDENTIFIER:1\nDESCRIPTION:\nMOTION PAGE:9\n");
		}
		home();
		assertEquals("LABEL:Mine", Files.readAllLines(data("btn").toPath()).get(0));
	}

	@Test
	public void buttonPagePlaysTapsHoldsAndTheFixedButtons() throws Exception {
		HomeActivity home = home();
		int before = mRobot.log().size();
		TextView hello = cell(home, 0, 0);
		assertEquals("Hello", hello.getText().toString());
		// A hold of 0 is a tap: the first cell, labelled Hello, plays page 3 once and toasts its
		// label.
		Host.press(home, hello, 0);
		assertEquals(Arrays.asList(3), Host.waitForPages(mRobot, 1));
		assertEquals("Hello", Host.toast());

		// A 700 ms hold idles the looper that long and then sleeps DELAY_BUTTON of real time,
		// since a hold is told apart by real time; the held cell's page 4 shows up three times.
		Host.press(home, cell(home, 0, 1), 700);
		List<Integer> pages = Host.waitForPages(mRobot, 4);
		assertEquals(Arrays.asList(3, 4, 4, 4), pages);

		home.mFragmentButton.mBtnMotionStop.performClick();
		home.mFragmentButton.mBtnMotionStandUp.performClick();
		home.mFragmentButton.mBtnMotionInitPos.performClick();
		// subList(4, 7) skips the four pages above, so stop, stand up and initial position must
		// play 0, 2 and 1 in click order.
		assertEquals(Arrays.asList(0, 2, 1), Host.waitForPages(mRobot, 7).subList(4, 7));
		assertTrue(mRobot.log().size() > before);

		// a name with no motion page: a tap sends nothing and the app stays
		home.findViewById(R.id.mode_edit).performClick();
		Host.press(home, cell(home, 0, 2), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.motionPage)).setText("");
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		home.findViewById(R.id.mode_run).performClick();
		Host.press(home, cell(home, 0, 2), 0);
		// Waits out the hold threshold and one second of looper time, so a delayed send would have
		// reached the log before the count is checked.
		Host.sleep(Host.DELAY_BUTTON);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(7, Host.pages(mRobot).size());
		assertFalse(home.isFinishing());
	}

	@Test
	public void aPageWithASoundPlaysItAndVibrates() throws Exception {
		File sound = new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND, "00003.hello.wav");
		sound.createNewFile();
		// The shadow player needs media info for this path before it can prepare it; here the clip
		// lasts 100 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100, 0));
		HomeActivity home = home();
		// Page 3 is Hello, so the sound file named 00003.hello.wav must start playing and the
		// phone must vibrate for 30 ms.
		Host.press(home, cell(home, 0, 0), 0);
		Host.waitForPages(mRobot, 1);
		MediaPlayer player = home.mFragmentButton.mDxl.mPlayer;
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(DataSource.toDataSource(sound.getAbsolutePath()), shadowOf(player).getDataSource());
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void editModeAddsFillsMovesDeletesAndSaves() throws Exception {
		// The controller is kept so the test can later send the activity to the background and
		// back.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		home.findViewById(R.id.mode_edit).performClick();
		FragmentButton page = home.mFragmentButton;
		// Adding puts a new row at the top, which shows "+" in its empty cells; the adapter holds
		// rows of three buttons each.
		page.mBtnAdd.performClick();
		assertEquals(4, page.mAdapter.getCount());
		TextView empty = cell(home, 0, 0);
		assertEquals("+", empty.getText().toString());

		// typed
		Host.press(home, empty, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text)).setText("Jump");
		((EditText) dialog.findViewById(R.id.motionPage)).setText("12");
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Jump", cell(home, 0, 0).getText().toString());
		// to the background and back: the edit stays
		controller.pause().stop().restart().start().resume();
		assertEquals("Jump", cell(home, 0, 0).getText().toString());

		// picked from the motion file: the first page of the first bucket
		Host.press(home, cell(home, 0, 1), 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		View select = dialog.findViewById(R.id.select);
		assertEquals(View.VISIBLE, select.getVisibility());
		// The dialog has its own window, so the touch goes to its decor view and not to the
		// activity.
		Host.press(dialog.getWindow().getDecorView(), select);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The first item of the list dialog fills both the label and the page of the dialog that
		// opened it.
		shadowOf(list).clickOnItem(0);
		assertEquals("Start pose", ((EditText) dialog.findViewById(R.id.text)).getText().toString());
		assertEquals("1", ((EditText) dialog.findViewById(R.id.motionPage)).getText().toString());
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);

		// drag the new row below the next one, then fling the last row away
		page.mLv.moveItem(0, 1);
		page.mLv.removeItem(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Delete this item?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Host.ok();
		assertEquals(3, page.mAdapter.getCount());

		// Leaving edit mode writes the file, which the new activity then reads back.
		home.findViewById(R.id.mode_run).performClick();
		HomeActivity again = home();
		assertEquals("Hello", cell(again, 0, 0).getText().toString());
		assertEquals("Jump", cell(again, 1, 0).getText().toString());
		assertEquals("Start pose", cell(again, 1, 1).getText().toString());
		// The third cell of the new row was never filled, so it stays hidden.
		assertEquals(View.INVISIBLE, cell(again, 1, 2).getVisibility());
		assertEquals("LABEL:Hello", Files.readAllLines(data("btn").toPath()).get(0));
		// Each button takes four lines (label, identifier, description, motion page), so 36 lines
		// give 9 buttons, that is 3 rows of three.
		assertEquals(9, Files.readAllLines(data("btn").toPath()).size() / 4);
	}

	/** The speech engine hears the phrases; the dialog closes three seconds after the speech. */
	static void say(String... phrases) {
		// Lets the click create the recognizer before the latest one is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		shadowOf(recognizer).triggerOnEndOfSpeech();
		shadowOf(Looper.getMainLooper()).idle();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(phrases)));
		shadowOf(recognizer).triggerOnResults(results);
		// Without these three seconds the dialog would still be open when the next step runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	static FragmentVoice voicePage(HomeActivity home) {
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "speech.engine";
		engine.serviceInfo.name = "speech.engine.Recognizer";
		// With this entry the package manager resolves a service for the recognition interface.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), engine);
		// Page 2 is the voice page; idling lets its fragment be created before it is read.
		home.mViewPager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		return home.mFragmentVoice;
	}

	@Test
	public void voicePlaysTheRowOfTheHeardPhrase() throws Exception {
		HomeActivity home = home();
		FragmentVoice page = voicePage(home);
		page.mBtnVoiceInput.performClick();
		// The first phrase, "Dance", is the one that counts: its row plays page 7 and the toast
		// shows it in lower case.
		say("Dance", "dense");
		assertEquals(Arrays.asList(7), Host.waitForPages(mRobot, 1));
		assertEquals("dance", Host.toast());

		page.mBtnVoiceInput.performClick();
		say("fly");
		assertEquals("The phrase is not matched.", Host.toast());
		page.mBtnVoiceInput.performClick();
		// An empty result list gives a different toast from an unmatched phrase, and neither plays
		// a page.
		say();
		assertEquals("Nothing was recognized.", Host.toast());
		assertEquals(1, Host.pages(mRobot).size());
	}

	@Test
	public void voiceEditAddsEditsTrainsAndSaves() throws Exception {
		HomeActivity home = home();
		FragmentVoice page = voicePage(home);
		home.findViewById(R.id.mode_edit).performClick();
		page.mBtnAdd.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text)).setText("jump");
		((EditText) dialog.findViewById(R.id.motionPage)).setText("12");
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The added row goes in at position 0, so the row that was first moves to position 1.
		assertEquals("jump", page.mItemList.get(0).text);

		shadowOf(Looper.getMainLooper()).idle();
		page.mLv.getChildAt(1).findViewById(R.id.edit).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text)).setText("hi");
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);

		// train "hi": new phrases are appended, the known ones dropped
		page.mLv.getChildAt(1).findViewById(R.id.train).performClick();
		say("hey", "yo");
		Host.ok();
		page.mLv.getChildAt(1).findViewById(R.id.train).performClick();
		say("yo", "hiya");
		Host.ok();
		// The first training stores "hey, yo"; the second drops "yo" as known and appends ",hiya",
		// giving "hey, yo,hiya".
		assertEquals("hey, yo,hiya", page.mItemList.get(1).etc);
		// a training that hears nothing leaves the next recognition a command
		page.mLv.getChildAt(1).findViewById(R.id.train).performClick();
		say();

		home.findViewById(R.id.mode_run).performClick();
		page.mBtnVoiceInput.performClick();
		say("hiya");
		// "hiya" matches the trained row, whose page 3 was kept through the label edit.
		assertEquals(Arrays.asList(3), Host.waitForPages(mRobot, 1));

		HomeActivity again = home();
		FragmentVoice saved = voicePage(again);
		assertEquals("jump", saved.mItemList.get(0).text);
		assertEquals("hi", saved.mItemList.get(1).text);
		assertEquals("hey, yo,hiya", saved.mItemList.get(1).etc);
	}

	@Test
	public void gamePadTabOpensThePadWhosButtonsPlayTheRtnPages() throws Exception {
		HomeActivity home = home();
		Host.tab(home, 3).performClick();
		// Runs a second of frames so the tab's animation finishes; the pager stays on page 0 and
		// the pad opens as its own activity.
		Host.frames(home, 1000);
		assertEquals(0, home.mViewPager.getCurrentItem());
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("edit", true));
		// The pad is started with the intent home sent, so it receives the same "edit" extra.
		GameModeActivity pad = Robolectric.buildActivity(GameModeActivity.class, intent).setup().get();

		Host.press(pad, pad.findViewById(R.id.btnForward), 0);
		Host.press(pad, pad.findViewById(R.id.btnSoccer01), 0);
		pad.findViewById(R.id.toggleSoccerAction).performClick();
		Host.press(pad, pad.findViewById(R.id.btnSoccer01), 0);
		// Switching the mode hides the soccer-action toggle; soccer 01 plays a different row after
		// that toggle was pressed.
		pad.findViewById(R.id.toggleMode).performClick();
		assertEquals(View.GONE, pad.findViewById(R.id.toggleSoccerAction).getVisibility());
		Host.press(pad, pad.findViewById(R.id.btnSoccer06), 0);
		// rtn rows 3, 14, 8 and 25
		assertEquals(Arrays.asList(9, 8, 1, 25), Host.waitForPages(mRobot, 4));

		pad.findViewById(R.id.btnClose).performClick();
		assertTrue(pad.isFinishing());
	}

	@Test
	public void gamePadEditModeEditsAButtonAndSavesOnLeaving() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.mode_edit).performClick();
		Host.tab(home, 3).performClick();
		Host.frames(home, 1000);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// In edit mode the intent carries edit=true, so a press on the pad opens a dialog and
		// plays nothing.
		assertTrue(intent.getBooleanExtra("edit", false));
		ActivityController<GameModeActivity> controller = Robolectric.buildActivity(GameModeActivity.class, intent).setup();
		GameModeActivity pad = controller.get();
		Host.press(pad, pad.findViewById(R.id.btnForward), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text)).setText("Run");
		((EditText) dialog.findViewById(R.id.motionPage)).setText("30");
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.pages(mRobot).isEmpty());
		pad.findViewById(R.id.btnClose).performClick();
		// The rtn file is written as the pad is torn down.
		controller.pause().stop().destroy();
		List<String> rtn = Files.readAllLines(data("rtn").toPath());
		assertEquals(Arrays.asList("LABEL:Run", "IDENTIFIER:3", "DESCRIPTION:", "MOTION PAGE:30"), rtn.subList(8, 12));
		assertEquals(100, rtn.size());
	}

	@Test
	public void aNotificationWithAVoicePhrasePlaysItsPage() throws Exception {
		home();
		// a broadcast with the same action from outside the app plays nothing
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(StatusbarAccessibilityService.ACTION_ACCESSIBILITY).putExtra("msg", "dance"));
		shadowOf(Looper.getMainLooper()).idle();
		StatusbarAccessibilityService service = Robolectric.setupService(StatusbarAccessibilityService.class);
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.getText().add("Sit Down");
		// Only the notification event's text counts: "Sit Down" plays page 22, while the click
		// event's "dance" adds no page by the time the list is read.
		service.onAccessibilityEvent(event);
		AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
		other.getText().add("dance");
		service.onAccessibilityEvent(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(22), Host.waitForPages(mRobot, 1));
		assertEquals("sit down", Host.toast());
	}

	@Test
	public void aClientPhoneDrivesTheServerPhonesRobot() throws Exception {
		// Run mode 1 makes this activity the server, and it is built before the client.
		Host.prefs().edit().putInt("run_mode", 1).commit();
		ActivityController<HomeActivity> server = Robolectric.buildActivity(HomeActivity.class).setup();
		try {
			// The client, in run mode 2, reaches the server on the loopback address and sends its
			// presses there instead of to the robot.
			Host.prefs().edit().putInt("run_mode", 2).putString("server_ip", "127.0.0.1").commit();
			HomeActivity client = home();
			int before = mRobot.log().size();
			Host.press(client, cell(client, 0, 2), 0);
			assertEquals(Arrays.asList(5), Host.waitForPages(mRobot, 1));
			assertEquals("Page 5", Host.toast());
			assertTrue(mRobot.log().size() > before);

			// The first back press only arms the exit; the second one finishes and stores
			// exit=true.
			client.onBackPressed();
			assertFalse(client.isFinishing());
			client.onBackPressed();
			assertTrue(client.isFinishing());
			assertTrue(Host.prefs().getBoolean("exit", false));

			// the server closes each client's socket once it has its line
			try (Socket phone = new Socket("127.0.0.1", ServerThread.PORT)) {
				// The timeout turns a server that never closes the socket into a failure instead
				// of a hang.
				phone.setSoTimeout(5000);
				phone.getOutputStream().write("1\n".getBytes());
				// Read returns -1 because the server closed the socket after reading the line.
				assertEquals(-1, phone.getInputStream().read());
			}
			// interrupt() alone ends the server thread
			ServerThread thread = server.get().mServerThread;
			thread.interrupt();
			thread.join(5000);
			assertFalse(thread.isAlive());
		} finally {
			// Pauses the server activity in every outcome, including when an assertion fails.
			server.pause();
		}
	}

	@Test
	public void aBluetoothDisconnectClosesHome() {
		HomeActivity home = home();
		// The disconnect broadcast finishes home, shows a toast and clears the application's
		// connection.
		home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The robot was disconnected.", Host.toast());
		assertTrue(home.isFinishing());
		assertNull(((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).mConnection);
	}
}
