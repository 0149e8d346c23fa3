/*
 * Shows a back-view picture of the robot with one numbered button per actuator, and drives those
 * actuators over the application's shared connection through a Dynamixel object. After the first
 * layout pass, the buttons are placed over the picture, every actuator gets moving speed 100, and
 * then each is sent to its default position. A click reads the actuator's register 37. A Handler
 * then writes a queued list of register values, one every 500 ms, and canClick blocks all touches
 * until that list is used up. A Bluetooth disconnect ends the connection and closes the screen.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.param.BulkWriteParam;
import com.prinotra.sdk.connection.param.SyncWriteParam;

import java.io.IOException;
import java.util.ArrayList;

public class ActuatorTestActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Parent of the actuator buttons; its top edge is the origin for the button positions.
	 */
	RelativeLayout mRootLayout;
	ImageView mImageView;
	Dynamixel mDxl;
	/**
	 * Sixteen entries, built in the layout callback; writeGoalSpeed and writeGoalPosition index 0
	 * to 15 directly, and each button's tag is an index into this array.
	 */
	ActuatorData[] mActuators;
	
	View.OnClickListener mClickListener;
	
	/**
	 * Moving speed written to every actuator before they are sent to their default positions.
	 */
	final int GOAL_SPEED_TO_INIT = 100;

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver mBluetoothReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new CustomTitleBar(this, R.layout.actuator_test).setTitle(R.string.setting_actuator_test);
		mClickListener = this;
		mRootLayout = (RelativeLayout)findViewById(R.id.root);
		TextView comment = (TextView)findViewById(R.id.comment);
		comment.setText(R.string.setting_actuator_test_summary_2);
		mImageView = (ImageView)findViewById(R.id.imgView);
		mImageView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.img_darwin_back)));

		try {
			// The button positions depend on the image's on-screen rectangle, which is only known
			// after layout, so all button setup and the first commands wait for this callback.
			ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = mImageView.getViewTreeObserver();
					// Removed at once so the buttons are added and the start commands sent only
					// once, not on every later layout pass.
					obs.removeGlobalOnLayoutListener(this);
					Rect rect = new Rect();
					// The root's top is subtracted from the y values below because the margins are
					// relative to the root layout, not the screen.
					mRootLayout.getGlobalVisibleRect(rect);
					int rootTop = rect.top;
					mImageView.getGlobalVisibleRect(rect);
					
					// Each entry gives id, default position and a point at fixed fractions of the
					// image size; for an image at left 0 and 900 px wide, id 2 gets x = 0 +
					// (int)(900 * 0.29) = 261.
					mActuators = new ActuatorData[] {
							new ActuatorData(2, 512, rect.left + (int)(rect.width()*0.29f), rect.top-rootTop + (int)(rect.height()*0.26f)),
							new ActuatorData(4, 768, rect.left + (int)(rect.width()*0.18f), rect.top-rootTop + (int)(rect.height()*0.34f)),
							new ActuatorData(6, 512, rect.left + (int)(rect.width()*0.07f), rect.top-rootTop + (int)(rect.height()*0.43f)),
					
							new ActuatorData(1, 512, rect.left + (int)(rect.width()*0.71f), rect.top-rootTop + (int)(rect.height()*0.26f)),
							new ActuatorData(3, 256, rect.left + (int)(rect.width()*0.82f), rect.top-rootTop + (int)(rect.height()*0.34f)),
							new ActuatorData(5, 512, rect.left + (int)(rect.width()*0.93f), rect.top-rootTop + (int)(rect.height()*0.43f)),
					
							new ActuatorData(8, 512, rect.left + (int)(rect.width()*0.40f), rect.top-rootTop + (int)(rect.height()*0.52f)),
							new ActuatorData(10,512, rect.left + (int)(rect.width()*0.25f), rect.top-rootTop + (int)(rect.height()*0.58f)),
							new ActuatorData(12,512, rect.left + (int)(rect.width()*0.40f), rect.top-rootTop + (int)(rect.height()*0.66f)),
							new ActuatorData(14,492, rect.left + (int)(rect.width()*0.24f), rect.top-rootTop + (int)(rect.height()*0.74f)),
							new ActuatorData(16,512, rect.left + (int)(rect.width()*0.37f), rect.top-rootTop + (int)(rect.height()*0.81f)),
					
							new ActuatorData(7, 512, rect.left + (int)(rect.width()*0.60f), rect.top-rootTop + (int)(rect.height()*0.52f)),
							new ActuatorData(9, 512, rect.left + (int)(rect.width()*0.74f), rect.top-rootTop + (int)(rect.height()*0.58f)),
							new ActuatorData(11,512, rect.left + (int)(rect.width()*0.59f), rect.top-rootTop + (int)(rect.height()*0.66f)),
							new ActuatorData(13,532, rect.left + (int)(rect.width()*0.75f), rect.top-rootTop + (int)(rect.height()*0.74f)),
							new ActuatorData(15,512, rect.left + (int)(rect.width()*0.63f), rect.top-rootTop + (int)(rect.height()*0.81f)),
					};
					
					for (int i = 0; i < mActuators.length; i++) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Buttons are square, one ninth of the image width; at 900 px that is 100
						// px, and the margins subtract half of it so the button centres on its
						// point (261 - 50 = 211).
						params.width = rect.width() / 9;
						params.height = params.width;

						params.leftMargin = mActuators[i].x - params.width/2;
						params.topMargin = mActuators[i].y - params.width/2;

						Button btn = new Button(getApplicationContext());
						// The tag holds the array index, which onClick uses to find the actuator;
						// the view id holds the actuator id, which the Handler uses to find the
						// button again.
						btn.setTag(Integer.valueOf(i));
						// setTextSize with one argument takes scaled pixels, so a 100 px button
						// gets text size 14.
						btn.setTextSize(params.width/7);
						btn.setTypeface(null, Typeface.BOLD);
						btn.setTextColor(Color.BLACK);
						btn.setText(Integer.toString(mActuators[i].id));
						btn.setId(mActuators[i].id);
						btn.setLayoutParams(params);
						
						btn.setBackgroundResource(R.drawable.ic_actuator_id);
						
						btn.setOnClickListener(mClickListener);

						mRootLayout.addView(btn);
					}
					
					// mDxl is already assigned when this runs, since layout happens after onCreate
					// returns. The speed is written twice with errorCheck on, then positions are
					// bulk-written with it off; an IOException at any step skips the rest.
					try { //초기화
						mDxl.errorCheck(true);
						for (int i = 0; i < 2; i++)
							writeGoalSpeed(GOAL_SPEED_TO_INIT);
						mDxl.errorCheck(false);
						writeGoalPosition();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
	    	e.printStackTrace();
	    	
	    }

		// Assigned after the layout listener is registered but before that listener can fire.
		mDxl = new Dynamixel();
		mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);

        IntentFilter bluetootnFilter = new IntentFilter();
        bluetootnFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        mBluetoothReceiver = new BroadcastReceiver() {
    		@Override
			public void onReceive(Context context, Intent intent) {
    			String action = intent.getAction();
    			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
        			// Acts only while the application still holds a connection, so a disconnect
        			// after that connection is gone shows nothing and does not finish the screen.
        			if(((ApplicationROBOTIS)getApplicationContext()).mConnection != null){
	    				Toast.makeText(getApplicationContext(), R.string.disconnected, Toast.LENGTH_LONG).show();
	    				((ApplicationROBOTIS)getApplicationContext()).onTerminate();
	    				finish();
        			}
        		}
			}
		};
		
		registerReceiver(mBluetoothReceiver, bluetootnFilter);
	}

	@Override
	protected void onDestroy() {
		// The bitmap was decoded in onCreate and is released here; any failure, such as a missing
		// drawable, is ignored.
		try {
			((BitmapDrawable)mImageView.getDrawable()).getBitmap().recycle(); 
		} catch (Exception e) {
			
		}
		if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver);
        }
		super.onDestroy();
	}

	/**
	 * Cleared by onClick and set again by the Handler when a sequence ends or a write fails.
	 */
	private boolean canClick = true;
	   
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so no view sees any touch while a sequence is
		// running.
		if(!canClick)
			return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		canClick = false;
		// Picks up the application's connection if this Dynamixel has none yet.
		if(mDxl.mConnection == null)
			mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
		
		ArrayList<Integer[]> params = new ArrayList<Integer[]>();
		// -1 means "not read"; it stays -1 when every attempt throws.
		int presentPosition = -1;
		
		// Up to three reads; the loop stops at the first non-negative value.
		for (int i = 0; i < 3; i++) {
			try {
				presentPosition = mDxl.readWord(mActuators[(Integer) v.getTag()].id, 37);
			} catch (IOException e) {
			}
			if (presentPosition >= 0)
				break;
		}
		
		// On success the actuator gets two goal-position writes to register 30; a reading of 400
		// queues 430 and then 400. On failure a toast is shown and only the register 25 writes are
		// queued.
		if (presentPosition >= 0) {
			params.add(new Integer[] {mActuators[(Integer) v.getTag()].id, 30, presentPosition + 30});
			params.add(new Integer[] {mActuators[(Integer) v.getTag()].id, 30, presentPosition});
		} else {
			Toast.makeText(getApplicationContext(),  R.string.error_read_present_position, Toast.LENGTH_LONG).show();
		}
		
		// Four writes to register 25 with values 1, 2, 4 and 0, queued after any position writes.
		params.add(new Integer[] {mActuators[(Integer)v.getTag()].id, 25, 1});
		params.add(new Integer[] {mActuators[(Integer)v.getTag()].id, 25, 2});
		params.add(new Integer[] {mActuators[(Integer)v.getTag()].id, 25, 4});
		params.add(new Integer[] {mActuators[(Integer)v.getTag()].id, 25, 0});
		
		Message msg = new Message();
		// what carries the actuator id, which is also the button's view id.
		msg.what = mActuators[(Integer) v.getTag()].id; 
		msg.obj = params;
		// The first write happens on a later pass of the main looper, not inside the click.
		mHandler.sendMessage(msg);
		
	}
	
	Handler mHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// Each call takes one entry off the list and reposts itself with the same list, so the
			// writes go out one by one.
			ArrayList<Integer[]> params = (ArrayList<Integer[]>) msg.obj;
			try {
				// An empty list ends the sequence: the button is drawn as up and touches are
				// accepted again.
				if (params == null || params.size() < 1) {
					mRootLayout.findViewById(msg.what).setBackgroundResource(R.drawable.img_actuator_id_up);
					canClick = true;
					return true;
				}
				Message newMsg = new Message();
				// All entries in one list share the same actuator id, so this equals msg.what.
				newMsg.what = params.get(0)[0];
				newMsg.obj = params;
				
				mRootLayout.findViewById(msg.what).setBackgroundResource(R.drawable.img_actuator_id_down);
				// Each entry is laid out as {id, register, value}.
				mDxl.writeWord(params.get(0)[0], params.get(0)[1], params.get(0)[2]);
				params.remove(0);
				// The 500 ms delay spaces the consecutive writes; the next call ends the sequence
				// once the list is empty.
				mHandler.sendMessageDelayed(newMsg, 500);
			} catch (IOException e) {
				// A failed write ends the sequence as an empty list does, so touches are taken again.
				mRootLayout.findViewById(msg.what).setBackgroundResource(R.drawable.img_actuator_id_up);
				canClick = true;
			} catch (NumberFormatException e) {
			}
			return true;
		}
	});
	
	/**
	 * One actuator: its id, the centre of its button in root-layout coordinates, and the default
	 * goal position sent at start.
	 */
	class ActuatorData {
		int id;
		int x, y;
		int torqueEnable = 1;
		int offSet = 0;
		int defaultPosition = -1;

		public ActuatorData(int id, int defaultPosition, int x, int y) {
			this.id = id;
			this.defaultPosition = defaultPosition;
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Sends the same speed to all sixteen ids in one sync write, so mActuators must already be
	 * built.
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
				new SyncWriteParam(mActuators[15].id, Dynamixel.getLowByte(movingSpeed), Dynamixel.getHighByte(movingSpeed))
		};
		// Picks up the application's connection if this Dynamixel has none yet.
		if(mDxl.mConnection == null)
			mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
		// 32: moving speed address
		mDxl.syncWrite(32, params);
	}
	
	/**
	 * Sends each actuator its own defaultPosition, split into low and high byte, in one bulkWrite.
	 */
	private void writeGoalPosition() throws IOException { 
		// 30: goal position address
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
			new BulkWriteParam(mActuators[15].id, 30, Dynamixel.getLowByte(mActuators[15].defaultPosition), Dynamixel.getHighByte(mActuators[15].defaultPosition))
		};
		mDxl.bulkWrite(params);
	}
}
