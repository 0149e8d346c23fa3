/*
 * Shows the robot's motion buttons as a list whose rows each hold three cells, loaded from
 * DataUtil's flat data set in onResume and saved back through commitData. In play mode, pressing a
 * cell posts a delayed message to mButtonHandler, which toasts the cell's text and writes its
 * motion page through CustomDynamixel, and keeps reposting while the cell is held. A short tap is
 * sent at once from the adapter's onClick instead. In edit mode, tapping a cell opens a
 * DialogRowModel editor, rows can be dragged or flung away, and Add inserts a blank row at the
 * top. mItemList backs the adapter directly, and mIsChanged records unsaved edits until commitData
 * writes them.
 */
package com.prinotra.darwinmini;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class FragmentButton extends Fragment implements View.OnClickListener{

	final String EMPTY = "";
	/**
	 * Used both as the wait before a press fires its first motion and as the window in which
	 * onClick treats a release as a short tap.
	 */
	private final int DELAY_BUTTON = 300;
	/**
	 * Set on ACTION_DOWN and compared in the adapter's onClick to tell a tap from a hold.
	 */
	private long mButtonPressTime = 0;
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; mButtonHandler keeps reposting only
	 * while it stays true.
	 */
	boolean mButtonPressed = false;
	
	boolean mEditMode = false;
	/**
	 * Set by drops, confirmed removals, Add and dialog edits; commitData does nothing unless it is
	 * true.
	 */
	boolean mIsChanged = false;
	
	Context mContext;
	AlertDialog mDialog;
	
	DataUtil mDataUtil;
	CustomDynamixel mDxl;
	
	Button mBtnAdd, mBtnMotionStop, mBtnMotionStandUp, mBtnMotionInitPos;
	DragSortListView mLv;
	DragSortController mController;
	FlagmentButtonAdapter mAdapter;
	Toast mToast;
	
	/**
	 * Each element is one row of exactly three cells. The same list is handed to the ArrayAdapter,
	 * so the adapter's remove and insert change it directly.
	 */
	private ArrayList<RowModel[]> mItemList;

	@Override
	public void onAttach(Activity activity) {
		// Kept as the application context, which is later cast to ApplicationROBOTIS to reach its
		// connection.
		this.mContext = activity.getApplicationContext();
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataUtil = new DataUtil("ROBOTIS MINI btn");
		mItemList = new ArrayList<RowModel[]>();
		// The run mode comes from default preferences and falls back to HomeActivity.RUN_MODE_NONE
		// when unset.
		mDxl = new CustomDynamixel(mContext, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("run_mode", HomeActivity.RUN_MODE_NONE));
		mDxl.setDelay(CustomDynamixel.REPEAT_DELAY);
		mDxl.setConnection(((ApplicationROBOTIS)mContext).mConnection);
		mDxl.setAdditionalFunction((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE), new MediaPlayer());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the stored set on every resume, so anything not committed before the pause is
		// replaced.
		mDataUtil.loadTrainingSet();
		
		mItemList.clear();
		// Groups the flat set three at a time with integer division; for example, 6 entries give 2
		// rows, and a 7th entry alone would not fill a row and is not shown.
		for(int i = 0; i < mDataUtil.mDataSet.size()/3; i++) {
			mItemList.add(new RowModel[] { 
					new RowModel(mDataUtil.mDataSet.get(i*3).itemNo, mDataUtil.mDataSet.get(i*3).text, mDataUtil.mDataSet.get(i*3).etc, mDataUtil.mDataSet.get(i*3).motionPage),
					new RowModel(mDataUtil.mDataSet.get(i*3+1).itemNo, mDataUtil.mDataSet.get(i*3+1).text, mDataUtil.mDataSet.get(i*3+1).etc, mDataUtil.mDataSet.get(i*3+1).motionPage),
					new RowModel(mDataUtil.mDataSet.get(i*3+2).itemNo, mDataUtil.mDataSet.get(i*3+2).text, mDataUtil.mDataSet.get(i*3+2).etc, mDataUtil.mDataSet.get(i*3+2).motionPage)
			});
		}
		// mAdapter already exists here because onCreateView runs before onResume.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves pending edits, so the reload in onResume keeps them.
		if (mEditMode)
			commitData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mEditMode)
			commitData();
		if (mDxl != null)
			mDxl.releaseAdditionalFunction();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the saved edit flag, keeping the current value when no preference is stored.
		mEditMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("edit_mode", mEditMode);
		
		View view = inflater.inflate(R.layout.fragment_button_main, null);
		mBtnAdd = (Button)view.findViewById(R.id.add);
		mBtnAdd.setOnClickListener(this);
		mBtnMotionStop = (Button)view.findViewById(R.id.motionStop);
		mBtnMotionStop.setOnClickListener(this);
		mBtnMotionStandUp = (Button)view.findViewById(R.id.motionStandUp);
		mBtnMotionStandUp.setOnClickListener(this);
		mBtnMotionInitPos = (Button)view.findViewById(R.id.motionInitPos);
		mBtnMotionInitPos.setOnClickListener(this);
		mLv = (DragSortListView)view.findViewById(android.R.id.list);
		
		// Drags start from the row's drag handle, and a fling removes the row, which goes to
		// onRemove for confirmation.
		mLv.setDropListener(onDrop);
		mLv.setRemoveListener(onRemove);
		mLv.setDragScrollProfile(ssProfile);
		mController = new DragSortController(mLv);
		mController.setDragHandleId(R.id.drag_handle);
		mController.setRemoveEnabled(true);
		mController.setDragInitMode(DragSortController.ON_DRAG);
		mController.setRemoveMode(DragSortController.FLING_REMOVE);
		mLv.setFloatViewManager(mController);
		mLv.setOnTouchListener(mController);
		mLv.setDragEnabled(true);
		
		mAdapter = new FlagmentButtonAdapter(mContext, 0, mItemList);
		mLv.setAdapter(mAdapter);

		// Only applies the button and drag state; nothing is committed because nothing has been
		// edited yet.
		setEditMode(mEditMode, false);
		
		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs when the fragment was on screen and is now being hidden, for example when its pager
		// page is swiped away, so edits are saved and sound stops.
		if (isVisible() && !isVisibleToUser) {       	
        	if (mEditMode)
				commitData();
        	if (mDxl != null)
				mDxl.stopSound();
        }
	}
	
	private void commitData() {
		// The early return makes the repeated calls from onPause, onDestroy, paging and
		// setEditMode cost nothing when there are no edits.
		if (mItemList == null || !mIsChanged) return;
		// Renumbers every cell from 1 in display order, row by row from left to right; two rows
		// give item numbers 1 to 6. The RowModel objects are changed in place.
		int itemNo = 1;
		ArrayList<RowModel> dataSet = new ArrayList<RowModel>();
		for (RowModel[] rm : mItemList) {
			for (RowModel r : rm) {
				r.itemNo = itemNo++;
				dataSet.add(r);
			}
		}
		mDataUtil.commitData(dataSet);
		mIsChanged = false;
	}
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Removes the dragged row and reinserts it at the target index. remove matches by
			// equals, which for arrays means the same array object.
			RowModel[] item = mAdapter.getItem(from);
			mAdapter.notifyDataSetChanged();

			mAdapter.remove(item);
			mAdapter.insert(item, to);
			mIsChanged = true;
		}
	};
	
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(final int which) {
		    // The flung row is already gone from the screen. OK removes it from the data, while
		    // Cancel or Back only redraws from the unchanged data, so the row reappears.
		    AlertDialog.Builder builder = new AlertDialog.Builder(FragmentButton.this.getActivity()).setTitle(R.string.delete_confirm_message);
			 
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int none) {
	            	mAdapter.remove(mAdapter.getItem(which));
	    		    mIsChanged = true;
	            }
	        });
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int none) {
	                mAdapter.notifyDataSetChanged();
	            }
	        });
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                mAdapter.notifyDataSetChanged();
	            }
	        });
	        builder.show();
		}
	};
	
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// w grows toward 1 near the list edge. Past 0.8 the speed is the row count times 1000,
			// for example 10 rows give 10000; below that it is linear, so w = 0.5 gives 5.
			if (w > 0.8f) {
				return mAdapter.getCount() / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};
	
	/**
	 * The flag is stored even before the views exist. Edit mode shows Add, hides the motion
	 * buttons, enables dragging and stops sound. Leaving edit mode saves only when commit is true.
	 */
	public void setEditMode(boolean editMode, boolean commit) {
		this.mEditMode = editMode;
		if (mBtnAdd == null || mLv == null) return;
		if (mEditMode) {
			mBtnAdd.setVisibility(View.VISIBLE);
			mBtnMotionStop.setVisibility(View.GONE);
			mBtnMotionStandUp.setVisibility(View.GONE);
			mBtnMotionInitPos.setVisibility(View.GONE);
			mLv.setDragEnabled(true);
			//stop Sound
			if(mDxl != null)
				mDxl.stopSound();
		} else {
			if (commit)
				commitData();
			mBtnAdd.setVisibility(View.GONE);
			mBtnMotionStop.setVisibility(View.VISIBLE);
			mBtnMotionStandUp.setVisibility(View.VISIBLE);
			mBtnMotionInitPos.setVisibility(View.VISIBLE);
			mLv.setDragEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// The new blank row goes to the top, with item numbers taken from the size before the
			// add; 4 rows give 13, 14 and 15. commitData renumbers them anyway.
			if(v.getId() == mBtnAdd.getId()) {
				mItemList.add(0, new RowModel[] {
						new RowModel(mItemList.size()*3+1, "", "", ""),
						new RowModel(mItemList.size()*3+2, "", "", ""),
						new RowModel(mItemList.size()*3+3, "", "", "")
				});
				mAdapter.notifyDataSetChanged();
				mLv.setSelection(0);
				mIsChanged = true;
			}  else if (v.getId() == mBtnMotionStop.getId()) {
				// These three buttons write fixed motion pages to the motion-play address. An
				// IOException is only printed.
				mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, CustomDynamixel.PAGE_MOTION_STOP);
			} else if (v.getId() == mBtnMotionStandUp.getId()) {
				mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, CustomDynamixel.PAGE_MOTION_STAND_UP);
			} else if (v.getId() == mBtnMotionInitPos.getId()) {
				mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, CustomDynamixel.PAGE_MOTION_INIT_POS);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The adapter is itself the touch and click listener for every label and drag handle it
	 * inflates.
	 */
	class FlagmentButtonAdapter extends ArrayAdapter<RowModel[]> implements View.OnTouchListener, View.OnClickListener {
		
		private LayoutInflater mInflater;

		public FlagmentButtonAdapter(Context context, int resource, ArrayList<RowModel[]> items) {
			super(context, resource, items);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}
		
		@Override
		public void insert(RowModel[] object, int index) {
			super.insert(object, index);
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows are never enabled as list items, so taps reach the labels' own listeners
			// instead of the list.
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_handle_button, parent, false);

				holder = new ViewHolder();
				holder.label1 = (TextView)convertView.findViewById(R.id.label1);
				holder.label2 = (TextView)convertView.findViewById(R.id.label2);
				holder.label3 = (TextView)convertView.findViewById(R.id.label3);

				holder.label1.setOnTouchListener(this);
				holder.label2.setOnTouchListener(this);
				holder.label3.setOnTouchListener(this);
				holder.label1.setOnClickListener(this);
				holder.label2.setOnClickListener(this);
				holder.label3.setOnClickListener(this);

				holder.imageDrag = (ImageView)convertView.findViewById(R.id.drag_handle);
				holder.imageDrag.setOnTouchListener(this);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// Each tag is the cell's flat index, position*3+column; row 2, column 1 gives 7, and
			// onTouch and onClick decode it with /3 and %3.
			holder.label1.setTag(position*3+0);
			holder.label2.setTag(position*3+1);
			holder.label3.setTag(position*3+2);

			// In edit mode a cell whose text and motion page are both empty shows "+" as a slot to
			// fill.
			if (mEditMode) {
				holder.imageDrag.setVisibility(View.VISIBLE);

				holder.label1.setText(
						("".equals(mItemList.get(position)[0].text) && "".equals(mItemList.get(position)[0].motionPage)) ? "+" : mItemList.get(position)[0].text);
				holder.label2.setText(
						("".equals(mItemList.get(position)[1].text) && "".equals(mItemList.get(position)[1].motionPage)) ? "+" : mItemList.get(position)[1].text);
				holder.label3.setText(
						("".equals(mItemList.get(position)[2].text) && "".equals(mItemList.get(position)[2].motionPage)) ? "+" : mItemList.get(position)[2].text);
				holder.label1.setVisibility(View.VISIBLE);
				holder.label2.setVisibility(View.VISIBLE);
				holder.label3.setVisibility(View.VISIBLE);

			} else {
				holder.imageDrag.setVisibility(View.GONE);
				// In play mode empty cells become INVISIBLE rather than GONE, so the remaining
				// cells keep their column.
				if("".equals(mItemList.get(position)[0].text) && "".equals(mItemList.get(position)[0].motionPage)) {
					holder.label1.setVisibility(View.INVISIBLE);
				} else {
					holder.label1.setVisibility(View.VISIBLE);
					holder.label1.setText(mItemList.get(position)[0].text);
				}
				
				if("".equals(mItemList.get(position)[1].text) && "".equals(mItemList.get(position)[1].motionPage)) {
					holder.label2.setVisibility(View.INVISIBLE);
				} else {
					holder.label2.setVisibility(View.VISIBLE);
					holder.label2.setText(mItemList.get(position)[1].text);
				}
				
				if("".equals(mItemList.get(position)[2].text) && "".equals(mItemList.get(position)[2].motionPage)) {
					holder.label3.setVisibility(View.INVISIBLE);
				} else {
					holder.label3.setVisibility(View.VISIBLE);
					holder.label3.setText(mItemList.get(position)[2].text);
				}
			}

			// Text is gray only when a cell has text but no motion page; in every other case it is
			// black.
			holder.label1.setTextColor(
					("".equals(mItemList.get(position)[0].text) || !"".equals(mItemList.get(position)[0].motionPage)) ? Color.BLACK : Color.GRAY);
			holder.label2.setTextColor(
					("".equals(mItemList.get(position)[1].text) || !"".equals(mItemList.get(position)[1].motionPage)) ? Color.BLACK : Color.GRAY);
			holder.label3.setTextColor(
					("".equals(mItemList.get(position)[2].text) || !"".equals(mItemList.get(position)[2].motionPage)) ? Color.BLACK : Color.GRAY);

			return convertView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				final int rowPosition = (Integer)(v.getTag()) / 3;
				final int colPosition = (Integer)(v.getTag()) % 3;

				if (mEditMode) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						String title = getString(R.string.add_button);
						String type = "BUTTON";

						// The dialog is titled as an edit when either field is already set.
						if (!"".equals(mItemList.get(rowPosition)[colPosition].text) || !"".equals(mItemList.get(rowPosition)[colPosition].motionPage)) {
							title = getString(R.string.edit_button);
						}
						// The check stops a second touch from stacking another editor over an open
						// one.
						if (mDialog == null || !mDialog.isShowing()) {
							mDialog = new DialogRowModel(getActivity(),
									((HomeActivity)getActivity()).mBuckets,
									title,
									type,
									mItemList.get(rowPosition)[colPosition],
									new DialogRowModel.OnOkClickListener() {
										@Override
										public void onOkClick(RowModel model) {
											// Replaces the cell inside the same row array; set
											// stores that same array back.
											RowModel[] rm = mItemList.get(rowPosition);
											rm[colPosition] = model;
											mItemList.set(rowPosition, rm);
											mAdapter.notifyDataSetChanged();
											mIsChanged = true;
										}
									}).create();
							mDialog.show();
						}
					}
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: 
						// Records the press and schedules the first motion 300 ms later. A blank
						// or non-numeric motion page makes parseInt throw, which the catch-all
						// swallows, so nothing is scheduled.
						mButtonPressTime = System.currentTimeMillis();
						mButtonPressed = true;
						Message msg = new Message();
						msg.arg1 = Integer.parseInt(mItemList.get(rowPosition)[colPosition].motionPage);
						msg.what = 0;
						msg.obj = mItemList.get(rowPosition)[colPosition].text;
						mButtonHandler.sendMessageDelayed(msg, DELAY_BUTTON);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Clears the hold and drops any pending what=0 message; a release before
						// 300 ms means the delayed first send never fires.
						mButtonPressed = false;
						mButtonHandler.removeMessages(0);
						break;
					}
				}
			} catch (Exception ignore) {}
			
			// Returning false lets the view still deliver its click, which onClick needs for short
			// taps.
			return false;
		}

		@Override
		public void onClick(View v) {
			// A release within 300 ms of the press had its delayed send cancelled by ACTION_UP, so
			// the motion is sent now. For example, down at t and up at t+120 sends once here,
			// while a 500 ms hold has already started repeating and is ignored.
			if (System.currentTimeMillis() - mButtonPressTime < DELAY_BUTTON) {
				final int rowPosition = (Integer)(v.getTag()) / 3;
				final int colPosition = (Integer)(v.getTag()) % 3;
				try {
					Message msg = new Message();
					msg.arg1 = Integer.parseInt(mItemList.get(rowPosition)[colPosition].motionPage);
					msg.what = 0;
					msg.obj = mItemList.get(rowPosition)[colPosition].text;
					mButtonHandler.sendMessageDelayed(msg, 0);
				} catch (NumberFormatException e) {}
			}
		}
	}
	
	protected class ViewHolder {
		public TextView label1;
		public TextView label2;
		public TextView label3;
		public ImageView imageDrag;
	}
	
	/**
	 * Reattaches the connection if it is missing and toasts the text only once, because obj is
	 * cleared before the repeat copy is made. It writes the page unless in edit mode and, while
	 * the button is held, posts a fresh copy after mDxl.getDelay(), since the handled message is
	 * recycled once dispatch returns.
	 */
	Handler mButtonHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(mDxl.mConnection == null) {
				mDxl.setConnection(((ApplicationROBOTIS)mContext).mConnection);
			}
			try {
				if(msg.obj != null) {
					if(mToast != null)
						mToast.cancel();
					mToast = Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
					mToast.show();
					msg.obj = null;
				}
				if(!mEditMode)
					mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, msg.arg1);
				// keep repeating the motion command while the button is held
				if(mButtonPressed) {
					Message newMsg = new Message();
					newMsg.copyFrom(msg);
					mButtonHandler.sendMessageDelayed(newMsg, mDxl.getDelay());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			return true;
		}
	});
}
