/*
 * Settings screen whose choices are kept in the default SharedPreferences under run_mode,
 * server_ip, gesture_distance and motion_file_path. The radio group chooses among standalone,
 * server and controller modes. Server mode starts a ServerThread whose received lines are shown as
 * toasts through mHandler, while the other modes and onPause stop it. The rows open other screens,
 * a distance dialog, a file picker whose result is saved in onActivityResult, or a confirmed copy
 * of localized assets into the robot folder. onResume loads the saved values back into the views
 * each time the screen returns.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code for the file picker; onActivityResult matches it to know the result carries a
	 * motion file path.
	 */
	final int REQ_EXPLORER_ACTIVITY = 0;

	public static final String SETTING = "Setting";

	LinearLayout mLayoutAccessibility;
	LinearLayout mLayoutGesture;
	LinearLayout mLayoutSound;
	LinearLayout mLayoutMotionFile;
	LinearLayout mLayoutInit;
	LinearLayout mLayoutTest;
	LinearLayout mLayoutOffset;
	LinearLayout mLayoutApp;
	TextView mAdditionalText;
	EditText mIpAddress;
	TextView mMotionFileSummary;
	Button mBtnConnect;
	RadioGroup mServerRadioGroup;

	/**
	 * Holds the running server thread, or null after serverThreadStop; the start paths create a
	 * new one only when this is null or no longer alive, so two threads never try to bind the port
	 * together.
	 */
	ServerThread mServerThread;

	/**
	 * elapsedRealtime in milliseconds of the last click that onClick accepted; clicks within 1000
	 * ms of it are dropped.
	 */
	private long mLastClickTime = 0;

	/**
	 * The seek bar runs from 0 to GESTURE_DISTANCE_MAX, so the saved gesture_distance is always
	 * 0..30, with 20 used when nothing is saved yet.
	 */
	static final int GESTURE_DISTANCE_DEFAULT = 20;
	static final int GESTURE_DISTANCE_MAX = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar titlebar = new CustomTitleBar (this, R.layout.setting);
		titlebar.setTitle(R.string.setting);

		mLayoutAccessibility = (LinearLayout)findViewById(R.id.layoutAccessibility);
		mLayoutGesture = (LinearLayout)findViewById(R.id.layoutGesture);
		mLayoutSound = (LinearLayout)findViewById(R.id.layoutSound);
		mLayoutMotionFile = (LinearLayout)findViewById(R.id.layoutMotionFile);
		mLayoutInit = (LinearLayout)findViewById(R.id.layoutInit);
		mLayoutTest = (LinearLayout)findViewById(R.id.layoutTest);
		mLayoutOffset = (LinearLayout)findViewById(R.id.layoutOffset);
		mLayoutApp = (LinearLayout)findViewById(R.id.layoutApp);

		mLayoutAccessibility.setOnClickListener(this);
		mLayoutGesture.setOnClickListener(this);
		mLayoutSound.setOnClickListener(this);
		mLayoutMotionFile.setOnClickListener(this);
		mLayoutInit.setOnClickListener(this);
		mLayoutTest.setOnClickListener(this);
		mLayoutOffset.setOnClickListener(this);
		mLayoutApp.setOnClickListener(this);

		mAdditionalText = (TextView)findViewById(R.id.additionalText);
		mIpAddress = (EditText)findViewById(R.id.ipAddress);
		mMotionFileSummary = (TextView)findViewById(R.id.motionFileSummary);
		mBtnConnect = (Button)findViewById(R.id.connect);

		mServerRadioGroup = (RadioGroup)findViewById(R.id.serverRadioGroup);

		mIpAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) { // 입력한 IP를 저장한다.
				// Saved on every edit, so the connect button reads the latest text from
				// preferences; the setText in onResume also runs this and writes the same value
				// back.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("server_ip", mIpAddress.getText().toString()).commit();
			}
		});
		mBtnConnect.setOnClickListener(this);

		mServerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) { // 라디오 버튼이 눌렸을 때.
				switch (checkedId) { 
				case R.id.radio1: // 앱 선택. 단독 실행.
					mAdditionalText.setVisibility(View.GONE);
					mIpAddress.setVisibility(View.GONE);
					mBtnConnect.setVisibility(View.GONE);
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("run_mode", HomeActivity.RUN_MODE_NONE).commit();
					serverThreadStop();
					break;
				case R.id.radio2: // 서버 선택. 서버 소켓을 연다.
					mAdditionalText.setVisibility(View.VISIBLE);
					mAdditionalText.setText(String.format(getString(R.string.setting_additional_text_server, getLocalIpAddress())));
					mIpAddress.setVisibility(View.GONE);
					mBtnConnect.setVisibility(View.GONE);
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("run_mode", HomeActivity.RUN_MODE_SERVER).commit();
					serverThreadStart();
					break;
				case R.id.radio3: // 컨트롤러 선택.
					mAdditionalText.setVisibility(View.VISIBLE);
					mAdditionalText.setText(R.string.setting_additional_text_client);
					mIpAddress.setVisibility(View.VISIBLE);
					mBtnConnect.setVisibility(View.VISIBLE);
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("run_mode", HomeActivity.RUN_MODE_CLIENT).commit();
					serverThreadStop();
					break;
				}
			}
		});

		// Shows the installed versionName; it stays "-" if the package lookup fails.
		TextView ver = (TextView)findViewById(R.id.ver);
		String ver_name = "-";
		try {
			ver_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		ver.setText(ver_name);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// RadioGroup.check() calls the listener only when the checked id changes, so when the
		// saved button is already checked nothing fires; each case therefore repeats the text and
		// the start or stop itself.
		switch (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("run_mode", HomeActivity.RUN_MODE_NONE)) {
		case HomeActivity.RUN_MODE_NONE:
			mServerRadioGroup.check(R.id.radio1);
			serverThreadStop();
			break;
		case HomeActivity.RUN_MODE_SERVER:
			mServerRadioGroup.check(R.id.radio2);
			mAdditionalText.setText(String.format(getString(R.string.setting_additional_text_server, getLocalIpAddress())));
			// Same guard as serverThreadStart: a new thread is made only if none is alive.
			if (mServerThread == null || !mServerThread.isAlive()) {
				mServerThread = new ServerThread(getApplicationContext(), mHandler);
				mServerThread.run = true;
				mServerThread.start();
			}
			break;
		case HomeActivity.RUN_MODE_CLIENT:
			mServerRadioGroup.check(R.id.radio3);
			mAdditionalText.setText(R.string.setting_additional_text_client);
			serverThreadStop();
			break;
		}
		// The saved server address, or a default one when none is saved yet.
		String strIp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("server_ip", "192.168.43.1");
		mIpAddress.setText(strIp);

		// 모션 파일 정보.
		String strMotionFilePath = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("motion_file_path", null);
		// The summary is the base text alone when no file is set, or the base text, a blank line
		// and the path; onActivityResult compares against the base text to tell these apart.
		if (strMotionFilePath == null) {
			mMotionFileSummary.setText(R.string.setting_motion_file_summary);
		} else {
			mMotionFileSummary.setText(new StringBuilder(getString(R.string.setting_motion_file_summary)).append("\n\n").append(strMotionFilePath).toString());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here frees the port whenever the screen leaves the foreground; onResume starts
		// the server again if server mode is still saved.
		serverThreadStop();
	}

	private void serverThreadStart() {
		if (mServerThread == null || !mServerThread.isAlive()) {
			mServerThread = new ServerThread(getApplicationContext(), mHandler);
			mServerThread.run = true;
			mServerThread.start();
		}
	}

	/**
	 * Clears the flag, then interrupt() closes the server socket so a blocked accept() throws and
	 * run() ends; the reference is dropped at once without waiting for the thread to finish.
	 */
	private void serverThreadStop() {
		if (mServerThread != null) {
			mServerThread.run = false;
			mServerThread.interrupt();
		}
		mServerThread = null;
	}

	/**
	 * Builds the dialog in code with a description, a seek bar and a live value label. The value
	 * is stored only when the dialog is dismissed, in whatever way, so there is no cancel.
	 * Example: drag to 25 and close, and gesture_distance becomes 25.
	 */
	private void showGestureDistanceSettingDialog() {
		TextView description = new TextView(getApplicationContext());
		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setMax(GESTURE_DISTANCE_MAX);
		seekbar.setPadding(0, 10, 0, 10);
		seekbar.setProgress(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("gesture_distance", GESTURE_DISTANCE_DEFAULT));
		final TextView currentValue = new TextView(getApplicationContext());

		description.setText(getString(R.string.setting_gesture_distance_description));

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentValue.setText(String.format(getString(R.string.label_current_value), progress));
			}
		});
		currentValue.setText(String.format(getString(R.string.label_current_value), seekbar.getProgress()));

		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setPadding(10, 10, 10, 10);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(description);
		layout.addView(seekbar);
		layout.addView(currentValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.setting_gesture_distance));
		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("gesture_distance", seekbar.getProgress()).commit();
			}
		});
		alertDialog.show();
	}

	// 네트워크 주소를 가져온다.
	private String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().startsWith("192.")) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("Testing", ex.toString());
		}
		return null;
	}

	/**
	 * Built on the UI thread, so messages sent from ServerThread are handled here; any message
	 * with a non-null obj is shown as a short toast. Returning false lets the Handler's own
	 * handleMessage run as well.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null && msg.obj != null) {
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		// Example: a click at 5000 ms is accepted; one at 5600 ms is dropped because 600 < 1000;
		// one at 6100 ms is accepted, since the time was not updated at 5600.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) // 중복 클릭 방지
			return;
		mLastClickTime = SystemClock.elapsedRealtime();

		switch (v.getId()) {
		case R.id.layoutAccessibility:
			startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
			break;
		case R.id.layoutGesture:
			showGestureDistanceSettingDialog();
			break;
		case R.id.layoutSound:
			startActivity(new Intent(getApplicationContext(), SettingSoundActivity.class));
			break;
		case R.id.layoutMotionFile:
			startActivityForResult(new Intent(getApplicationContext(), ExplorerActivity.class), REQ_EXPLORER_ACTIVITY);
			break;
		case R.id.layoutInit:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.init_confirm_message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// assets 폴더의 파일을 PATH_ROBOTIS_MINI 폴더에 복사한다.
					InputStream in = null;
					FileOutputStream out = null;

					final AssetManager am = getAssets();
					// Only en, ko, ja and zh have asset folders here; any other language, e.g.
					// "fr", falls back to "en", giving paths like "en/" + ASSETS[i].
					String lang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
					if (!"en".equalsIgnoreCase(lang) && !"ko".equalsIgnoreCase(lang) && !"ja".equalsIgnoreCase(lang) && !"zh".equalsIgnoreCase(lang)) {
						lang = "en";
					}
					// ASSETS and FILE_NAMES are read with the same index, so FILE_NAMES must have
					// at least as many entries as ASSETS.
					for (int i = 0; i < RobotisMiniConst.ASSETS.length; i++) {
						try {
							in = am.open(new StringBuilder(lang).append("/").append(RobotisMiniConst.ASSETS[i]).toString());
							// default.mtnx is written under its target name as is; every other
							// asset gets ".dat" appended to its target name.
							if ("default.mtnx".equalsIgnoreCase(RobotisMiniConst.ASSETS[i])) {
								out = new FileOutputStream(new File(RobotisMiniConst.PATH_ROBOTIS_MINI, RobotisMiniConst.FILE_NAMES[i]));
							} else {
								out = new FileOutputStream(new File(RobotisMiniConst.PATH_ROBOTIS_MINI, new StringBuilder(RobotisMiniConst.FILE_NAMES[i]).append(".dat").toString()));
							}
							int read = 0;
							byte[] buff = new byte[1024];
							// Copies in 1024-byte chunks until read() returns -1 at end of stream.
							while ((read = in.read(buff)) > 0) {
								out.write(buff, 0, read);
							}
						} catch (Resources.NotFoundException e) {
						} catch (FileNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.setting_init_error, Toast.LENGTH_LONG).show();
							return;
						} catch (IOException e) {
							Toast.makeText(getApplicationContext(), R.string.setting_init_error, Toast.LENGTH_LONG).show();
							return;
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
					Toast.makeText(getApplicationContext(), R.string.setting_init_ok, Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			builder.show();
			break;
		case R.id.layoutTest:
			// Actuator test and offset screens cannot be opened in controller mode.
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("run_mode", HomeActivity.RUN_MODE_NONE) == HomeActivity.RUN_MODE_CLIENT) {
				Toast.makeText(getApplicationContext(), R.string.cant_launch_in_client_mode, Toast.LENGTH_SHORT).show();
				break;
			}

			// These screens also need the connection kept on the application object; without it
			// the user is told to connect first.
			if (((ApplicationROBOTIS)getApplicationContext()).mConnection == null) {
				Toast.makeText(getApplicationContext(), R.string.connection_first, Toast.LENGTH_SHORT).show();	
			} else {
				startActivity(new Intent(getApplicationContext(), ActuatorTestActivity.class));
			}
			break;
		case R.id.layoutOffset:
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("run_mode", HomeActivity.RUN_MODE_NONE) == HomeActivity.RUN_MODE_CLIENT) {
				Toast.makeText(getApplicationContext(), R.string.cant_launch_in_client_mode, Toast.LENGTH_SHORT).show();
				break;
			}
			if (((ApplicationROBOTIS)getApplicationContext()).mConnection == null) {
				Toast.makeText(getApplicationContext(), R.string.connection_first, Toast.LENGTH_SHORT).show();	
			} else {
				startActivity(new Intent(getApplicationContext(), MotionOffsetActivity.class));
			}
			break;
		case R.id.layoutApp:
			startActivity(new Intent(getApplicationContext(), OtherApplicationsActivity.class));
			break;
		case R.id.connect:
			try {
				// Sends a test string to the saved server address; an IOException is only logged,
				// so the user sees no error here.
				ClientThread.run(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("server_ip", "192.168.43.1"),
					getString(R.string.setting_server_connection_test));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-empty path from the picker is stored and shown at once; an empty or missing path
		// leaves the old setting as it was.
		if (resultCode == RESULT_OK) {
			String strPath;
			switch (requestCode) {
			case REQ_EXPLORER_ACTIVITY:
				strPath = data.getStringExtra(ExplorerActivity.RET_STRING_FILE_PATH);
				if (strPath != null && strPath.length() > 0) {
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("motion_file_path", strPath).commit();
					mMotionFileSummary.setText(new StringBuilder(getString(R.string.setting_motion_file_summary)).append("\n\n").append(strPath).toString());
				}
				break;
			}
		} else {
			switch (requestCode) {
			case REQ_EXPLORER_ACTIVITY:
				// After a cancelled pick, the summary differs from the base text only if a file is
				// already set; the user is then asked whether to clear it.
				if (!getString(R.string.setting_motion_file_summary).equalsIgnoreCase(mMotionFileSummary.getText().toString())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.cancel_setting_motion_file);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Putting null removes the key, so onResume later reads null and shows
							// the base summary.
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("motion_file_path", null).commit();
							mMotionFileSummary.setText(R.string.setting_motion_file_summary);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				}
				break;
			}
		}
	}
}
