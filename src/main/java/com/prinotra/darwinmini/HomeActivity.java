/*
 * Hosts the robot's home screen: a four-tab pager with button, gesture and voice pages and a
 * fourth tab that opens the game mode screen, plus title-bar switches between run and edit mode.
 * On creation it links a CustomDynamixel to the application's connection, copies bundled motion
 * files into storage, points the stored motion-file path at the default file, and moves sixteen
 * actuators to a fixed starting pose. Motion pages reach the robot from a local broadcast matched
 * against a voice data set, and from a server thread whose messages go to mHandler. The edit mode
 * lives in mEditMode, is mirrored to the default shared preferences, and is pushed to the
 * fragments through updateMode. Bluetooth link events are counted so that the last disconnect ends
 * the session.
 */
package com.prinotra.darwinmini;

import static com.prinotra.darwinmini.RobotisMiniConst.ASSETS;
import static com.prinotra.darwinmini.RobotisMiniConst.FILE_NAMES;
import static com.prinotra.darwinmini.RobotisMiniConst.PATH_ROBOTIS_MINI;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.param.BulkWriteParam;
import com.prinotra.sdk.connection.param.SyncWriteParam;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Speed sent to every actuator before the starting pose is written.
	 */
	final int GOAL_SPEED_TO_INIT = 100;
	/**
	 * Pager index of the fourth tab; settling on it launches GameModeActivity instead of showing a
	 * page.
	 */
	final int TAP_GAME_MODE_POSITION = 3;

	public static final String INTENT_EXTRA_CONNECTION_COUNT = "intent_extra_connection_count";
	
	/**
	 * Keys into the default shared preferences, shared with other screens of the app.
	 */
	public static final String PREF_LAUNCH_ACTIVITY = "launch_activity";
	public static final String PREF_EXTRA_DEVICE_ADDRESS = "extra_device_address";
	public static final String PREF_IS_FIRST_INSTALL = "is_installed";
	public static final String PREF_EDIT_MODE = "edit_mode";
	public static final String PREF_GESTURE_DISTANCE = "gesture_distance";
	public static final String PREF_SERVER_IP = "server_ip";
	public static final String PREF_TORQUE_OFF_MESSAGE_COUNT = "torque_off_message_count";
	public static final String PREF_EXIT = "exit";
	public static final String PREF_RUN_MODE = "run_mode";
	public static final String PREF_BLUETOOTH_TYPE = "bluetooth_type";
	public static final String PREF_MOTION_FILE_PATH = "motion_file_path";
	
	public static final String PREF_DISPLAY_GESTURE_HELP = "pref_display_gesture_help";
	public static final String PREF_DISPLAY_GESTURE_WRONG = "pref_display_gesture_wrong";
	public static final String PREF_DISPLAY_GESTURE_CANCEL = "pref_display_gesture_cancel";
	public static final String PREF_DISPLAY_GO_TO_ACTUATOR_TEST = "pref_display_go_to_actuator_test";
	
	public static final int RUN_MODE_NONE = 0;
	public static final int RUN_MODE_SERVER = 1;
	public static final int RUN_MODE_CLIENT = 2;
	
	public static final int DEFAULT_GESTURE_DISTANCE = 15;
	
	CustomTitleBar mTitleBar;
	private FragmentAdapter mAdapter;
	ViewPager mViewPager;
	TabPageIndicator mIndicator;
	FragmentButton mFragmentButton;
	FragmentGesture mFragmentGesture;
	FragmentVoice mFragmentVoice;
	Fragment mFragmentRemocon;
	
	/**
	 * Whether edit mode is active; restored from preferences or the saved state in onCreate and
	 * written back by updateMode, onBackPressed and onDestroy.
	 */
	boolean mEditMode = false;
	
	TextView mTvSetting;
	TextView mTvModeRun;
	TextView mTvModeEdit;
	TextView mTvHelp;
	
	Activity mActivity;

	/**
	 * True for 2000 ms after a first back press in client mode, so a second press inside that
	 * window exits.
	 */
	private boolean mIsBackKeyPressed = false;
	
	/**
	 * Count of live Bluetooth links, seeded from the launching intent (default 1), raised on each
	 * ACL connect and lowered on each ACL disconnect.
	 */
	int mConnectionCount = 1;
	
	BroadcastReceiver mStatusbarReceiver;
	
	CustomDynamixel mDxl;
	
	/**
	 * Buckets parsed from the current motion file, reloaded on every onResume; null if the file is
	 * missing or has no BucketRoot tag.
	 */
	public ArrayList<BucketData> mBuckets;
	
	/**
	 * Runs only while the screen is resumed in server run mode; null otherwise.
	 */
	ServerThread mServerThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The preference gives the starting value, and a saved instance state overrides it, so a
        // recreated screen keeps the mode it had.
        mEditMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(HomeActivity.PREF_EDIT_MODE, mEditMode);
        if(savedInstanceState != null) {
        	mEditMode = savedInstanceState.getBoolean(HomeActivity.PREF_EDIT_MODE);
        }
        
		mTitleBar = new CustomTitleBar(this, R.layout.list_view_fragment);
		mTitleBar.getTitle().setVisibility(View.GONE);

		mActivity = this;
		
		mConnectionCount = getIntent().getIntExtra(INTENT_EXTRA_CONNECTION_COUNT, 1);
		
		mTvSetting = mTitleBar.getTextView(R.id.setting);
		mTvSetting.setVisibility(View.VISIBLE);
		mTvSetting.setOnClickListener(this);
		
		mTvHelp = mTitleBar.getTextView(R.id.help);
		mTvHelp.setVisibility(View.VISIBLE);
		mTvHelp.setOnClickListener(this);
		
		mTvModeRun = mTitleBar.getTextView(R.id.mode_run);
		mTvModeRun.setVisibility(View.VISIBLE);
		mTvModeRun.setOnClickListener(this);
		
		mTvModeEdit = mTitleBar.getTextView(R.id.mode_edit);
		mTvModeEdit.setVisibility(View.VISIBLE);
		mTvModeEdit.setOnClickListener(this);
		
		//버튼 모션 실행을 위한 리시버 등록
		IntentFilter statusbarFilter = new IntentFilter("com.prinotra.darwinmini.ACTION_ACCESSIBILITY");
		mStatusbarReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast reloads the data set, compares the text case-insensitively with
				// every row, and plays only the first match's motion page on id 200.
				String msg = intent.getStringExtra("msg");
			
				DataUtil dataSet = new DataUtil("ROBOTIS MINI vce");
				dataSet.loadTrainingSet();
				
				for (RowModel rowModel : dataSet.mDataSet) {
					if (msg.equalsIgnoreCase(rowModel.text)) {
						Toast.makeText(getApplicationContext(), rowModel.text, Toast.LENGTH_SHORT).show();
						
						if(mDxl.mConnection == null) {
							mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
						}
						//Address 66 – REGISTERED MOTION
						try {
							// A motionPage that is not a number, or a failed write, is ignored
							// silently after the toast has already shown.
							mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, Integer.parseInt(rowModel.motionPage));
						} catch (IOException | NumberFormatException e) {}
						break;
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mStatusbarReceiver, statusbarFilter);
		
		// 페어링된 장치가 연결끊김을 감지할 리시버 등록
		IntentFilter bluetootnFilter = new IntentFilter();
		bluetootnFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		bluetootnFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		mBluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
					// When the count reaches zero or below while a connection exists, the app
					// connection is torn down through onTerminate and the screen finishes; with no
					// connection only the count changes.
					mConnectionCount--;
					if(mConnectionCount <= 0
							&& ((ApplicationROBOTIS)getApplicationContext()).mConnection != null) {
						Toast.makeText(getApplicationContext(), R.string.disconnected, Toast.LENGTH_LONG).show();
						((ApplicationROBOTIS)getApplicationContext()).onTerminate();
						finish();
					}
				} else if(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(intent.getAction())) {
					mConnectionCount++;
				}
			}
		};
		registerReceiver(mBluetoothReceiver, bluetootnFilter);
		
		mFragmentButton = new FragmentButton();
		mFragmentGesture = new FragmentGesture();
		mFragmentVoice = new FragmentVoice();
		mFragmentRemocon = new Fragment();
		
		mAdapter = new FragmentAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);
		
		mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Acts only once scrolling has settled, so passing over tab 3 during a swipe does
				// not launch anything.
				if(state ==ViewPager.SCROLL_STATE_IDLE) {
					if(mViewPager.getCurrentItem() == TAP_GAME_MODE_POSITION) {
						// The game screen starts 200 ms later while the pager is sent back to tab
						// 0 at once, so the empty tab-3 fragment is not left on screen on return.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(getApplicationContext(), GameModeActivity.class);
								intent.putExtra("edit", mEditMode);
								startActivity(intent);
							}
						}, 200);
						mViewPager.setCurrentItem(0);
					}
				}
			}
		});
		
		// The run mode chosen in preferences (none, server or client) is passed to the Dynamixel
		// wrapper, which is then tied to the application's current connection.
		mDxl = new CustomDynamixel(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getInt(
						HomeActivity.PREF_RUN_MODE, HomeActivity.RUN_MODE_NONE));
		mDxl.setDelay(CustomDynamixel.REPEAT_DELAY);
		mDxl.setConnection(((ApplicationROBOTIS)getApplicationContext()).mConnection);
		
		Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		MediaPlayer player = new MediaPlayer();
		mDxl.setAdditionalFunction(vibrator, player);
		
		InputStream in = null;
		FileOutputStream out = null;
		AssetManager assetManager = getAssets();
		
		// Example: a device language of "fr" is not in the list below and is replaced by "en", so
		// assets are read from the "en/" folder; "ko" keeps the "ko/" folder.
		String lang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
		
		//Supported languages, otherwise English
		if("en".equalsIgnoreCase(lang)
				|| "ko".equalsIgnoreCase(lang)
				|| "ja".equalsIgnoreCase(lang)
				|| "zh".equalsIgnoreCase(lang)) {} else {
			lang = "en";
		}
		
		//저장소에 모션파일 저장
		for(int i = 0; i < ASSETS.length; i++) {
			File file = null;
			try {
				
				// Only the default.mtnx asset keeps its FILE_NAMES entry as the file name; every
				// other asset is stored under its entry plus ".dat".
				if("default.mtnx".equalsIgnoreCase(ASSETS[i])) {
					file = new File(PATH_ROBOTIS_MINI, FILE_NAMES[i]);
				} else {
					file = new File(PATH_ROBOTIS_MINI, FILE_NAMES[i] + ".dat");
				}
				//복사하기전 파일 체크 작업
				if(file.exists()) continue;
				
				in = assetManager.open(lang + "/" + ASSETS[i]);

				out = new FileOutputStream(file);

				byte[] buff = new byte[1024];
				int read = 0;

				// Copies in 1024-byte chunks until read returns 0 or -1.
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} catch (Resources.NotFoundException e) {
			} catch (FileNotFoundException fe) {
			} catch (IOException ioe) {
				// A partly written copy is removed, so the next start copies it again.
				file.delete();
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}

		//기본모션으로 설정
		PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit().putString(
				HomeActivity.PREF_MOTION_FILE_PATH,
				PATH_ROBOTIS_MINI + "default.mtnx").commit();

		// init pose
		mActuators = new ActuatorData[] {
				new ActuatorData(2, 512, 0, 0), 	new ActuatorData(4, 762, 0, 0),
				new ActuatorData(6, 512, 0, 0), 	new ActuatorData(1, 512, 0, 0),
				new ActuatorData(3, 262, 0, 0), 	new ActuatorData(5, 512, 0, 0),
				new ActuatorData(8, 512, 0, 0), 	new ActuatorData(10, 602, 0, 0),
				new ActuatorData(12, 412, 0, 0), 	new ActuatorData(14, 467, 0, 0),
				new ActuatorData(16, 512, 0, 0), 	new ActuatorData(7, 512, 0, 0),
				new ActuatorData(9, 422, 0, 0), 	new ActuatorData(11, 612, 0, 0),
				new ActuatorData(13, 557, 0, 0), 	new ActuatorData(15, 512, 0, 0) };
		
		try {

			// The speed write is sent three times with error checking switched on, and checking is
			// switched off again before the single position write.
			mDxl.errorCheck(true);
			for (int j = 0; j < 3; j++) {
				writeGoalSpeed(GOAL_SPEED_TO_INIT);
			}
			mDxl.errorCheck(false);
			writeGoalPosition();

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("ROBOTIS", "init pose exception");
		}
		
		updateMode();
        
    }

	@Override
	protected void onResume() {
		super.onResume();
		// onPause always stops the thread, so each return to the screen in server mode starts a
		// fresh one that reports to mHandler; in any other mode a leftover thread is stopped by
		// clearing its run flag and interrupting it.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_RUN_MODE, RUN_MODE_NONE) == RUN_MODE_SERVER) {
			if(mServerThread == null
					|| !mServerThread.isAlive()) {
				mServerThread = new ServerThread(getApplicationContext(), mHandler);
				mServerThread.run = true;
				mServerThread.start();
			}
		} else {
			if(mServerThread != null) {
				mServerThread.run = false;
				mServerThread.interrupt();
			}
			mServerThread = null;
		}
		
		// Only the title-bar buttons are refreshed here; the fragments keep whatever updateMode
		// last gave them.
		setEditMode(mEditMode);
		
		// The motion file path may have been changed on another screen, so the buckets are
		// reparsed each time.
		mBuckets = HomeActivity.loadBuckets(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mServerThread != null) {
			mServerThread.run = false;
			mServerThread.interrupt();
		}
		mServerThread = null;
	}
	
	@Override
	public void onBackPressed() {
		
		if(mEditMode) {
			
			// Inside this branch mEditMode is true, so this always sets it to false.
			mEditMode = !mEditMode? true : false;

			//연결이 없으면 편집 모드를 저장하고 이전 화면으로 이동
			if(((ApplicationROBOTIS)getApplicationContext()).mConnection == null) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
				putBoolean(HomeActivity.PREF_EDIT_MODE, mEditMode).commit();
				
				super.onBackPressed();
				return;
			}
			
			setEditMode(mEditMode);
			updateMode();
		} else if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getInt(HomeActivity.PREF_RUN_MODE, HomeActivity.RUN_MODE_NONE) == HomeActivity.RUN_MODE_CLIENT) {

			// Client mode needs two back presses within 2000 ms: the first shows a hint and
			// schedules mTimerHandler to clear the flag, the second stores PREF_EXIT as true and
			// leaves.
			if(!mIsBackKeyPressed) {
				mIsBackKeyPressed = true;
				Toast.makeText(getApplicationContext(), getString(R.string.back_button_message), Toast.LENGTH_SHORT).show();
				mTimerHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean(HomeActivity.PREF_EXIT, true).commit();
				
				super.onBackPressed();
			}
			return;
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Any message clears the double-back flag; only the delayed empty message from onBackPressed
	 * is sent to it.
	 */
	private Handler mTimerHandler = new Handler() {
		public void handleMessage(Message msg) {
			mIsBackKeyPressed = false;
		};
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate, where it takes precedence over the stored preference.
		outState.putBoolean(HomeActivity.PREF_EDIT_MODE, mEditMode);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Edit mode is not carried over to the next launch through preferences.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
		putBoolean(HomeActivity.PREF_EDIT_MODE, false).commit();
		
		if(mStatusbarReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(mStatusbarReceiver);
		if(mBluetoothReceiver != null) unregisterReceiver(mBluetoothReceiver);
		// Releases the vibrator and media player handed to mDxl in onCreate.
		if(mDxl != null) mDxl.releaseAdditionalFunction();
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.mode_run:
			// With no connection and no client mode, choosing run mode closes the screen instead
			// of switching.
			if(((ApplicationROBOTIS)getApplicationContext()).mConnection == null
					&& PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
					getInt(HomeActivity.PREF_RUN_MODE, HomeActivity.RUN_MODE_NONE) != HomeActivity.RUN_MODE_CLIENT) {
				finish();
				return;
			}
			mEditMode = false;
			updateMode();
			break;
			
		case R.id.mode_edit:
			mEditMode = true;
			updateMode();
			break;
			
		case R.id.setting:
			Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
			startActivity(intent);
			break;
			
		case R.id.help:

			Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
			startActivity(helpIntent);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Applies mEditMode everywhere: title buttons, the three mode-aware fragments, their list
	 * adapters once created, and the stored preference; the fragment on tab 3 is not included.
	 */
	private void updateMode() {
		setEditMode(mEditMode);
		
		mFragmentButton.setEditMode(mEditMode, true);
		mFragmentGesture.setEditMode(mEditMode, true);
		mFragmentVoice.setEditMode(mEditMode, true);
		
		if(mFragmentButton.mAdapter != null) mFragmentButton.mAdapter.notifyDataSetChanged();
		if(mFragmentGesture.mAdapter != null) mFragmentGesture.mAdapter.notifyDataSetChanged();
		if(mFragmentVoice.mAdapter != null) mFragmentVoice.mAdapter.notifyDataSetChanged();
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().
			putBoolean(HomeActivity.PREF_EDIT_MODE, mEditMode).commit();
	}
	
	/**
	 * Changes the field and the title-bar backgrounds only, giving the "down" image to the active
	 * mode; callers needing the fragments or preferences updated use updateMode.
	 */
	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
		if(mEditMode) {
			mTvModeEdit.setBackgroundResource(R.drawable.ic_mode_down);
			mTvModeRun.setBackgroundResource(R.drawable.ic_mode_up);
		} else {
			mTvModeEdit.setBackgroundResource(R.drawable.ic_mode_up);
			mTvModeRun.setBackgroundResource(R.drawable.ic_mode_down);
		}
	}
	
	/**
	 * Serves the four fragment instances created in onCreate, so the fields that updateMode
	 * changes are the same objects the pager is given.
	 */
	class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			// Positions outside 0 to 3 return null.
			switch (position) {
			case 0:
				fragment = mFragmentButton;
				break;
				
			case 1:
				fragment = mFragmentGesture;
				break;
				
			case 2:
				fragment = mFragmentVoice;
				break;
				
			case 3:
				fragment = mFragmentRemocon;
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
			
			case 0:
				title = getString(R.string.tab_button);
				break;
			case 1:
				title = getString(R.string.tab_gesture);
				break;
			case 2:
				title = getString(R.string.tab_voice);
				break;
			case 3:
				title = getString(R.string.tab_remocon);
				break;
			}
			return title;
		}

		@Override
		public int getCount() {
			return 4;
		}

	}
	
	/**
	 * Parses the file at the stored motion-file path; returns null when no path is stored, the
	 * file cannot be opened or read, the XML is malformed, or no BucketRoot tag appears.
	 */
	public static ArrayList<BucketData> loadBuckets(Context context) {
		ArrayList<BucketData> buckets = null;
		
		try {
			String filePath = PreferenceManager.getDefaultSharedPreferences(context).getString(HomeActivity.PREF_MOTION_FILE_PATH, null);
			if(filePath != null) {
				InputStream is = new FileInputStream(new File(filePath));
				// The stream is closed even when parsing throws.
				try {
					buckets = parseXml(buckets, is);
				} finally {
					is.close();
				}
			}
		} catch (IOException e) {} catch (XmlPullParserException e) { e.printStackTrace(); }
		return buckets;
	}
	
	/**
	 * Parses a caller-supplied stream, which is left open for the caller to close; errors give
	 * null as above.
	 */
	public static ArrayList<BucketData> loadBuckets(InputStream is) {
		ArrayList<BucketData> buckets = null;
		try {
			buckets = parseXml(buckets, is);
		} catch (IOException e) {} catch (XmlPullParserException e) { e.printStackTrace(); }
		return buckets;
	}
	
	/**
	 * Walks the XML events and acts only on start tags, matching names case-insensitively; a
	 * Bucket tag appends a new entry and advances index, and each callFlow adds to the entry most
	 * recently appended. Example: BucketRoot, Bucket name="a", callFlow callIndex="1" flow="x"
	 * gives one bucket "a" mapping "1" to "x".
	 */
	private static ArrayList<BucketData> parseXml (ArrayList<BucketData> buckets, InputStream is) throws XmlPullParserException, IOException {
		
		XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = xppFactory.newPullParser();

		xpp.setInput(is, "UTF-8");

		String name = "";
		int index = -1;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG: {

				name = xpp.getName();
				if(name.equalsIgnoreCase("BucketRoot")) {
					// A non-null list passed in is appended to rather than replaced.
					if(buckets == null) buckets = new ArrayList<BucketData>();
				} else if(name.equalsIgnoreCase("Bucket")) {
					buckets.add(new BucketData(xpp.getAttributeValue(null, "name")));
					index++;
				} else if(name.equalsIgnoreCase("callFlow")) {
					// Keyed by callIndex in a HashMap, so a repeated callIndex within one bucket
					// keeps only the last flow.
					buckets.get(index).callFolw.put(xpp.getAttributeValue(null, "callIndex"), xpp.getAttributeValue(null, "flow"));
				}
			}
				break;
			}
			eventType = xpp.next();
		}
		return buckets;
	}

	/**
	 * One named bucket from the motion file with its callIndex-to-flow map.
	 */
	public static class BucketData {
		String name;
		HashMap<String, String> callFolw;
		
		public BucketData(String name) {
			this.name = name;
			callFolw = new HashMap<String, String>();
		}
	}

	// -------------------------------------
	// ROBOTIS : Connect(DARWIN-mini robot body with android)
	ActuatorData[] mActuators;

	/**
	 * Per-actuator data for the starting pose; torqueEnable starts at 1 and offSet at 0, and x and
	 * y are stored as given.
	 */
	class ActuatorData {
		int id;
		int torqueEnable = 1;
		int offSet = 0;
		int defaultPosition = -1;
		int x, y;

		public ActuatorData(int id, int defaultPosition, int x, int y) {
			this.id = id;
			this.defaultPosition = defaultPosition;
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Sends one sync write setting every actuator's speed, each value split into low and high
	 * byte; for 100 that is low 100 and high 0.
	 */
	private void writeGoalSpeed(int movingSpeed) throws IOException {
		SyncWriteParam[] params = new SyncWriteParam[] {
				new SyncWriteParam(mActuators[0].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[1].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[2].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[3].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[4].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[5].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[6].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[7].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[8].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[9].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[10].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[11].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[12].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[13].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[14].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)),
				new SyncWriteParam(mActuators[15].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed)) };
		
		// Connects lazily, since the application connection may not have existed when mDxl was set
		// up.
		if(mDxl.mConnection == null) {
			mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
		}

		//Address 32 – Goal Speed
		mDxl.syncWrite(32, params);
	}
	
	/**
	 * Moves every actuator to its default position.
	 * @throws IOException 
	 */
	private void writeGoalPosition() throws IOException {
		
		// Each entry writes the actuator's defaultPosition as two bytes at address 30; for 762
		// that is low byte 250 and high byte 2, since 2 × 256 + 250 = 762.
		BulkWriteParam[] params = new BulkWriteParam[] {
				new BulkWriteParam(mActuators[0].id, 30, Dynamixel.getLowByte(mActuators[0].defaultPosition), Dynamixel.getHighByte(mActuators[0].defaultPosition)),
				new BulkWriteParam(mActuators[1].id, 30, Dynamixel.getLowByte(mActuators[1].defaultPosition), Dynamixel.getHighByte(mActuators[1].defaultPosition)),
				new BulkWriteParam(mActuators[2].id, 30, Dynamixel.getLowByte(mActuators[2].defaultPosition), Dynamixel.getHighByte(mActuators[2].defaultPosition)),
				new BulkWriteParam(mActuators[3].id, 30, Dynamixel.getLowByte(mActuators[3].defaultPosition), Dynamixel.getHighByte(mActuators[3].defaultPosition)),
				new BulkWriteParam(mActuators[4].id, 30, Dynamixel.getLowByte(mActuators[4].defaultPosition), Dynamixel.getHighByte(mActuators[4].defaultPosition)),
				new BulkWriteParam(mActuators[5].id, 30, Dynamixel.getLowByte(mActuators[5].defaultPosition), Dynamixel.getHighByte(mActuators[5].defaultPosition)),
				new BulkWriteParam(mActuators[6].id, 30, Dynamixel.getLowByte(mActuators[6].defaultPosition), Dynamixel.getHighByte(mActuators[6].defaultPosition)),
				new BulkWriteParam(mActuators[7].id, 30, Dynamixel.getLowByte(mActuators[7].defaultPosition), Dynamixel.getHighByte(mActuators[7].defaultPosition)),
				new BulkWriteParam(mActuators[8].id, 30, Dynamixel.getLowByte(mActuators[8].defaultPosition), Dynamixel.getHighByte(mActuators[8].defaultPosition)),
				new BulkWriteParam(mActuators[9].id, 30, Dynamixel.getLowByte(mActuators[9].defaultPosition), Dynamixel.getHighByte(mActuators[9].defaultPosition)),
				new BulkWriteParam(mActuators[10].id, 30, Dynamixel.getLowByte(mActuators[10].defaultPosition), Dynamixel.getHighByte(mActuators[10].defaultPosition)),
				new BulkWriteParam(mActuators[11].id, 30, Dynamixel.getLowByte(mActuators[11].defaultPosition), Dynamixel.getHighByte(mActuators[11].defaultPosition)),
				new BulkWriteParam(mActuators[12].id, 30, Dynamixel.getLowByte(mActuators[12].defaultPosition), Dynamixel.getHighByte(mActuators[12].defaultPosition)),
				new BulkWriteParam(mActuators[13].id, 30, Dynamixel.getLowByte(mActuators[13].defaultPosition), Dynamixel.getHighByte(mActuators[13].defaultPosition)),
				new BulkWriteParam(mActuators[14].id, 30, Dynamixel.getLowByte(mActuators[14].defaultPosition), Dynamixel.getHighByte(mActuators[14].defaultPosition)),
				new BulkWriteParam(mActuators[15].id, 30, Dynamixel.getLowByte(mActuators[15].defaultPosition), Dynamixel.getHighByte(mActuators[15].defaultPosition)) };
		
		mDxl.bulkWrite(params);
	}

	/**
	 * Receives motion requests from ServerThread: the message text is parsed as a motion page and
	 * written to id 200, followed by a toast naming the page.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			try {
				if(msg != null && msg.obj != null) {
					
					if(mDxl.mConnection == null) {
						mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
					}
					mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, Integer.parseInt(msg.obj.toString()));

					Toast.makeText(getApplicationContext(), String.format(getString(R.string.run_motion_page), msg.obj.toString()), Toast.LENGTH_SHORT).show();
				}
			} catch (IOException e) {

			} catch (NumberFormatException nfe) {
				// Text that is not a number is shown as a toast instead of being played; write
				// failures are dropped without notice.
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
			// Returning false leaves the message to the Handler's own handleMessage as well.
			return false;
		}
	});

	/**
	 * Registered in onCreate for ACL connect and disconnect events and unregistered in onDestroy.
	 */
	BroadcastReceiver mBluetoothReceiver;
}
