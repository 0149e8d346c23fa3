/*
 * Runs a remote-control pad whose 13 buttons each map to a row of a list loaded from a stored data
 * set. In run mode, holding a button plays that row's motion page on the robot; in edit mode,
 * tapping a button lets the user change its row. onResume loads the rows into mItemList and calls
 * notifyDataSetChanged, which points the six right-hand buttons at a block of rows chosen by two
 * toggles. Touch and click events queue messages on mButtonHandler, which writes the motion page
 * and requeues itself while mButtonPressed stays true. In edit mode the rows are renumbered and
 * saved in onDestroy.
 */
package com.prinotra.darwinmini;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class GameModeActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	final String EMPTY = "";
	
	boolean mEditMode = false;
	
	
	/**
	 * Indices 0 to 6 are the left pad and keep tags 0 to 6, so they always address rows 0 to 6;
	 * indices 7 to 12 are the right buttons, which notifyDataSetChanged retags.
	 */
	int[] mRIdBtnList = new int[] { 
			R.id.btnSoccerStandUp, R.id.btnTurnLeft, R.id.btnForward, R.id.btnTurnRight,
									R.id.btnLeft, R.id.btnRight,R.id.btnBackward,
									R.id.btnSoccer01, R.id.btnSoccer02, R.id.btnSoccer03, R.id.btnSoccer04, R.id.btnSoccer05, R.id.btnSoccer06};

	final int RIGHT_BUTTON_START_INDEX = 7;									
	final int RIGHT_BUTTON_COUNT = 6; 	
	
	Button[] mBtnList;
	
	ToggleButton mToggleMode;
	ToggleButton mToggleSoccerAction;
	
	
	Button mBtnClose;

	CustomDynamixel mDxl;
	DataUtil mDataUtil;

	AlertDialog mDialog;
	
	private ArrayList<RowModel> mItemList;

	ArrayList<HomeActivity.BucketData> mBuckets;
	
	Toast mToast;
	
	public GameModeActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_mode_main);
		
		
		// Fixed for the life of the activity; it decides whether touches edit rows or play
		// motions, and whether rows are saved on destroy.
		mEditMode = getIntent().getBooleanExtra("edit",false);
		if (mEditMode ) {
			Toast.makeText(getApplicationContext(), R.string.edit, Toast.LENGTH_SHORT).show();
			
			
		}else{
			Toast.makeText(getApplicationContext(), R.string.run, Toast.LENGTH_SHORT).show();
		}		
		
		mDxl = new CustomDynamixel(getApplicationContext(), HomeActivity.RUN_MODE_NONE);	
		
		mDxl.setDelay(CustomDynamixel.REPEAT_DELAY);
		// The controller shares the application's connection; mButtonHandler sets it again later
		// if it is still null.
		mDxl.setConnection(((ApplicationROBOTIS)getApplicationContext()).mConnection);
		mDxl.setAdditionalFunction(
				(Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE),
				new MediaPlayer());	
		
		
		mBtnList = new Button[mRIdBtnList.length];
		for( int index=0; index<mRIdBtnList.length; index++ ) {
			mBtnList[index] = (Button)findViewById(mRIdBtnList[index]);
			// The tag is the row index into mItemList that the touch and click handlers read;
			// notifyDataSetChanged in onResume replaces it for the right buttons before any touch.
			mBtnList[index].setTag(index);
			mBtnList[index].setOnClickListener(this);
			mBtnList[index].setOnTouchListener(this);
		}
		
		mToggleMode = (ToggleButton) findViewById(R.id.toggleMode);
		mToggleMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the mode toggle hides the soccer toggle, whose state then no longer
				// affects which rows the right buttons address.
				if(isChecked){
					mToggleSoccerAction.setVisibility(View.GONE);
				}else{
					mToggleSoccerAction.setVisibility(View.VISIBLE);	
				}
				notifyDataSetChanged();
			}
		});
		

		mToggleSoccerAction = (ToggleButton) findViewById(R.id.toggleSoccerAction);
		mToggleSoccerAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				notifyDataSetChanged();
			}
		});
		
		mBtnClose = (Button) findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mItemList = new ArrayList<RowModel>();
		
		
		mDataUtil = new DataUtil(RobotisMiniConst.DATA_REMOCON_BUTTON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Rows must be loaded before notifyDataSetChanged reads them.
		loadTraningSet();
		
		notifyDataSetChanged();
		
		// The buckets are passed to the row editor dialog in edit mode.
		mBuckets = HomeActivity.loadBuckets(getApplicationContext());
	}
	
	

	/**
	 * Builds one row per data-set entry and keeps an entry only if it sits at the slot its itemNo
	 * names (itemNo == index + 1). Otherwise, or if reading the entry throws, the slot gets a
	 * blank row numbered index + 1. For example, an entry with itemNo 5 at index 3 yields a blank
	 * row 4. The list therefore has as many rows as the data set.
	 */
	private void loadTraningSet() {
		mDataUtil.loadTrainingSet();
		mItemList.clear();
		for(int index=0; index<mDataUtil.mDataSet.size(); index++){
			
			try{				
				if(index==mDataUtil.mDataSet.get(index).itemNo-1){
					mItemList.add(new RowModel(mDataUtil.mDataSet.get(index).itemNo, mDataUtil.mDataSet.get(index).text,
							mDataUtil.mDataSet.get(index).etc, mDataUtil.mDataSet.get(index).motionPage));					
				}else{
					mItemList.add(new RowModel(index+1, "","",""));
				}
			}catch(Exception e){
				mItemList.add(new RowModel(index+1, "","",""));
			}
			
		}
	}

	/**
	 * Retags right buttons 7 to 12 with six consecutive row indices: 19 to 24 when the mode toggle
	 * is checked, otherwise 7 to 12 with the soccer toggle checked and 13 to 18 without it. A
	 * button whose row has empty text and an empty motion page gets the pad_button2 background.
	 */
	public void notifyDataSetChanged() {
		
		int rBtnIndex = -1;
		
		// first list item mapped to the right-hand buttons
		if(mToggleMode.isChecked()){
			rBtnIndex = 19;
		}else{
			rBtnIndex = mToggleSoccerAction.isChecked() ? 7 : 13;
		}
		
		for(int index=RIGHT_BUTTON_START_INDEX; index<mRIdBtnList.length; index++){
			
			// If the list is too short, get throws; the error is printed and that button keeps its
			// old tag and background, while rBtnIndex still advances.
			try {
				if(EMPTY.equals(mItemList.get(rBtnIndex).text) &&EMPTY.equals(mItemList.get(rBtnIndex).motionPage)){
					mBtnList[index].setBackgroundResource(R.drawable.pad_button2);
				}else{
					mBtnList[index].setBackgroundResource(R.drawable.pad_button);
				}
				mBtnList[index].setTag(rBtnIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			rBtnIndex++;
		}
	}

	/**
	 * Left empty, so the back key does nothing; btnClose is the way out, through finish.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only edit mode saves, since run mode never changes rows.
		if ( mEditMode ) {
			commitData();
		}
		
		if (mDxl != null) {
			mDxl.releaseAdditionalFunction();
		}
	}

	/**
	 * Renumbers rows 1 to n in list order before saving, so each itemNo matches its position and
	 * the next load keeps every row.
	 */
	private void commitData() {
		if (mItemList != null) {
			int itemNo = 1;
			ArrayList<RowModel> dataSet = new ArrayList<RowModel>();
			for ( RowModel rowModel : mItemList) {
				rowModel.itemNo = itemNo++;
				dataSet.add(rowModel);
			}
			mDataUtil.commitData(dataSet);
		}
	}



	///
	/// onTouch
	///
	private final int DELAY_BUTTON = 300; 
	/**
	 * Set on ACTION_DOWN in run mode and compared in onClick. Because it starts at 0, a click with
	 * no recorded press, such as any click in edit mode, never plays.
	 */
	private long mButtonPressTime = 0;
	
	/**
	 * True between a run-mode ACTION_DOWN and the following ACTION_UP or ACTION_CANCEL; the
	 * handler keeps repeating while it is set.
	 */
	boolean mButtonPressed = false;
	
	/**
	 * Id of the finger that started a single-pointer gesture; onTouch ignores events whose first
	 * pointer differs.
	 */
	int mPointerId = -1;
	
	/**
	 * Each message carries a motion page in arg1 and, on its first delivery, the row text to toast
	 * in obj.
	 */
	Handler mButtonHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage( Message msg) {
			
			if(mDxl.mConnection==null){
				mDxl.setConnection(((ApplicationROBOTIS)getApplicationContext()).mConnection);
			}
			
			try {				
				if ( msg.obj != null ) {
					if ( mToast != null ) {
						mToast.cancel();
					}
					mToast = Toast.makeText(getApplicationContext() ,msg.obj.toString() , Toast.LENGTH_SHORT);
					mToast.show();
					// Clearing obj before the copy below means the repeats that follow don't toast
					// again.
					msg.obj = null;
				}	
				
				mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, msg.arg1);
	
				// repeat while the button is held
				if ( mButtonPressed ) {
					// A delivered message can't be sent again, so a copy is queued. It keeps what
					// 0, so removeMessages(0) on release cancels it, and it repeats every
					// mDxl.getDelay() milliseconds.
					Message newMsg = new Message();
					newMsg.copyFrom(msg);
					
					mButtonHandler.sendMessageDelayed(newMsg, mDxl.getDelay());
				}
			} catch ( IOException e ) {
			} catch( NumberFormatException e ) {
			}
			return true;
		}
	});
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if ( ev.getAction() == MotionEvent.ACTION_DOWN ) {
			if ( ev.getPointerCount() == 1 ) {
				mPointerId = ev.getPointerId(0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouch( View v, MotionEvent event) {
		
		if ( mPointerId != event.getPointerId(0) ) {
			// Returning true consumes the event, so neither editing, playing nor onClick happens
			// for it.
			return true;
		}
		
		if ( mEditMode ) {
			// Opens the row editor on release unless a dialog is already showing; OK replaces the
			// row at the button's tag and refreshes the right buttons.
			if ( event.getAction() == MotionEvent.ACTION_UP ) {
				String title = getString(R.string.edit_button);
				String type = "BUTTON";
				if ( mDialog == null || !mDialog.isShowing() ) {
					mDialog = new DialogRowModel( GameModeActivity.this, mBuckets, title, type,
							mItemList.get((Integer)v.getTag()),
							new DialogRowModel.OnOkClickListener() {
						@Override
						public void onOkClick(RowModel rowModel) {
							mItemList.set((Integer)v.getTag(), rowModel);
							notifyDataSetChanged();
						}
					}).show();
				}
			}
		} else {
			try {

				// A tap and a hold are told apart by DELAY_BUTTON. ACTION_DOWN queues the motion
				// 300 ms later and ACTION_UP removes it. Releasing after 120 ms cancels the queued
				// message, and onClick then plays the motion once right away. Holding for 1000 ms
				// lets the message fire at 300 ms and repeat until release, and onClick then sends
				// nothing.
				switch ( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					mButtonPressTime = System.currentTimeMillis();
					mButtonPressed = true;										
					
					Message msg = new Message();
					// A motion page that isn't a number, including an empty one, throws and is
					// caught below, so that button plays nothing; negative pages are skipped.
					msg.arg1 = Integer.parseInt(mItemList.get((Integer) v.getTag()).motionPage );
					if ( msg.arg1 >= 0 ) {
						msg.what = 0; 
						msg.obj = mItemList.get((Integer)v.getTag()).text;
						mButtonHandler.sendMessageDelayed(msg, DELAY_BUTTON);
					}
					break;
				case MotionEvent.ACTION_UP:
					mButtonPressed = false;
					mButtonHandler.removeMessages(0);
					break;
					
				case MotionEvent.ACTION_CANCEL:
					mButtonPressed = false;
					mButtonHandler.removeMessages(0);
					break;					
					
				default : break;
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		// Returning false lets the button handle the event as well, so onClick runs after release.
		return false;
	}


	@Override
	public void onClick(View v) {
		// A release within DELAY_BUTTON of the press plays here, because the delayed message from
		// ACTION_DOWN was removed on release.
		if ( System.currentTimeMillis() - mButtonPressTime < DELAY_BUTTON ) {
			try {
				Message msg = new Message();
				msg.arg1 = Integer.parseInt(mItemList.get((Integer) v.getTag()).motionPage );

				if ( msg.arg1 >= 0 ) {
					msg.what = 0; 
					msg.obj = mItemList.get((Integer)v.getTag()).text;
					mButtonHandler.sendMessageDelayed(msg, 0);
				}
			} catch( NumberFormatException e ) {
			}
			
		}
	}
}
