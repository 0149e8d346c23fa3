/*
 * Robolectric tests of the splash screen and the Bluetooth device list. They cover the order of
 * its rows, discovery, connecting and failing to connect, the motion-offset notice with its Go and
 * Close buttons, the title bar and leaving with Back. Each test starts from a reset app folder
 * with the robot paired at Host.ADDRESS. open builds the list after setting the pref that decides
 * whether the notice shows.
 */
package com.prinotra.darwinmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/**
	 * Address of a second device, which stays unpaired unless a test adds it.
	 */
	static final String OTHER = "66:55:44:33:22:11";

	BluetoothAdapter mAdapter;

	@Before
	public void setUp() throws Exception {
		Host.resetAppFolder();
		Host.pairRobot();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	BTDeviceListActivity open(boolean notice) {
		Host.prefs().edit().putBoolean("pref_display_go_to_actuator_test", notice).commit();
		return Robolectric.buildActivity(BTDeviceListActivity.class).setup().get();
	}

	static ListView list(BTDeviceListActivity activity) {
		return (ListView) activity.findViewById(R.id.paired_devices);
	}

	@Test
	public void splashShowsItsImageCreatesTheFoldersAndOpensTheList() {
		// Removing the sound folder first shows that the splash creates it again.
		new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND).delete();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView image = (ImageView) splash.findViewById(R.id.lodingPage);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertTrue(new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND).isDirectory());
		// Nothing has started at 900 ms; the list opens once 1000 ms have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Host.next(splash, BTDeviceListActivity.class);
		assertTrue(splash.isFinishing());

		SplashActivity skipped = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Back skips the wait and opens the list at once.
		skipped.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		Host.next(skipped, BTDeviceListActivity.class);
		// the skipped wait opens no second list
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(skipped).getNextStartedActivity());
	}

	@Test
	public void listShowsThePairedDevicesLastUsedFirst() {
		BluetoothDevice other = mAdapter.getRemoteDevice(OTHER);
		shadowOf(other).setName("Other");
		shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(mAdapter.getRemoteDevice(Host.ADDRESS), other)));
		// The remembered last address puts Other first, although Robot is paired too.
		Host.prefs().edit().putString("extra_device_address", OTHER).commit();
		BTDeviceListActivity activity = open(false);
		assertEquals(Arrays.asList("Other\n" + OTHER, "Robot\n" + Host.ADDRESS, "Search for devices"), Host.rows(list(activity)));

		shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>());
		activity = open(false);
		// With nothing paired a placeholder row comes first, and tapping it opens neither an
		// activity nor a dialog.
		assertEquals(Arrays.asList("No paired device", "Search for devices"), Host.rows(list(activity)));
		Host.tap(list(activity), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void refreshDiscoversDevicesThatAreNotPaired() {
		BTDeviceListActivity activity = open(false);
		// Row 1 is "Search for devices", which starts discovery and retitles the list.
		Host.tap(list(activity), 1);
		assertTrue(mAdapter.isDiscovering());
		assertEquals("Other devices", ((TextView) activity.findViewById(R.id.title_paired_devices)).getText().toString());
		BluetoothDevice found = mAdapter.getRemoteDevice(OTHER);
		shadowOf(found).setName("Other");
		BluetoothDevice paired = mAdapter.getRemoteDevice(Host.ADDRESS);
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		// Both devices are reported found, but only the unpaired one is expected in the list,
		// followed by a row that goes back to the paired devices.
		for (BluetoothDevice device : Arrays.asList(found, paired))
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Other\n" + OTHER, "Search for devices", "Show paired devices"), Host.rows(list(activity)));

		// Row 2 is "Show paired devices".
		Host.tap(list(activity), 2);
		assertEquals(Arrays.asList("Robot\n" + Host.ADDRESS, "Search for devices"), Host.rows(list(activity)));

		// With Bluetooth off, searching asks the user to enable it instead.
		shadowOf(mAdapter).setEnabled(false);
		Host.tap(list(activity), 1);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void tappingADeviceConnectsAndOpensHome() throws Exception {
		final BTDeviceListActivity activity = open(false);
		Host.tap(list(activity), 0);
		// Tapping stores the address as the last used one before connecting.
		assertEquals(Host.ADDRESS, Host.prefs().getString("extra_device_address", null));
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertTrue(connecting instanceof BTConnectionDialog && connecting.isShowing());
		// The test waits until an activity has been started, then expects the Connected toast, a
		// connection held by the application and the dialog gone.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("Connected", Host.toast());
		assertNotNull(((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).mConnection);
		Host.next(activity, HomeActivity.class);
		assertFalse(connecting.isShowing());
	}

	@Test
	public void aFailedConnectionToastsAndStaysOnTheList() throws Exception {
		// A socket to the robot's serial port is opened and closed before the list is built; the
		// test relies on this to make the list's own connection fail.
		mAdapter.getRemoteDevice(Host.ADDRESS).createRfcommSocketToServiceRecord(Host.SERIAL_PORT).close();
		BTDeviceListActivity activity = open(false);
		Host.tap(list(activity), 0);
		final Dialog connecting = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !connecting.isShowing());
		assertEquals("Connection failure", Host.toast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		// A failed attempt leaves the application without a connection.
		assertNull(((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).mConnection);
	}

	@Test
	public void noticeGoOpensTheActuatorTest() throws Exception {
		// not connected yet: Go is remembered until the next connection
		final BTDeviceListActivity activity = open(true);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.notice_motion_offset),
				((TextView) notice.findViewById(R.id.context)).getText().toString());
		// Go before any connection only asks for a device. The later tap on row 0 connects and
		// opens ActuatorTestActivity instead of home, without finishing the list.
		notice.findViewById(R.id.go).performClick();
		assertEquals(activity.getString(R.string.select_device_to_connect), Host.toast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		Host.tap(list(activity), 0);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Host.next(activity, ActuatorTestActivity.class);
		assertFalse(activity.isFinishing());

		// connected: Go opens it at once
		BTDeviceListActivity again = open(true);
		// Resets Robolectric's Bluetooth device shadows before a BTConnection is made here
		// directly. Storing it in the application makes the list count as connected.
		ShadowBluetoothDevice.reset();
		((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).mConnection = new BTConnection(Host.ADDRESS);
		ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
		assertEquals(ActuatorTestActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noticeRefusesInClientModeAndCanBeTurnedOff() {
		Host.prefs().edit().putInt("run_mode", 2).commit();
		BTDeviceListActivity activity = open(true);
		// In client mode (run_mode 2) the list starts home at once; this takes that start off the
		// queue, so the next assertion sees only what Go does.
		shadowOf(activity).getNextStartedActivity();
		ShadowDialog.getLatestDialog().findViewById(R.id.go).performClick();
		assertEquals(activity.getString(R.string.cant_launch_in_client_mode), Host.toast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		Host.prefs().edit().putInt("run_mode", 0).commit();
		Dialog notice = ShadowDialog.getLatestDialog();
		((CheckBox) notice.findViewById(R.id.displayAgain)).setChecked(true);
		// Checking displayAgain and closing keeps the notice from coming back, so building a new
		// list creates no newer dialog.
		notice.findViewById(R.id.close).performClick();
		assertFalse(notice.isShowing());
		Robolectric.buildActivity(BTDeviceListActivity.class).setup();
		assertEquals(notice, ShadowDialog.getLatestDialog());
	}

	@Test
	public void titleBarOpensSettingHelpAndSwitchesMode() {
		BTDeviceListActivity activity = open(false);
		activity.findViewById(R.id.setting).performClick();
		Host.next(activity, SettingActivity.class);
		activity.findViewById(R.id.help).performClick();
		Host.next(activity, HelpActivity.class);
		activity.findViewById(R.id.mode_edit).performClick();
		// The edit-mode button stores edit_mode and opens home; the run-mode button clears it and
		// opens nothing.
		assertTrue(Host.prefs().getBoolean("edit_mode", false));
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.mode_run).performClick();
		assertFalse(Host.prefs().getBoolean("edit_mode", true));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		BTDeviceListActivity activity = open(false);
		activity.onBackPressed();
		assertEquals("Press Back again to leave.", Host.toast());
		assertFalse(activity.isFinishing());
		// After 2000 ms the first Back no longer counts, so the next Back only warns again and the
		// one right after it finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// In client mode the list forwards to home and finishes itself.
		Host.prefs().edit().putInt("run_mode", 2).commit();
		BTDeviceListActivity client = open(false);
		Host.next(client, HomeActivity.class);
		assertTrue(client.isFinishing());
	}
}
