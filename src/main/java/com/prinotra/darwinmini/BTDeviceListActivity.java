/*
 * Lists the phone's bonded Bluetooth devices, lets the user search for unbonded ones, and connects
 * to the chosen device on a background task. Picking a row saves its address under
 * "extra_device_address" in the default shared preferences. ConnectToDevice then closes any
 * connection held by the application object and builds a new BTConnection. On success it opens
 * HomeActivity, MotionOffsetActivity or ActuatorTestActivity, chosen by the "launch_activity"
 * extra and by whether the notice dialog's go button was pressed first. A receiver registered in
 * onCreate and unregistered in onDestroy adds devices found during discovery.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;

import java.io.IOException;
import java.util.Set;

public class BTDeviceListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final int REQ_CODE = 1;

	private ListView mDevicesItemListView;
	private BluetoothAdapter mBtAdapter;
	private DevicesArrayAdapter mDevicesArrayAdapter;
	private LayoutInflater mInflater;
	/**
	 * Address of the chosen device. It comes from the saved preference when the paired list is
	 * built, or from a clicked row; getView paints rows that contain it yellow, and
	 * ConnectToDevice connects to it.
	 */
	private String mConnectedDeviceAddress;
	/**
	 * True for two seconds after a first back press; mTimerHandler clears it.
	 */
	private boolean mIsBackKeyPressed = false;
	/**
	 * Class name passed as "launch_activity". When it is set, the notice dialog is skipped, one
	 * back press leaves, the "exit" preference can finish this screen, and it steers where a
	 * successful connection leads.
	 */
	private String mLanchActivity = null;
	CustomTitleBar mTitleBar;
	TextView mTvModeRun, mTvModeEdit, mTvSetting, mTvHelp;
	/**
	 * Set when go is pressed with no connection open, so the next successful connection opens
	 * ActuatorTestActivity and keeps this screen underneath.
	 */
	boolean mIsGoClicked=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleBar = new CustomTitleBar(this, R.layout.list_view_device);
		mTitleBar.setTitle(R.string.select_device);
		mTitleBar.getTitle().setVisibility(View.GONE);
		mTvSetting = mTitleBar.getTextView(R.id.setting);
		mTvSetting.setVisibility(View.VISIBLE);
		mTvSetting.setOnClickListener(this);
		
		mTvHelp = mTitleBar.getTextView(R.id.help);
		mTvHelp.setVisibility(View.VISIBLE);
		mTvHelp.setOnClickListener(this);
		
		mTvModeRun = mTitleBar.getTextView(R.id.mode_run);
		mTvModeRun.setBackgroundResource(R.drawable.ic_mode_down);
		mTvModeRun.setVisibility(View.VISIBLE);
		mTvModeRun.setOnClickListener(this);
		
		mTvModeEdit = mTitleBar.getTextView(R.id.mode_edit);
		mTvModeEdit.setVisibility(View.VISIBLE);
		mTvModeEdit.setOnClickListener(this);
		
		ImageView imageView = (ImageView)findViewById(R.id.imageView);
		// API 16 and later take a float alpha, older versions an int from 0 to 255; 200/255 is
		// about 0.78, close to 0.8.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			imageView.setAlpha(0.8f);
		else 
			imageView.setAlpha(200);
    
    
		
		
		
		mInflater = LayoutInflater.from(getApplicationContext());
		mDevicesArrayAdapter = new DevicesArrayAdapter(getApplicationContext(), R.layout.list_view_device);
		mDevicesItemListView = (ListView) findViewById(R.id.paired_devices);
		mDevicesItemListView.setAdapter(mDevicesArrayAdapter);
		mDevicesItemListView.setOnItemClickListener(this);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Only ACTION_FOUND is registered here, and the receiver below checks for it.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);
		
		// Resets "exit" on each create so an old value cannot make onResume finish this screen.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
		.putBoolean("exit", false).commit();
	
		mLanchActivity = getIntent().getStringExtra("launch_activity");
		// Asks the user to turn Bluetooth on, but setup carries on either way.
		if (!BTConnection.isEnableBluetooth())
			startActivity(new Intent (BluetoothAdapter.ACTION_REQUEST_ENABLE));
		
		// When opened for a specific target screen, the notice dialog is skipped.
		if (mLanchActivity != null)
			return;
		
		mPref = PreferenceManager.
				getDefaultSharedPreferences(getApplicationContext());
		// Defaults to true, so the notice shows until the user opts out with the checkbox.
		if (!mPref.getBoolean("pref_display_go_to_actuator_test", true))
				return;
			
		final View view = getLayoutInflater().inflate(R.layout.popup_notice, null);
		
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.getWindow().setContentView(view);	
		view.setBackgroundColor(Color.BLACK);
		view.getBackground().setAlpha(220);
		dialog.show();
		
		final TextView title = (TextView)view.findViewById(R.id.context);
		title.setText(R.string.notice_motion_offset);		
		
		
		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.displayAgain);
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Stored inverted: a ticked box saves false, which makes the check above skip the
				// dialog on later creates; unticking saves true again.
				mPref.edit().putBoolean("pref_display_go_to_actuator_test", !isChecked).commit();
			}
		});

		final Button close = (Button)view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {						
				dialog.dismiss();			
			}
		});			
		
		LinearLayout goLayout = (LinearLayout)view.findViewById(R.id.goLayout);
		goLayout.setVisibility(View.VISIBLE);
		
		
		final Button go = (Button)view.findViewById(R.id.go);
		go.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();				
				// Go does nothing in client run mode apart from showing a message.
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getInt("run_mode", HomeActivity.RUN_MODE_NONE) == HomeActivity.RUN_MODE_CLIENT) {
					Toast.makeText(getApplicationContext(), R.string.cant_launch_in_client_mode, Toast.LENGTH_SHORT).show();
					return;
				}	
				
				ApplicationROBOTIS app = (ApplicationROBOTIS)getApplicationContext();
				// No connection yet: the user must pick a device first, and the flag sends that
				// connection to the actuator test.
				if (app.mConnection == null) {					
					Toast.makeText(getApplicationContext(), R.string.select_device_to_connect, Toast.LENGTH_SHORT).show();
					mIsGoClicked = true;					
				}
				else {					
					Intent intent = new Intent(getApplicationContext(), ActuatorTestActivity.class);
					startActivity(intent);
				}				
			}
		});
	}
	
	/**
	 * Assigned in onCreate only when there is no launch target; the checkbox listener writes
	 * through it.
	 */
	SharedPreferences mPref;
	
	@Override
	protected void onResume() {
		super.onResume();
		// In client run mode this screen is not used: it hands over to HomeActivity and finishes.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getInt("run_mode", HomeActivity.RUN_MODE_NONE) == HomeActivity.RUN_MODE_CLIENT) {
			Intent intent= new Intent(getApplicationContext(), HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		else if (mLanchActivity != null &&
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
		getBoolean("exit", false) == true) {			
				finish();				
		}
		else {		
			// Otherwise the paired list is rebuilt each time the screen returns.
			initParedDeviceList();
			((ApplicationROBOTIS) getApplicationContext()).onTerminate();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Discovery is cancelled before any action because an ongoing scan slows Bluetooth
		// connections.
		mBtAdapter.cancelDiscovery();
		String info = ((TextView) v).getText().toString();

		// Placeholders, commands and devices all share one list of strings, so a row's meaning is
		// found by comparing its text.
		if (!info.equals(getResources().getText(R.string.none_paired_device).toString())) {
			if (info.equals(getResources().getText(R.string.refresh_device).toString())) {
				if (BTConnection.isEnableBluetooth() == false)
					startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
				else
					doDiscovery();
			} else if (info.equals(getResources().getText(R.string.display_paired_devices).toString())) {
				initParedDeviceList();
			} else {
				// Device rows are "name\naddress", and a Bluetooth address such as
				// "00:11:22:33:44:55" is 17 characters, so "Robot\n00:11:22:33:44:55" yields
				// "00:11:22:33:44:55".
				String address = info.substring(info.length() - 17);
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit().putString("extra_device_address", address).commit();
				mConnectedDeviceAddress = address;				
				// Without the "display paired devices" row the paired view is showing, so it is
				// rebuilt to move the chosen device to the top; in the discovery view a redraw is
				// enough to recolor it.
				if (mDevicesArrayAdapter.getPosition(getString(R.string.display_paired_devices)) < 0)
					initParedDeviceList();
				else
					mDevicesArrayAdapter.notifyDataSetChanged();					

				// doInBackground ignores these arguments and reads mConnectedDeviceAddress.
				new ConnectToDevice().execute("", null, null);
			}
		}
	}	
	

	/*** consists connectToDevice class ***/
	private class ConnectToDevice extends AsyncTask<String, Void, Void> {
		private BTConnectionDialog dialog;
		private boolean connected;      
		@Override
			protected void onPostExecute(Void result) {
				// If the progress dialog is no longer showing, the result is dropped and no screen
				// is opened.
				if (!dialog.isShowing())
					return;
				if (connected == false) {
					
					
					dialog.stopSpin();
					dialog.dismiss();						
					
					Toast.makeText(getApplicationContext(), getString(R.string.connection_failure), Toast.LENGTH_SHORT).show();					
				} else {					
					
					
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_SHORT).show();
					// Unless go was pressed or the target is the actuator test, the user goes to
					// the motion offset screen when it is the target, otherwise to HomeActivity.
					if (!mIsGoClicked && (mLanchActivity==null || !mLanchActivity.equalsIgnoreCase(ActuatorTestActivity.class.getName()))) {
						if (mLanchActivity != null && mLanchActivity.equalsIgnoreCase(MotionOffsetActivity.class.getName())) {							
							// Cleared so later connections from this screen go to HomeActivity.
							mLanchActivity = null;				
							Intent intent = new Intent(BTDeviceListActivity.this, MotionOffsetActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);						
							startActivity(intent);
							finish();
						}
						else {							
							Intent intent = new Intent(BTDeviceListActivity.this,HomeActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);						
							// This path does not finish, so this screen stays in the back stack.
							startActivity(intent);
						}
					}
					else {

						
						// Actuator test path: taken when go was pressed or when the launch target
						// is ActuatorTestActivity.
						mLanchActivity = null;
						Intent intent = new Intent(BTDeviceListActivity.this, ActuatorTestActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);						
						startActivity(intent);
						// Finishes only when not reached through go, and the flag is reset so
						// later connections follow the normal route.
						if (!mIsGoClicked)
							finish();
						mIsGoClicked = false;
																	
					}
				}
			}

		@Override
			protected void onPreExecute() {
				// Reset for each run, so a failure leaves it false.
				connected = false;
				dialog = new BTConnectionDialog(BTDeviceListActivity.this);
				dialog.setMessage(BTDeviceListActivity.this.getString(R.string.connecting));

				dialog.setCanceledOnTouchOutside(false);     
				// A failure to show the dialog is only logged; the connection attempt still runs.
				try{            
					dialog.show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		@Override
		protected Void doInBackground(String... params) {
			ApplicationROBOTIS application = (ApplicationROBOTIS)getApplicationContext();
			// The old connection is closed first so only one is held; a failed close is logged and
			// the reference is dropped anyway.
			if (application.mConnection != null) {				
				try {
					application.mConnection.close();
				} catch (IOException e) {
					e.printStackTrace();				
				}
			}
			application.mConnection = null;
			try {	
				// Success means the constructor returned without throwing; any exception leaves
				// connected false and mConnection null.
				application.mConnection = new BTConnection(mConnectedDeviceAddress);
				if(application.mConnection != null) {
					connected = true;
				}	
			}catch(Exception e) {
				
			}
			return null;
		}

	}


	class DevicesArrayAdapter extends ArrayAdapter<String> {
		public DevicesArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows and keeps the label lookup in a tag, so findViewById runs only
			// when a row view is first created.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_device_name, parent, false);				
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.label);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// Substring match against the full "name\naddress" text.
			if (mConnectedDeviceAddress != null && mDevicesArrayAdapter.getItem(position).indexOf(mConnectedDeviceAddress) >= 0)
				holder.label.setTextColor(Color.YELLOW);
			else
				holder.label.setTextColor(Color.LTGRAY);
			holder.label.setText(mDevicesArrayAdapter.getItem(position));
			return convertView;
		}
	}

	protected class ViewHolder {
		public TextView label;
	}

	/**
	 * Builds the paired view. The bonded device whose address matches the saved preference goes to
	 * position 0 and the others follow in the set's order. If no devices are bonded, a placeholder
	 * row is added. Either way the list ends with the refresh row. It returns early if called
	 * before the adapter exists.
	 */
	public void initParedDeviceList() {
		if (mDevicesArrayAdapter == null)
			return;
		mDevicesArrayAdapter.clear();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		mConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
		.getString("extra_device_address", null);
		TextView titleDevices = (TextView) findViewById(R.id.title_paired_devices);
		titleDevices.setVisibility(View.VISIBLE);
		titleDevices.setText(R.string.paired_devices);

		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if (device.getAddress().equals(mConnectedDeviceAddress))
					mDevicesArrayAdapter.insert(new StringBuilder(String.valueOf(device.getName())).append("\n").append(device.getAddress()).toString(), 0);
				else
					mDevicesArrayAdapter.add(new StringBuilder(String.valueOf(device.getName())).append("\n").append(device.getAddress()).toString());
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired_device).toString();
			mDevicesArrayAdapter.add(noDevices);
		}
		mDevicesArrayAdapter.add(getString(R.string.refresh_device));
		mDevicesArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the list with the two command rows; the receiver adds devices found during the scan
	 * above them.
	 */
	private void doDiscovery() {
		((TextView) findViewById(R.id.title_paired_devices)).setText(R.string.new_devices);
		mDevicesArrayAdapter.clear();

		// A scan already running is cancelled so the new one starts fresh.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
		mDevicesArrayAdapter.add(getString(R.string.refresh_device));
		mDevicesArrayAdapter.add(getString(R.string.display_paired_devices));
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because they belong to the paired view.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// The command rows are removed and added again so they stay last, e.g.
					// [refresh, display] plus found X becomes [X, refresh, display].
					mDevicesArrayAdapter.remove(getString(R.string.display_paired_devices));
					mDevicesArrayAdapter.remove(getString(R.string.refresh_device));
					mDevicesArrayAdapter.add(new StringBuilder(String.valueOf(device.getName())).append("\n").append(device.getAddress()).toString());
					mDevicesArrayAdapter.add(getString(R.string.refresh_device));
					mDevicesArrayAdapter.add(getString(R.string.display_paired_devices));
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// Shows a "none found" row only when the list is completely empty.
				if (mDevicesArrayAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.none_founded_device).toString();
					mDevicesArrayAdapter.add(noDevices);
				}
			}
		}
	};

	/**
	 * Receives the delayed message sent by onBackPressed and closes the two-second window.
	 */
	private Handler mTimerHandler = new Handler () {
		public void handleMessage (Message msg) {mIsBackKeyPressed = false;}
	};
	
	/**
	 * At top level the user must press back twice within two seconds to leave; with a launch
	 * target one press is enough.
	 */
	public void onBackPressed () {
		if (mLanchActivity == null) {
			if (!mIsBackKeyPressed) {
				mIsBackKeyPressed = true;    			
				Toast.makeText(getApplicationContext(), getString(R.string.back_button_message), Toast.LENGTH_SHORT).show();
				mTimerHandler.sendEmptyMessageDelayed(0, 2000);
			} else 
				super.onBackPressed();    		
		} else
			super.onBackPressed();		
	}
	@Override
	public void onDestroy() {
		try {
			// Failures while unregistering are only logged, so super.onDestroy always runs.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		// Run and edit mode are saved as "edit_mode"; run mode stays on this screen, edit mode
		// also opens HomeActivity.
		switch (v.getId()) {
		case R.id.mode_run:
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean
			("edit_mode", false).commit();
			break;
		case R.id.mode_edit:
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean
			("edit_mode", true).commit();
			Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
			startActivity(intent);
			break;
		case R.id.setting:
			intent = new Intent(getApplicationContext(), SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.help:
			intent = new Intent(getApplicationContext(), HelpActivity.class);
			startActivity(intent);
			break;
		}

	}
}
