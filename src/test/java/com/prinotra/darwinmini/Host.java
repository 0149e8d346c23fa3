package com.prinotra.darwinmini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.standin.RobotStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The host's side for tests and the start: Bluetooth with the paired robot stand-in, a clean app
 * folder, and small waits on the main looper.
 */
public final class Host {

	public static final String ADDRESS = "00:11:22:33:44:55";
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** What the app sends to the robot; closing it drops the link. */
	static Pipe sToRobot;

	/** Bluetooth on, one paired device whose socket is wired to a new robot stand-in. */
	public static RobotStandIn pairRobot() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Robot");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		sToRobot = new Pipe();
		Pipe toApp = new Pipe();
		shadowOf(socket).setOutputStream(sToRobot.out);
		Field appInput = ShadowBluetoothSocket.class.getDeclaredField("inputStream");
		appInput.setAccessible(true);
		appInput.set(shadowOf(socket), toApp.in);
		return new RobotStandIn(sToRobot.in, toApp.out, toApp.in).start();
	}

	/**
	 * One direction of the socket. The host's own socket streams are java.io pipes, which refuse
	 * to work once the thread that last read or wrote them has ended; a phone's socket has no such
	 * tie to threads, and neither has this pipe.
	 */
	static final class Pipe {
		private final ArrayDeque<Byte> mBytes = new ArrayDeque<Byte>();
		private boolean mClosed;

		final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				synchronized (Pipe.this) {
					try {
						while (mBytes.isEmpty() && !mClosed) Pipe.this.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
					if (mBytes.isEmpty()) return -1;
					int n = 0;
					while (n < len && !mBytes.isEmpty()) b[off + n++] = mBytes.poll();
					return n;
				}
			}

			@Override
			public int available() {
				synchronized (Pipe.this) {
					return mBytes.size();
				}
			}
		};

		final PipedOutputStream out = new PipedOutputStream() {
			@Override
			public void write(int b) throws IOException {
				synchronized (Pipe.this) {
					if (mClosed) throw new IOException("the link dropped");
					mBytes.add((byte) b);
					Pipe.this.notifyAll();
				}
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				for (int i = 0; i < len; i++) write(b[off + i]);
			}

			@Override
			public void flush() {
			}
		};

		synchronized void close() {
			mClosed = true;
			notifyAll();
		}
	}

	/** The connection the device list hands to the app after a tap on the robot. */
	public static void connect() throws IOException {
		((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).mConnection = new BTConnection(ADDRESS);
	}

	/** A finger down on the middle of the view, then up after holdMillis of host time. */
	public static void press(Activity activity, View view, long holdMillis) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		if (holdMillis > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
			sleep(DELAY_BUTTON);
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A quick finger on the view, dispatched from the root view of a dialog's window. */
	public static void press(View root, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screens tell a tap from a hold by the real time since the finger went down. */
	static final int DELAY_BUTTON = 300;

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The display's part: frames of 16 ms for millis, each drawing the window, so animations run. */
	public static void frames(Activity activity, long millis) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	/** Lines of the robot's log that played a motion page, as the page numbers. */
	public static List<Integer> pages(RobotStandIn robot) {
		List<Integer> pages = new ArrayList<Integer>();
		for (String line : robot.log()) {
			int at = line.indexOf("(play page ");
			if (at >= 0) pages.add(Integer.parseInt(line.substring(at + 11, line.length() - 1)));
		}
		return pages;
	}

	/** Waits until the robot has played count pages, then returns them. */
	public static List<Integer> waitForPages(final RobotStandIn robot, final int count) throws Exception {
		waitFor(() -> pages(robot).size() >= count);
		return pages(robot);
	}

	/** The robot handles what the app sent on its own thread: waits until the word reads value. */
	public static void assertWord(final RobotStandIn robot, final int id, final int address, int value) throws Exception {
		try {
			waitFor(() -> robot.word(id, address) == value);
		} catch (AssertionError timedOut) {
			org.junit.Assert.assertEquals(value, robot.word(id, address));
		}
	}

	/** Waits until the robot has logged count lines, then returns the log. */
	public static List<String> waitForLog(final RobotStandIn robot, final int count) throws Exception {
		waitFor(() -> robot.log().size() >= count);
		return robot.log();
	}

	/** The app folder as the splash leaves it, empty. */
	public static void resetAppFolder() {
		delete(new File(RobotisMiniConst.PATH_ROBOPLUS));
		new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND).mkdirs();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Starts the activity that the given one started last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The home screen's tab at position: the indicator holds its tabs in a row of their own. */
	public static View tab(Activity home, int position) {
		return ((ViewGroup) ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(position);
	}

	/** Taps row position of the list as a user would. */
	public static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The rows of the list's adapter as text. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
		return rows;
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Presses a button of the dialog and lets its handler run. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses OK on the dialog shown last. */
	public static void ok() {
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the shown TextViews under view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
