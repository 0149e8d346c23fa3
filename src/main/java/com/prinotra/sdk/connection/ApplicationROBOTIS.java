/*
 * Holds app-wide constants for the RoboPlus folder paths and data names, plus the one Connection
 * the app shares, which is closed when the application terminates. ASSETS and FILE_NAMES list six
 * entries in matching order, such as "btn.dat" beside DATA_BUTTON.
 */
package com.prinotra.sdk.connection;

import android.app.Application;
import android.os.Environment;

import java.io.IOException;

public class ApplicationROBOTIS extends Application {
	public static final String APP_NAME = "DARWIN-MINI";
	/**
	 * Read once, when the class loads, so every path built from it shares that value.
	 */
	public static final String PATH_ROBOPLUS = Environment
			.getExternalStorageDirectory() + "/RoboPlus/";
	public static final String DATA_BUTTON = APP_NAME + " btn";
	public static final String DATA_GESTURE = APP_NAME + " gst";
	public static final String DATA_GESTURE_BUTTON = APP_NAME + " gtn";
	public static final String DATA_VOICE = APP_NAME + " vce";
	public static final String DATA_REMOCON_BUTTON = APP_NAME + " rtn";	
	
	
	
	public static final String MOTION_FILE_DEFAULT = "default.mtnx";
	public static final String PATH_DARWIN_MINI = PATH_ROBOPLUS + APP_NAME
			+ "/";
	public static final String[] ASSETS = { "btn.dat", "gst.dat", "gtn.dat",
			"vce.dat", "rtn.dat",  "default.mtnx" };
	public static final String[] FILE_NAMES = { DATA_BUTTON, DATA_GESTURE,
			DATA_GESTURE_BUTTON, DATA_VOICE, DATA_REMOCON_BUTTON,
			MOTION_FILE_DEFAULT };
	public Connection mConnection;
	
	public static final String PATH_DARWIN_MINI_SOUND = PATH_DARWIN_MINI + "Sound" + "/";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mConnection != null) {
			try {
				mConnection.close();
			} catch (IOException e) {
				// The finally block still runs after this return, so the field is cleared even
				// when closing fails.
				return;
			} finally {
				mConnection = null;
			}
		}
	}

}
