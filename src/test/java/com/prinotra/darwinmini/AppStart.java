/*
 * Runs the whole start-up once in Robolectric, printing each screen's texts and saving a PNG of
 * it. The flow goes from the splash to the device list, where the first paired device is tapped,
 * then to home, and ends with the lines the robot logged.
 */
package com.prinotra.darwinmini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.prinotra.standin.RobotStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the launcher activity in the host with the robot stand-in paired, through the
 * device list to the home screen. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		RobotStandIn robot = Host.pairRobot();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show("splash", splash);
		// One second of main-looper time lets the splash's delayed start of the device list run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		final BTDeviceListActivity list = Host.next(splash, BTDeviceListActivity.class);
		show("device list", list);
		ListView devices = (ListView) list.findViewById(R.id.paired_devices);
		// Tapping row 0, the robot paired by Host.pairRobot, starts the connection.
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		Host.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		System.out.println("toast: " + Host.toast());

		HomeActivity home = Host.next(list, HomeActivity.class);
		show("home", home);
		System.out.println("== the robot received (each packet's CRC checked):");
		for (String line : Host.waitForLog(robot, 4)) System.out.println("  " + line);
	}

	private static void show(String name, Activity activity) throws Exception {
		// Idles first so pending layout and posted work are done before the view is read and
		// drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + Host.texts(root));
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
		// render real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Spaces become dashes, so "device list" is saved as target/start-device-list.png.
		File file = new File("target/start-" + name.replace(' ', '-') + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screen: " + file);
	}
}
