/*
 * Shows a tabbed picker for classic Bluetooth and, on KitKat or later, Bluetooth LE devices, and
 * connects to the chosen device or devices. A classic connect builds a BTConnection for one
 * address inside a background task. An LE connect binds the UART service held by the application
 * object and registers a broadcast receiver. The service's connected callback dials the first
 * address, and each GATT-connected broadcast dials the next one, while the background task waits
 * up to 5000 ms. The flags and maps shared between the handler runnables and the background task
 * decide whether the dialog ends in a failure toast or in RESULT_OK carrying the first address.
 */
package com.prinotra.ui.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.prinotra.darwinmini.R;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.UartService;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("NewApi")
public class DeviceListActivity_Tab extends FragmentActivity {

	/**
	 * Preference key that onResume reads to pick the tab; a stored value equal to TYPE_BT_BLE,
	 * ignoring case, selects page 1, and anything else or no value selects page 0.
	 */
	public static final String PREF_BLUETOOTH_TYPE = "bluetooth_type";
	/**
	 * Used both as the extra carrying the first address in the result intent and as the preference
	 * key read when the UART service connects.
	 */
	public static final String PREF_EXTRA_DEVICE_ADDRESS = "extra_device_address";

	private static final String TYPE_BT_20 = "type_bt_20";
	private static final String TYPE_BT_BLE = "type_bt_ble";

	SharedPreferences mPref;

	Activity mActivity;
	FragmentBLE mFragmentBLE;
	FragmentBT mFragmentBT;

	FragmentAdapter mAdapter;
	ViewPager mViewPager;
	TabPageIndicator mIndicator;

	boolean mIsGoClicked = false;
	/**
	 * Addresses of the current attempt; the classic path stores a single element, and the LE path
	 * dials the entries in array order.
	 */
	String[] mAddress = null;
	private String mTypeBT = null;
	/**
	 * Set by the background task on the classic path, or by the handler runnables on the LE path;
	 * it ends the wait in sleep early and decides what onPostExecute shows.
	 */
	private boolean mConnected = false;
	/**
	 * While paused, a disconnect of one device leaves at least one other connected triggers a
	 * reconnect to that device.
	 */
	boolean mPaused = false;

	/**
	 * Created in connect(String[]) before the receiver is registered; every GATT connect and
	 * disconnect event is posted to it.
	 */
	private Handler mHandler = null;
	/**
	 * Maps each address to whether its latest event was a connect; it is recreated for every
	 * attempt.
	 */
	private HashMap<String, Boolean> mConnectionMap;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		mPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		setContentView(R.layout.list_view_fragment);

		mFragmentBT = new FragmentBT();
		// The LE fragment exists only where getCount reports two pages, so page 1 is never
		// requested without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			mFragmentBLE = new FragmentBLE();

