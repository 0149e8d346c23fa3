/*
 * Holds the names of the app's data files and its folders on external storage. ASSETS and
 * FILE_NAMES are parallel arrays: the asset at each index goes with the name at the same index,
 * such as rtn.dat with DATA_REMOCON_BUTTON, which GameModeActivity loads.
 */
package com.prinotra.darwinmini;

import android.os.Environment;

public class RobotisMiniConst {

	public static final String APP_NAME = "ROBOTIS MINI";
	
	public static final String DATA_BUTTON = "ROBOTIS MINI btn";
	public static final String DATA_GESTURE = "ROBOTIS MINI gst";
	public static final String DATA_GESTURE_BUTTON = "ROBOTIS MINI gtn";
	public static final String DATA_VOICE = "ROBOTIS MINI vce";
	public static final String DATA_REMOCON_BUTTON = "ROBOTIS MINI rtn";
	public static final String MOTION_FILE_DEFAULT = "default.mtnx";
	
	/**
	 * Folder paths end with a slash, so file names can be appended directly.
	 */
	public static final String PATH_ROBOPLUS = Environment.getExternalStorageDirectory() + "/RoboPlus/";
	public static final String PATH_ROBOTIS_MINI = PATH_ROBOPLUS + APP_NAME + "/";
	public static final String PATH_ROBOTIS_MINI_SOUND = PATH_ROBOTIS_MINI + "Sound" + "/";
	
	public static final String[] ASSETS = {"btn.dat","gst.dat","gtn.dat", "vce.dat", "rtn.dat", "default.mtnx"};
	public static final String[] FILE_NAMES = {DATA_BUTTON,DATA_GESTURE,DATA_GESTURE_BUTTON, DATA_VOICE, DATA_REMOCON_BUTTON, MOTION_FILE_DEFAULT};
}