		mAdapter = new FragmentAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);

		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				if (arg0 == 0) {
					int itemID = mViewPager.getCurrentItem();

				}
			}
		});

		// Only opens the system enable prompt; the user's answer is not awaited.
		if (!BTConnection.isEnableBluetooth()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		((ApplicationROBOTIS) getApplication()).onTerminate();
		if (TYPE_BT_BLE
				.equalsIgnoreCase(PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString(PREF_BLUETOOTH_TYPE, TYPE_BT_20))) {
			mViewPager.setCurrentItem(1);
		} else {
			mViewPager.setCurrentItem(0);
		}
		// Unbinds and unregisters anything left from an earlier LE attempt.
		cleanBLEService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ApplicationROBOTIS) getApplication()).unbindService();
		((ApplicationROBOTIS) getApplication()).onTerminate();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mUARTStatusChangeReceiver);
	}

	/**************************************************************************************************/
	/** Connection **/
	/**************************************************************************************************/
	public void connect(String address) {
		mTypeBT = TYPE_BT_20;
		mAddress = new String[] { address };
		// The parameters passed to execute are not read by doInBackground.
		new AsysncTaskConnect().execute(new String[] { "", null, null });
	}

	public void connect(String[] address) {
		mTypeBT = TYPE_BT_BLE;
		mAddress = address;
		// Points at the next address to dial; it is reset so the chain starts again at element 0.
		mAddressIndex = 0;
		mHandler = new Handler();
		// Binding is asynchronous, so dialing begins in onServiceConnected rather than here.
		initBLEService();
		new AsysncTaskConnect().execute(new String[] { "", null, null });
	}

	private class AsysncTaskConnect extends AsyncTask<String, Void, Void> {

		private BTConnectionDialog dialog;

		AsysncTaskConnect() {

		}

		@Override
		protected void onPreExecute() {
			// The dialog is created and shown only when there are addresses to connect to.
			if (mAddress != null) {
				mConnected = false;
				this.dialog = new BTConnectionDialog(DeviceListActivity_Tab.this);
				this.dialog.setMessage(getString(R.string.connecting));
				this.dialog.setCanceledOnTouchOutside(false);
				try {
					this.dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onPostExecute(final Void success) {
			// Results are handled only while the dialog is still showing.
			if (this.dialog.isShowing()) {
				if (!mConnected) {
					this.dialog.stopSpin();
					this.dialog.dismiss();
					Toast.makeText(getApplicationContext(),
							getString(R.string.connection_failure),
							Toast.LENGTH_SHORT).show();
				} else {
					this.dialog.dismiss();
					Intent resultIntent = new Intent();
					// Only the first address is returned, even when an LE list was connected.
					resultIntent.putExtra(PREF_EXTRA_DEVICE_ADDRESS,
							mAddress[0]);

					setResult(Activity.RESULT_OK, resultIntent);
				}
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// Any earlier connection is terminated before a new one is built.
			if (((ApplicationROBOTIS) getApplication()).mConnection != null) {
				try {
					((ApplicationROBOTIS) getApplication()).onTerminate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			((ApplicationROBOTIS) getApplication()).mConnection = null;
			// For classic Bluetooth, success means the BTConnection constructor returned; an
			// exception leaves mConnected false.
			if (TYPE_BT_20.equals(mTypeBT)) {
				try {
					mConnectionMap = new HashMap<String, Boolean>();
					((ApplicationROBOTIS) getApplication()).mConnection = new BTConnection(
							mAddress[0]);
					if (((ApplicationROBOTIS) getApplication()).mConnection != null) {
						mConnected = true;
						mConnectionMap.put(mAddress[0], true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (TYPE_BT_BLE.equals(mTypeBT)) {
				((ApplicationROBOTIS) getApplication()).mConnection = new BTConnection();
				// On the LE path the real links are made by the UART service, so this only waits
				// for the handler runnables to set mConnected.
				sleep(5000);
			}
			return null;
		}
	}

	private void sleep(int delay) {
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < delay && !mConnected);
	}

	/**
	 * Counts the entries whose value is true. For example, {A: true, B: false} gives 1, and a null
	 * map gives 0.
	 */
	private int getConnectionCount() {
		int count = 0;
		if (mConnectionMap != null) {
			for (Iterator<String> iter = mConnectionMap.keySet().iterator(); iter
					.hasNext();) {
				String deviceAddress = iter.next();
				if (mConnectionMap.get(deviceAddress)) {
					count++;
				}
			}
		}
		return count;
	}

	int mAddressIndex = 0;
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			((ApplicationROBOTIS) getApplication()).mUartService = ((UartService.LocalBinder) rawBinder)
					.getService();
			// If the service fails to initialize, the activity finishes and no address is dialed.
			if (!((ApplicationROBOTIS) getApplication()).mUartService
					.initialize())
				finish();
			else {
				((ApplicationROBOTIS) getApplication()).mUartService
						.setAddress(PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getString(
										PREF_EXTRA_DEVICE_ADDRESS, null));
				((ApplicationROBOTIS) getApplication()).initService();
				((ApplicationROBOTIS) getApplication()).mUartService
						.connect(mAddress[mAddressIndex++]);
				mConnectionMap = new HashMap<String, Boolean>();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {

			((ApplicationROBOTIS) getApplication()).mUartService = null;
		}
	};

	private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The address of the device this event refers to.
			final String address = intent
					.getStringExtra("com.prinotra.ble.EXTRA_ADDRESS");

			if (action.equals("com.prinotra.ble.ACTION_GATT_CONNECTED")) {
				mHandler.post(new Runnable() {
					public void run() {
						Log.d("ROBOTIS", "ACTION_GATT_CONNECTED");
						mConnectionMap.put(address, true);
						// Dials the next address while any remain. With three addresses, the
						// events for A and B dial B and C, and the event for C finds the index
						// equal to 3. The map then holds three keys, so mConnected becomes true.
						if (mAddressIndex < mAddress.length) {
							((ApplicationROBOTIS) getApplication()).mUartService
									.connect(mAddress[mAddressIndex++]);
						} else if (mConnectionMap.size() == mAddress.length) {
							if (getConnectionCount() > 0) {
								mConnected = true;
							}
						}
					}
				});
			}

			if (action.equals("com.prinotra.ble.ACTION_GATT_DISCONNECTED")) {
				mHandler.post(new Runnable() {
					public void run() {
						Log.d("ROBOTIS",
								"ACTION_GATT_DISCONNECTED");
						// Marks this device as down and closes its link.
						mConnectionMap.put(address, false);
						((ApplicationROBOTIS) getApplication()).mUartService
								.close(address);

						// The overall result is recomputed only once every address has an entry in
						// the map.
						if (mConnectionMap.size() == mAddress.length) {
							if (getConnectionCount() > 0) {
								mConnected = true;
							} else {
								mConnected = false;
							}

						}

						// With no device left connected, the whole service is closed. If some
						// remain connected and the activity is paused, the dropped address is
						// dialed again.
						if (!mConnected) {
							((ApplicationROBOTIS) getApplication()).mUartService
									.close();
						} else if (mPaused) {
							Log.d("ROBOTIS",
									"Attempt to reconnect................");
							((ApplicationROBOTIS) getApplication()).mUartService
									.connect(address);

						}

					}
				});
			}

			// After service discovery, TX notifications are enabled for that device.
			if (action
					.equals("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED")) {
				((ApplicationROBOTIS) getApplication()).mUartService
						.enableTXNotification(address);
			}

			if (action.equals("com.prinotra.ble.ACTION_DATA_AVAILABLE")) {
			}

			if (action
					.equals("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART")) {
			}
		}
	};

	private void initBLEService() {
		// Cleaning up first keeps repeated LE connects from binding or registering twice.
		cleanBLEService();
		((ApplicationROBOTIS) getApplication()).mServiceConnection = mServiceConnection;
		((ApplicationROBOTIS) getApplication()).bindService();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mUARTStatusChangeReceiver,
						makeGattUpdateIntentFilter());
	}

	private void cleanBLEService() {
		if (((ApplicationROBOTIS) getApplication()).mUartService != null) {
			((ApplicationROBOTIS) getApplication()).mUartService.disconnect();
			((ApplicationROBOTIS) getApplication()).mUartService.close();
		}
		((ApplicationROBOTIS) getApplication()).unbindService();
		// Kept in a try block so that a failure here is only logged and cleanup carries on.
		try {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(mUARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a filter for the five actions that the receiver compares against.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.prinotra.ble.ACTION_GATT_CONNECTED");
		intentFilter
				.addAction("com.prinotra.ble.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter
				.addAction("com.prinotra.ble.ACTION_DATA_AVAILABLE");
		intentFilter
				.addAction("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	/**
	 * Page 0 holds the classic fragment and page 1 holds the LE fragment; any other position
	 * yields null.
	 */
	class FragmentAdapter extends FragmentPagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = mFragmentBT;
				break;
			case 1:
				fragment = mFragmentBLE;
				break;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
			case 0:
				title = "Bluetooth 2.0";
				break;
			case 1:
				title = "Bluetooth LE";
				break;
			}

			return title;
		}

		@Override
		public int getCount() {
			// The page count follows the same version check that decides whether mFragmentBLE is
			// created.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				return 2;
			}
			return 1;
		}
	}
}
