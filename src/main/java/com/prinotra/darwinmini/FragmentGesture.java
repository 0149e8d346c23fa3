/*
 * Lets the user map phone gestures, phone tilts and seven on-screen slots to robot motion pages,
 * edit those mappings, and play them. onResume loads the seven slots from a DataUtil store into
 * mButtonList, and connecting to the recognition service fills mGestureList with samples grouped
 * by numeric identifier. Edits change these lists, set mIsChanged and are saved by commitData. In
 * play mode, label presses, tilts read while the touch button is held, and recognized gestures
 * each resolve a motionPage that is written to ADDRESS_MOTION_PLAY through mDxl. Service callbacks
 * pass their UI work through handlers. onAttach must set mContext before onCreate and onCreateView
 * use it.
 */
package com.prinotra.darwinmini;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DragScrollProfile;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;
import com.prinotra.gestures.Gesture;
import com.prinotra.gestures.GestureInfo;
import com.prinotra.gestures.IGestureRecognitionListener;
import com.prinotra.gestures.IGestureRecognitionService;
import com.prinotra.gestures.classifier.Distribution;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ValidFragment")
public class FragmentGesture extends Fragment implements OnClickListener, OnTouchListener, SensorEventListener {
	private final String EMPTY = "";
	FragmentGestureAdapter mAdapter;
	AlertDialog mDialog;
	Button mBtnAdd;
	Button mBtnTouch;
	Button mBtnMotionStop;
	Button mBtnMotionStandUp;
	Button mBtnMotionInitPos;
	Context mContext;
	Dialog mHelpDialog;
	IGestureRecognitionService mRecognitionService;
	DragSortListView mLv;
	RowModel mRowModel;
	DialogRowModel mBuilder;
	DataUtil mDataUtil;
	/**
	 * Seven slots in the same order as mButtonRIdArray: indices 0 to 3 are the tilt slopes and 4
	 * to 6 are the label buttons.
	 */
	ArrayList<RowModel> mButtonList;
	/**
	 * One inner list per gesture group, and every sample in a group shares its itemNo. Element 0
	 * supplies the row's text, etc and motionPage, and any further elements are extra training
	 * samples.
	 */
	ArrayList<ArrayList<RowModel>> mGestureList;
	SlidingUpPanelLayout mSlidingUpPanel;
	TextView mGestureState;
	TextView[] mButtonArray;
	View mView;
	Toast mToast;
	int mCountGestureCancel, mCountGestureWrong;
	boolean mEditMode = false;
	/**
	 * Index i pairs a view with mButtonList.get(i). The first four views are looked up in the
	 * sliding panel, and the last three are the only ones given click listeners.
	 */
	int[] mButtonRIdArray = { R.id.slope1, R.id.slope2, R.id.slope3, R.id.slope4, R.id.label1, R.id.label2, R.id.label3 };
	/**
	 * Row index parsed from an edit or train icon's tag. The dialog's OK listener uses it to find
	 * the group to change.
	 */
	int mClickedLineNo = -1;
	boolean mTrainMode = false;
	/**
	 * Gate for commitData: while false, neither the button slots nor the gesture groups are
	 * written.
	 */
	boolean mIsChanged = false;
	/**
	 * Set when Ready starts a recording. In edit mode it makes OK replace the whole group instead
	 * of only renaming its samples.
	 */
	boolean mIsReadyClicked = false;
	CustomDynamixel mDxl;
	/**
	 * Name of the gesture set, used both for the service calls and for the DataUtil store written
	 * by commitData.
	 */
	public static final String TRAINING_SET = "ROBOTIS MINI gst";

	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	/**
	 * Latest accelerometer and magnetometer readings. Both must be set before a rotation matrix
	 * can be computed.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	private SensorManager mSensorManager;

	// using drag sort listview
	private DropListener onDrop = new DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moves the whole gesture group from row "from" to row "to". Row position matters
			// because commitData numbers the groups by their order in the list.
			ArrayList<RowModel> item = mAdapter.getItem(from);
			mAdapter.notifyDataSetChanged();

			mAdapter.remove(item);
			mAdapter.insert(item, to);
			mIsChanged = true;
		}
	};

	/**
	 * A fling-removed row is only deleted after OK. Cancel and back just refresh the list, so the
	 * row shows again with its data kept.
	 */
	private RemoveListener onRemove = new RemoveListener() {
		@Override
		public void remove(final int which) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_confirm_message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mAdapter.remove(mAdapter.getItem(which));
					mIsChanged = true;
					// In edit mode the deletion is saved at once. mIsChanged was set on the line
					// above, so commitData does write.
					if (mEditMode) commitData();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Redraws the list without removing anything, so the flung row is laid out
					// again.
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

	/**
	 * Scroll speed while dragging near an edge. For w above 0.8, 20 rows give 20 / 0.001 = 20000.
	 * Otherwise the speed is linear, so w = 0.5 gives 5.
	 */
	private DragScrollProfile ssProfile = new DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return mAdapter.getCount() / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		// The application context is kept because later code casts it to ApplicationROBOTIS and
		// uses it for sensors, service binding and toasts.
		mContext = activity.getApplicationContext();
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This list object is handed to the adapter in onCreateView. From then on it is cleared
		// and refilled, never replaced, so the adapter keeps seeing it.
		mGestureList = new ArrayList<ArrayList<RowModel>>();
		// Store for the seven button slots, kept apart from the TRAINING_SET store used for
		// gestures.
		mDataUtil = new DataUtil("ROBOTIS MINI gtn");
		mButtonList = new ArrayList<RowModel>();

		// Both sensors stay registered from here until onDestroy at game rate. onSensorChanged
		// filters readings by page visibility and by the touch button.
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

		// The run mode comes from preferences and falls back to RUN_MODE_NONE when none is stored.
		mDxl = new CustomDynamixel(mContext, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("run_mode", HomeActivity.RUN_MODE_NONE));
		mDxl.setDelay(CustomDynamixel.REPEAT_DELAY);
		// The connection may still be null here. Each write path checks mDxl.mConnection and
		// fetches it again from the application.
		mDxl.setConnection(((ApplicationROBOTIS) mContext).mConnection);
		mDxl.setAdditionalFunction((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE), new MediaPlayer());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Emptied because the service connection rebuilds it through initGestureList.
		mGestureList.clear();

		// Binds only when this page is the one shown. Later visibility changes are handled in
		// setUserVisibleHint.
		if (getUserVisibleHint()) {
			// Bind the gesture recognition service
			Intent bindIntent = new Intent("com.prinotra.robotismini.gestures.GESTURE_RECOGNIZER").setPackage(mContext.getPackageName());
			mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Load and set data
		mDataUtil.loadTrainingSet();
		mButtonList.clear();

		// Adds exactly one entry per id, so mButtonList holds seven slots afterwards. A slot
		// missing from the store throws and becomes a blank RowModel numbered i + 1. For example,
		// with two stored rows, slots 3 to 7 are blanks.
		for (int i = 0; i < mButtonRIdArray.length; i++) {
			try {
				mButtonList.add(new RowModel(mDataUtil.mDataSet.get(i).itemNo, mDataUtil.mDataSet.get(i).text, mDataUtil.mDataSet.get(i).etc,
						mDataUtil.mDataSet.get(i).motionPage));
			} catch (Exception e) {
				mButtonList.add(new RowModel(i + 1, "", "", ""));
			}
		}
		// Does nothing while mButtonArray is null, that is, before initAdditionalButton has run.
		updateAdditionalButton();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves pending edits, so the reload in onResume keeps them.
		if (mEditMode) commitData();
		// If the service never connected, mRecognitionService is null and the call ends in the
		// catch.
		try {
			mRecognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRecognitionService = null;
		// unbindService throws IllegalArgumentException when the connection is not bound; that
		// case is swallowed here.
		try {
			mContext.unbindService(mServiceConnection);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves pending edits before the fragment goes away; commitData writes only if mIsChanged
		// is set.
		if (mEditMode) commitData();
		if (mDxl != null) mDxl.releaseAdditionalFunction();
		// Removes both sensor registrations made in onCreate.
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Reuses one full-screen dialog but rebuilds its content each time. While it is already
	 * showing, a second call does nothing. type selects both the notice text and the preference
	 * key the checkbox writes.
	 */
	private void displayHelpDialog(String type) {
		if (mHelpDialog == null) {
			mHelpDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		}

		if (!mHelpDialog.isShowing()) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.popup_notice, null);
			mHelpDialog.getWindow().setContentView(view);
			view.setBackgroundColor(Color.BLACK);
			// Alpha 220 of 255 keeps the black backdrop slightly see-through.
			view.getBackground().setAlpha(220);
			mHelpDialog.show();

			TextView context = (TextView) view.findViewById(R.id.context);

			if ("pref_display_gesture_cancel".equalsIgnoreCase(type)) {
				context.setText(R.string.notice_gesture_cancel);
			} else if ("pref_display_gesture_wrong".equalsIgnoreCase(type)) {
				context.setText(R.string.notice_gesture_wrong);
			}

			CheckBox checkBox = (CheckBox) view.findViewById(R.id.displayAgain);
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if ("pref_display_gesture_cancel".equalsIgnoreCase(type)) {
						// Stores the inverse of the checkbox. Ticking "don't show again" saves
						// false, and the caller then skips the dialog.
						PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pref_display_gesture_cancel", isChecked == true ? false : true)
								.commit();
					} else if ("pref_display_gesture_wrong".equalsIgnoreCase(type)) {
						PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pref_display_gesture_wrong", isChecked == true ? false : true)
								.commit();
					}
				}
			});
			Button close = (Button) view.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mHelpDialog.dismiss();
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Re-read on every view creation, with the current field as the default when no preference
		// is stored.
		mEditMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("edit_mode", mEditMode);

		mView = inflater.inflate(R.layout.fragment_gesture_main, null);

		mBtnAdd = (Button) mView.findViewById(R.id.add);
		mBtnAdd.setOnClickListener(this);
		mBtnTouch = (Button) mView.findViewById(R.id.touch);
		mBtnTouch.setOnTouchListener(this);
		mBtnMotionStop = (Button) mView.findViewById(R.id.motionStop);
		mBtnMotionStop.setOnClickListener(this);
		mBtnMotionStandUp = (Button) mView.findViewById(R.id.motionStandUp);
		mBtnMotionStandUp.setOnClickListener(this);
		mBtnMotionInitPos = (Button) mView.findViewById(R.id.motionInitPos);
		mBtnMotionInitPos.setOnClickListener(this);

		mGestureState = (TextView) mView.findViewById(R.id.gestureState);

		// Set listview items that can be dragged and sorted
		mLv = (DragSortListView) mView.findViewById(android.R.id.list);
		mLv.setDropListener(onDrop);
		mLv.setRemoveListener(onRemove);
		mLv.setDragScrollProfile(ssProfile);

		// Drags start from the row's drag handle, and a fling removes the row, which calls
		// onRemove.
		DragSortController controller = new DragSortController(mLv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);

		mLv.setFloatViewManager(controller);
		mLv.setOnTouchListener(controller);
		mLv.setDragEnabled(true);

		// The adapter wraps mGestureList itself, so changes to the list are shown after
		// notifyDataSetChanged.
		mAdapter = new FragmentGestureAdapter(mContext, 0, mGestureList);
		mLv.setAdapter(mAdapter);

		mSlidingUpPanel = (SlidingUpPanelLayout) mView.findViewById(R.id.sliding_layout);
		mSlidingUpPanel.setAnchorPoint(1.0f);
		mSlidingUpPanel.setDragView(mSlidingUpPanel.findViewById(R.id.dragView));
		mSlidingUpPanel.setPanelSlideListener(new PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelExpanded(View panel) {
				// While the panel is open, adding and list interaction are blocked. The adapter's
				// icon clicks also check isExpanded.
				mBtnAdd.setEnabled(false);
				mLv.setEnabled(false);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				mBtnAdd.setEnabled(true);
				mLv.setEnabled(true);
			}

			@Override
			public void onPanelAnchored(View panel) {
			}
		});

		// The buttons must exist first, because setEditMode returns early while mButtonArray is
		// null.
		initAdditionalButton();
		setEditMode(mEditMode, false);

		return mView;
	}

	/**
	 * On first creation this runs before onResume has filled mButtonList. Each get therefore
	 * throws and is skipped, and onResume's updateAdditionalButton sets the texts later.
	 */
	private void initAdditionalButton() {
		mButtonArray = new TextView[mButtonRIdArray.length];
		for (int i = 0; i < mButtonRIdArray.length; i++) {
			if (i < 4) {
				mButtonArray[i] = (TextView) mSlidingUpPanel.findViewById(mButtonRIdArray[i]);
			} else {
				mButtonArray[i] = (TextView) mView.findViewById(mButtonRIdArray[i]);
				mButtonArray[i].setOnClickListener(this);
			}
			try {
				mButtonArray[i].setText(mButtonList.get(i).text);
			} catch (Exception e) {
			}
			mButtonArray[i].setOnTouchListener(this);
		}
		updateAdditionalButton();
	}

	/**
	 * A slot counts as empty when its text is "" or "+" and it has no motionPage. Edit mode shows
	 * empty slots as "+", and play mode hides them. Text is GRAY when a slot has text but no page,
	 * otherwise BLACK, or LTGRAY for the play-mode slopes. For example, "Walk" with page "" shows
	 * as "Walk" in gray in both modes.
	 */
	private void updateAdditionalButton() {
		if (mButtonArray != null) {
			if (mEditMode) {
				for (int i = 0; i < mButtonArray.length; i++) {
					mButtonArray[i].setVisibility(View.VISIBLE);
					try {
						if (("".equals(mButtonList.get(i).text) || "+".equals(mButtonList.get(i).text)) && "".equals(mButtonList.get(i).motionPage)) {
							mButtonArray[i].setText("+");
						} else {
							mButtonArray[i].setText(mButtonList.get(i).text);
						}
						mButtonArray[i].setTextColor(
								"".equals(mButtonList.get(i).text) || !"".equals(mButtonList.get(i).motionPage) ? Color.BLACK : Color.GRAY);
					} catch (IndexOutOfBoundsException e) {
						mButtonArray[i].setText("+");
						e.printStackTrace();
					}
				}
			} else {
				for (int i = 0; i < mButtonArray.length; i++) {
					mButtonArray[i].setVisibility(View.VISIBLE);
					try {
						if (("".equals(mButtonList.get(i).text) || "+".equals(mButtonList.get(i).text)) && "".equals(mButtonList.get(i).motionPage)) {
							mButtonArray[i].setVisibility(View.INVISIBLE);
						} else {
							mButtonArray[i].setText(mButtonList.get(i).text);
						}
						if (i < 4)
							mButtonArray[i].setTextColor(
									"".equals(mButtonList.get(i).text) || !"".equals(mButtonList.get(i).motionPage) ? Color.LTGRAY : Color.GRAY);
						else
							mButtonArray[i].setTextColor(
									"".equals(mButtonList.get(i).text) || !"".equals(mButtonList.get(i).motionPage) ? Color.BLACK : Color.GRAY);
					} catch (IndexOutOfBoundsException e) {
						mButtonArray[i].setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds mGestureList from the service. The first sample with a given identifier starts a
	 * group, and later ones are appended to it. An identifier that is null or not numeric makes
	 * parseInt throw NumberFormatException, so that gesture is skipped.
	 */
	public void initGestureList() {
		try {
			mGestureList.clear();
			List<Gesture> gestureSetList = mRecognitionService.getGestureSet(TRAINING_SET);
			for (Gesture gestureSet : gestureSetList) {
				try {
					boolean hasAlready = false;
					if (gestureSet.info != null && gestureSet.info.identifier != null) {
						find: for (ArrayList<RowModel> rowModel : mGestureList) {
							if (rowModel.get(0).itemNo == Integer.parseInt(gestureSet.info.identifier)) {
								hasAlready = true;
								rowModel.add(new RowModel(Integer.parseInt(gestureSet.info.identifier), gestureSet.info.label, gestureSet.info.description,
										gestureSet.info.motionPage, gestureSet.values));
								break find;
							}
						}
					}

					if (!hasAlready) {
						ArrayList<RowModel> rowModel = new ArrayList<RowModel>();
						rowModel.add(new RowModel(Integer.parseInt(gestureSet.info.identifier), gestureSet.info.label, gestureSet.info.description,
								gestureSet.info.motionPage, gestureSet.values));
						mGestureList.add(rowModel);
					}
				} catch (NumberFormatException e) {
				}
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		// Zero-padding to five digits makes string order match numeric order. 2 becomes "00002"
		// and sorts before 10 as "00010", while the plain strings "10" and "2" would sort the
		// other way.
		Collections.sort(mGestureList, new Comparator<ArrayList<RowModel>>() {
			@Override
			public int compare(ArrayList<RowModel> lhs, ArrayList<RowModel> rhs) {
				String id1 = String.format("%05d", lhs.get(0).itemNo);
				String id2 = String.format("%05d", rhs.get(0).itemNo);
				return id1.compareToIgnoreCase(id2);
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisible()) {
			if (!isVisibleToUser) {
				if (mEditMode) commitData();
				if (mDxl != null) mDxl.stopSound();
				try {
					mRecognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
				} catch (Exception e) {
					e.printStackTrace();
				}
				mRecognitionService = null;
				try {
					mContext.unbindService(mServiceConnection);
				} catch (Exception e) {
				}
			} else {
				// Bind the gesture recognition service
				Intent bindIntent = new Intent("com.prinotra.robotismini.gestures.GESTURE_RECOGNIZER").setPackage(mContext.getPackageName());
				mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

				// The help popup is shown until the user ticks its "don't show again" box.
				if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_display_gesture_help", true)) {
					View view = getActivity().getLayoutInflater().inflate(R.layout.popup_gesture_help, null);
					final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					dialog.getWindow().setContentView(view);
					view.setBackgroundColor(Color.BLACK);
					view.getBackground().setAlpha(220);
					dialog.show();

					final ImageView imgvGrab = (ImageView) view.findViewById(R.id.imgvGrab);
					// A fresh bitmap is decoded on each show, and the dismiss listener recycles
					// it.
					imgvGrab.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.img_grab)));

					TextView context = (TextView) view.findViewById(R.id.context);
					context.setText(R.string.notice_gesture_help);

					CheckBox checkBox = (CheckBox) view.findViewById(R.id.displayAgain);
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_display_gesture_help", isChecked == true ? false : true)
									.commit();
						}
					});
					Button close = (Button) view.findViewById(R.id.close);
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});

					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							((BitmapDrawable) imgvGrab.getDrawable()).getBitmap().recycle();
						}
					});
				}
			}
		}
	}

	/**
	 * Button slots are renumbered 1 to n in list order before saving. Gesture groups are
	 * flattened, and every sample of the k-th group gets itemNo k. For example, groups [A with 3
	 * samples, B with 1] save A's samples as 1 and B's as 2. Nothing is written while mIsChanged
	 * is false, and the flag is cleared at the end.
	 */
	private void commitData() {
		int itemNo = 1;
		ArrayList<RowModel> dataSet = new ArrayList<RowModel>();
		if (mButtonList != null && mIsChanged) {
			dataSet.clear();
			for (RowModel rowModel : mButtonList) {
				rowModel.itemNo = itemNo++;
				dataSet.add(rowModel);
			}
			mDataUtil.commitData(dataSet);
		}

		int groupNo = 1;
		dataSet.clear();
		if (mGestureList != null && mIsChanged) {
			for (ArrayList<RowModel> rowModelList : mGestureList) {
				for (RowModel rowModel : rowModelList) {
					rowModel.itemNo = groupNo;
					dataSet.add(rowModel);
				}
				groupNo++;
			}
			// Gestures are written through a separate DataUtil on the TRAINING_SET store.
			DataUtil dataUtil = new DataUtil(TRAINING_SET);
			dataUtil.commitData(dataSet);
			try {
				// After the write, the service is asked to restart classification on the training
				// set.
				if (mRecognitionService != null) mRecognitionService.startClassificationMode(TRAINING_SET);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mIsChanged = false;
	}

	/**
	 * The flag is stored before the null check, so it holds even when called before the views
	 * exist; onCreateView calls this again. commit matters only when leaving edit mode, where true
	 * saves the edits.
	 */
	public void setEditMode(boolean editMode, boolean commit) {
		mEditMode = editMode;

		if (mBtnAdd == null || mLv == null || mButtonArray == null) return;
		if (mEditMode) {
			// Button add
			mBtnAdd.setVisibility(View.VISIBLE);
			mBtnMotionStop.setVisibility(View.GONE);
			mBtnMotionStandUp.setVisibility(View.GONE);
			mBtnMotionInitPos.setVisibility(View.GONE);

			// Drag sort listview enable
			mLv.setDragEnabled(true);

			// Additional button
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// The touch button is faded while editing. Older versions set the background alpha
				// instead, and 25 of 255 is roughly the same 0.1.
				mBtnTouch.setAlpha(0.1f);
			} else {
				mBtnTouch.getBackground().setAlpha(25);
			}
			for (int i = 0; i < 4; i++) {
				mButtonArray[i].setBackgroundResource(R.drawable.selector_gradient_white);
				try {
					mButtonArray[i].setTextColor("".equals(mButtonList.get(i).text) || !"".equals(mButtonList.get(i).motionPage) ? Color.LTGRAY : Color.GRAY);
				} catch (Exception e) {
					mButtonArray[i].setTextColor(Color.LTGRAY);
				}
			}
			for (int i = 4; i < mButtonArray.length; i++) {
				mButtonArray[i].setVisibility(View.VISIBLE);
			}
			// Stops any sound from mDxl when editing starts.
			if (mDxl != null) mDxl.stopSound();
		} else {
			if (commit) commitData();
			// Button add
			mBtnAdd.setVisibility(View.GONE);
			mBtnMotionStop.setVisibility(View.VISIBLE);
			mBtnMotionStandUp.setVisibility(View.VISIBLE);
			mBtnMotionInitPos.setVisibility(View.VISIBLE);

			// Drag sort listview disable
			mLv.setDragEnabled(false);

			// Additional button
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mBtnTouch.setAlpha(0.9f);
			} else {
				// 229 of 255 matches the 0.9 alpha used on newer versions.
				mBtnTouch.getBackground().setAlpha(229);
			}
			for (int i = 0; i < 4; i++) {
				mButtonArray[i].setBackgroundResource(android.R.color.transparent);
				try {
					mButtonArray[i].setTextColor("".equals(mButtonList.get(i).text) || !"".equals(mButtonList.get(i).motionPage) ? Color.LTGRAY : Color.GRAY);
				} catch (Exception e) {
					mButtonArray[i].setTextColor(Color.LTGRAY);
				}
			}
		}
		updateAdditionalButton();
	}

	@Override
	public void onClick(View v) {
		if (mEditMode) {
			if (v.getId() == mBtnAdd.getId()) {
				// A new gesture gets the next group number. With 3 groups the number is 4.
				showDialogRowModel(TYPE_ADD, new RowModel(mGestureList.size() + 1, null, null, null));
			}
		} else {
			try {
				if (v.getId() == mBtnMotionStop.getId()) {
					// Each motion button writes its fixed page to the motion-play address.
					// IOException from the write is ignored.
					mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, CustomDynamixel.PAGE_MOTION_STOP);
				} else if (v.getId() == mBtnMotionStandUp.getId()) {
					mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, CustomDynamixel.PAGE_MOTION_STAND_UP);
				} else if (v.getId() == mBtnMotionInitPos.getId()) {
					mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, CustomDynamixel.PAGE_MOTION_INIT_POS);
				}
			} catch (IOException e) {
			}

			// A release within DELAY_BUTTON of ACTION_DOWN counts as a tap and plays once at once.
			// onTouch has already removed the delayed message on ACTION_UP. A hold of 500 ms was
			// played by the delayed message, so nothing more is sent here.
			if (System.currentTimeMillis() - mButtonPressTime < DELAY_BUTTON) {
				RowModel rowModel = null;
				switch (v.getId()) {
					case R.id.label1:
						rowModel = mButtonList.get(4);
						break;
					case R.id.label2:
						rowModel = mButtonList.get(5);
						break;
					case R.id.label3:
						rowModel = mButtonList.get(6);
						break;
					default:
						break;
				}
				if (rowModel != null) {
					try {
						Message msg = new Message();
						// An empty or non-numeric motionPage throws NumberFormatException, so
						// nothing is sent.
						msg.arg1 = Integer.parseInt(rowModel.motionPage);
						msg.what = 0;
						msg.obj = ((TextView) v).getText().toString();
						mButtonHandler.sendMessageDelayed(msg, 0);
					} catch (NumberFormatException e) {
					}
				}
			}
		}
	}

	/**
	 * Tap and hold threshold in milliseconds.
	 */
	private final int DELAY_BUTTON = 300;
	private long mButtonPressTime = 0;
	boolean mButtonPressed = false;
	/**
	 * Plays the page in msg.arg1 when not editing, and shows the toast only for a message still
	 * carrying obj. obj is cleared before copyFrom, so the toast appears once per press. While the
	 * button is held, a copy is re-queued after mDxl.getDelay(), which repeats until onTouch
	 * removes messages with what 0.
	 */
	Handler mButtonHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Fetches the connection again in case it was null when mDxl was set up.
			if (mDxl.mConnection == null) mDxl.setConnection(((ApplicationROBOTIS) mContext).mConnection);
			try {
				if (msg.obj != null) {
					if (mToast != null) mToast.cancel();
					mToast = Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
					mToast.show();
					msg.obj = null;
				}
				if (!mEditMode) mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, msg.arg1);

				if (mButtonPressed) {
					Message newMsg = new Message();
					newMsg.copyFrom(msg);
					mButtonHandler.sendMessageDelayed(newMsg, mDxl.getDelay());
				}
			} catch (IOException | NumberFormatException e) {
			}
			return true;
		}
	});

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mEditMode) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				RowModel rowModel = null;
				switch (v.getId()) {
					case R.id.label1:
						rowModel = mButtonList.get(4);
						break;
					case R.id.label2:
						rowModel = mButtonList.get(5);
						break;
					case R.id.label3:
						rowModel = mButtonList.get(6);
						break;
					case R.id.slope1:
						rowModel = mButtonList.get(0);
						break;
					case R.id.slope2:
						rowModel = mButtonList.get(1);
						break;
					case R.id.slope3:
						rowModel = mButtonList.get(2);
						break;
					case R.id.slope4:
						rowModel = mButtonList.get(3);
						break;
					default:
						break;
				}
				if (rowModel != null) {
					String title = getString(R.string.add_button);
					// Only a slot whose text is exactly "+" gets the add title; any other text,
					// including "", gets the edit title.
					if (!"+".equalsIgnoreCase(rowModel.text)) title = getString(R.string.edit_button);

					new DialogRowModel(getActivity(), ((HomeActivity) getActivity()).mBuckets, title, "BUTTON", rowModel,
							new DialogRowModel.OnOkClickListener() {
								@Override
								public void onOkClick(RowModel rowModel) {
									// Relies on slot itemNo being its position plus one. For
									// example, label1 is index 4 with itemNo 5, so set(4). Both
									// onResume's blanks and commitData's renumbering keep that
									// rule.
									mButtonList.set(rowModel.itemNo - 1, rowModel);
									updateAdditionalButton();
									mIsChanged = true;
								}
							}).show();
				}
			}
		} else {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mButtonPressTime = System.currentTimeMillis();
					mButtonPressed = true;

					RowModel rowModel = null;
					switch (v.getId()) {
						case R.id.label1:
							rowModel = mButtonList.get(4);
							break;
						case R.id.label2:
							rowModel = mButtonList.get(5);
							break;
						case R.id.label3:
							rowModel = mButtonList.get(6);
							break;
						default:
							break;
					}
					if (rowModel != null) {
						try {
							Message msg = new Message();
							msg.arg1 = Integer.parseInt(rowModel.motionPage);
							msg.what = 0;
							msg.obj = ((TextView) v).getText().toString();
							// The delay hands quick taps to onClick. what 0 lets ACTION_UP and
							// ACTION_CANCEL remove this message along with its repeats.
							mButtonHandler.sendMessageDelayed(msg, DELAY_BUTTON);
						} catch (NumberFormatException e2) {
						}
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					mButtonPressed = false;
					// Drops the pending first play and any queued repeat.
					mButtonHandler.removeMessages(0);
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					mButtonPressed = false;
					mButtonHandler.removeMessages(0);
					break;
				}
				default: {
					break;
				}
			}
		}

		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Time of the last tilt-triggered write. Readings within mDxl.getDelay() after it are ignored.
	 */
	private long mActionTime = 0;

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			if (getUserVisibleHint()) {
				if (mDxl.mConnection == null) mDxl.setConnection(((ApplicationROBOTIS) mContext).mConnection);
				if (System.currentTimeMillis() - mActionTime < mDxl.getDelay()) return;

				// Cloned because the SensorEvent values array can be reused by the system for
				// later events.
				float[] valuesClone = event.values.clone();

				if (mBtnTouch.isPressed()) {
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						mGravity = valuesClone;
					}
					if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
						mGeomagnetic = valuesClone;
					}

					if (mGravity != null && mGeomagnetic != null) {
						float R[] = new float[9];
						float I[] = new float[9];
						boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
						if (success) {
							float pitch = 0;
							float roll = 0;
							float azimuth = 0;
							float orientation[] = new float[3];
							SensorManager.getOrientation(R, orientation);
							// getOrientation fills [azimuth, pitch, roll].
							pitch = orientation[1];
							roll = orientation[2];
							azimuth = orientation[0];

							// Radians to degrees. π/2 becomes 90.
							pitch = (float) (pitch * (180.0 / Math.PI));
							roll = (float) (roll * (180.0 / Math.PI));
							azimuth = (float) (azimuth * (180.0 / Math.PI));

							try {
								switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
									// Roll ranges are tested before pitch. Roll 30 with pitch 50
									// picks slot 3, while roll -30 with pitch 50 falls through to
									// the pitch test and picks slot 1.
									case Surface.ROTATION_270:
										// Gaps between the ranges (e.g. roll 80..100) send nothing
										// and leave mActionTime unchanged, so the next reading is
										// tried at once.
										if (100 <= roll && roll <= 180) {
											writeWord(mButtonList.get(2).motionPage);
											mActionTime = System.currentTimeMillis();
										} else if (0 <= roll && roll <= 80) {
											writeWord(mButtonList.get(3).motionPage);
											mActionTime = System.currentTimeMillis();
										} else if (-90 <= pitch && pitch <= -10) {
											writeWord(mButtonList.get(0).motionPage);
											mActionTime = System.currentTimeMillis();
										} else if (10 <= pitch && pitch <= 90) {
											writeWord(mButtonList.get(1).motionPage);
											mActionTime = System.currentTimeMillis();
										}
										break;
									default:
										// Outside the 270 rotation, only tilts with |pitch| <= 70
										// count. |roll| 160..180 picks slot 2, 0..20 picks slot 3,
										// and otherwise the sign of roll picks slot 0 or 1.
										if (Math.abs(pitch) <= 70) {
											// For example, pitch 10 with roll -45 misses both
											// magnitude bands and picks slot 0 by sign. Roll 170
											// picks slot 2, and pitch 80 sends nothing.
											if (160 <= Math.abs(roll) && Math.abs(roll) <= 180) {
												writeWord(mButtonList.get(2).motionPage);
												mActionTime = System.currentTimeMillis();
											} else if (0 <= Math.abs(roll) && Math.abs(roll) <= 20) {
												writeWord(mButtonList.get(3).motionPage);
												mActionTime = System.currentTimeMillis();
											} else if (roll < 0) {
												writeWord(mButtonList.get(0).motionPage);
												mActionTime = System.currentTimeMillis();
											} else if (roll > 0) {
												writeWord(mButtonList.get(1).motionPage);
												mActionTime = System.currentTimeMillis();
											}
										}
										break;
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends nothing in edit mode or when the page is empty or not numeric; both cases are silently
	 * ignored.
	 */
	private void writeWord(String motionPage) {
		if (mDxl.mConnection == null) mDxl.setConnection(((ApplicationROBOTIS) mContext).mConnection);
		try {
			if (!mEditMode) mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, Integer.parseInt(motionPage));
		} catch (IOException | NumberFormatException e) {
		}
	}

	/**
	 * Shows one row per gesture group, using the group's first sample. The edit and train icons
	 * carry "action,position" tags that this class's onClick parses.
	 */
	class FragmentGestureAdapter extends ArrayAdapter<ArrayList<RowModel>> implements OnClickListener {
		private LayoutInflater mInflater;

		public FragmentGestureAdapter(Context context, int resource, ArrayList<ArrayList<RowModel>> items) {
			super(context, resource, items);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void insert(ArrayList<RowModel> object, int index) {
			super.insert(object, index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reusing views
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_handle_gesture, parent, false);
				holder = new ViewHolder();
				holder.itemNo = (TextView) convertView.findViewById(R.id.itemNo);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.etc = (TextView) convertView.findViewById(R.id.etc);

				holder.edit = (ImageView) convertView.findViewById(R.id.edit);
				holder.train = (ImageView) convertView.findViewById(R.id.train);
				holder.imageDrag = (ImageView) convertView.findViewById(R.id.drag_handle);

				holder.edit.setOnClickListener(this);
				holder.train.setOnClickListener(this);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// object item based on the position
			holder.edit.setTag("edit," + position);
			holder.train.setTag("train," + position);

			holder.itemNo.setText(Integer.toString(mGestureList.get(position).get(0).itemNo));
			holder.text.setText(mGestureList.get(position).get(0).text);
			holder.etc.setText(mGestureList.get(position).get(0).etc);

			if (mEditMode) {
				holder.edit.setVisibility(View.VISIBLE);
				holder.train.setVisibility(View.VISIBLE);
				holder.imageDrag.setVisibility(View.VISIBLE);
			} else {
				holder.edit.setVisibility(View.GONE);
				holder.train.setVisibility(View.GONE);
				holder.imageDrag.setVisibility(View.GONE);
			}
			// Same color rule as the slots: LTGRAY when text is empty or a page is set, GRAY for
			// named rows without a page.
			holder.text.setTextColor("".equals(mGestureList.get(position).get(0).text) || !"".equals(mGestureList.get(position).get(0).motionPage) ? Color.LTGRAY
					: Color.GRAY);
			holder.etc.setTextColor("".equals(mGestureList.get(position).get(0).text) || !"".equals(mGestureList.get(position).get(0).motionPage) ? Color.LTGRAY
					: Color.GRAY);
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable; only the edit and train icons respond.
			return false;
		}

		@Override
		public void onClick(View view) {
			if (!mSlidingUpPanel.isExpanded()) {
				String[] tags = ((String) view.getTag()).split(",");

				mClickedLineNo = Integer.parseInt(tags[1]);

				if (mClickedLineNo < mGestureList.size()) {
					if ("edit".equals(tags[0]))
						showDialogRowModel(TYPE_EDIT, mGestureList.get(Integer.parseInt(tags[1])).get(0));
					else if ("train".equals(tags[0])) {
						RowModel rowModel = mGestureList.get(Integer.parseInt(tags[1])).get(0);
						// Train passes a new RowModel with the first sample's four fields, not the
						// stored sample, while edit passes the stored sample itself.
						showDialogRowModel(TYPE_TRAIN, new RowModel(rowModel.itemNo, rowModel.text, rowModel.etc, rowModel.motionPage));
					}
				}
			}
		}
	}

	// gesture dialog popup variable
	int mActionId = -1;
	/**
	 * Set once the service reports a learned gesture. The Ready and cancel handlers use it to
	 * decide whether a recording must be undone.
	 */
	boolean mIsRecorded = false;

	/**
	 * Dialog modes that decide how OK, Ready and cancel change the gesture list and the service.
	 */
	final int TYPE_ADD = 0;
	final int TYPE_EDIT = 1;
	final int TYPE_TRAIN = 2;
	int mType = TYPE_ADD;

	/**
	 * Opens a dialog only when none is showing. Ready starts learn mode and locks the dialog,
	 * onGestureLearned unlocks OK, OK applies the result to mGestureList according to mType, and
	 * cancel stops learn mode and undoes any recording.
	 */
	private void showDialogRowModel(int type, RowModel rowModel) {
		mIsReadyClicked = false;
		if (mDialog == null || !mDialog.isShowing()) {
			mIsRecorded = false;
			mRowModel = rowModel;
			mType = type;
			String title = getString(R.string.add_gesture);

			if (mType == TYPE_EDIT)
				title = getString(R.string.edit_gesture);
			else if (mType == TYPE_TRAIN)
				title = getString(R.string.train_gesture);

			mBuilder = new DialogRowModel(getActivity(), ((HomeActivity) getActivity()).mBuckets, title, "gesture", mRowModel,
					new DialogRowModel.OnOkClickListener() {
						@Override
						public void onOkClick(RowModel rowModel) {
							if (mToast != null) mToast.cancel();
							mToast = Toast.makeText(mContext, rowModel.text, Toast.LENGTH_SHORT);
							mToast.show();

							ArrayList<RowModel> rowModelList = new ArrayList<RowModel>();
							rowModelList.add(rowModel);

							// Add gesture
							if (mType == TYPE_ADD) {
								// The new group goes to the top of the list. With 3 groups it
								// carries itemNo 4, but after commitData numbers groups by
								// position its samples become 1 and the older groups 2 to 4.
								mGestureList.add(0, rowModelList);
								GestureInfo info = new GestureInfo(rowModel.text, Integer.toString(rowModel.itemNo), rowModel.etc, rowModel.motionPage);
								try {
									// Sends the label, description and page to the service under
									// the group's identifier. RemoteException is ignored.
									mRecognitionService.updateInfoByIdentifier(TRAINING_SET, Integer.toString(rowModel.itemNo), info);
								} catch (RemoteException e) {
								}
								mIsChanged = true;
							}
							// Edit gesture
							else if (mType == TYPE_EDIT) {
								// Without a recording, edit renames: every sample in the group
								// takes the new text, etc and page, and the service is updated.
								// After Ready, the group is replaced by the one new row.
								if (!mIsReadyClicked) {
									for (RowModel savedRowModel : mGestureList.get(mClickedLineNo)) {
										savedRowModel.text = rowModel.text;
										savedRowModel.etc = rowModel.etc;
										savedRowModel.motionPage = rowModel.motionPage;
									}
									GestureInfo info = new GestureInfo(rowModel.text, Integer.toString(rowModel.itemNo), rowModel.etc, rowModel.motionPage);
									try {
										mRecognitionService.updateInfoByIdentifier(TRAINING_SET, Integer.toString(rowModel.itemNo), info);
									} catch (RemoteException e) {
									}
								} else {
									mGestureList.set(mClickedLineNo, rowModelList);
								}
								mIsChanged = true;
							}
							// Train gesture
							else if (mType == TYPE_TRAIN) {
								// Training appends the row to the clicked group as another sample.
								mGestureList.get(mClickedLineNo).add(rowModel);
								mIsChanged = true;
							}
							mAdapter.notifyDataSetChanged();
						}
					});

			// isBackuped lives in this per-dialog listener, so the group is backed up once even if
			// Ready is pressed again. A repeated press first cancels the earlier recording. Add
			// uses size + 1, the same number onClick gave the new row while the list is unchanged.
			mBuilder.mReady.setOnClickListener(new View.OnClickListener() {
				boolean isBackuped = false;

				@Override
				public void onClick(View v) {
					mIsReadyClicked = true;
					try {
						if (mIsRecorded) mRecognitionService.cancelGesture(TRAINING_SET);
						if (mType == TYPE_ADD) {
							mRecognitionService.setIdentifier(Integer.toString(mGestureList.size() + 1));
						} else if (mType == TYPE_EDIT) {
							if (!isBackuped) isBackuped = mRecognitionService.backupByIdentifier(TRAINING_SET, Integer.toString(mRowModel.itemNo));
							mRecognitionService.setIdentifier(Integer.toString(mRowModel.itemNo));
						} else if (mType == TYPE_TRAIN) {
							mRecognitionService.setIdentifier(Integer.toString(mRowModel.itemNo));
						}

						mRecognitionService.setDescription(mBuilder.mEtc.getText().toString());
						mRecognitionService.startLearnMode(TRAINING_SET, mBuilder.mText.getText().toString());

						mBuilder.mText.setEnabled(false);
						mBuilder.mEtc.setEnabled(false);
						mBuilder.mMotionPage.setEnabled(false);
						mBuilder.mReady.setEnabled(false);

						// OK stays disabled until onGestureLearned enables it again.
						mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					} catch (RemoteException e) {
					}
				}
			});

			// Training keeps the fields locked, so only a new sample of the same gesture can be
			// recorded.
			if (mType == TYPE_TRAIN) {
				mBuilder.mText.setEnabled(false);
				mBuilder.mEtc.setEnabled(false);
				mBuilder.mMotionPage.setEnabled(false);
			}
			mDialog = mBuilder.show();
			// Edit can confirm a rename without recording, while add and train need a recording
			// before OK is enabled.
			if (mType == TYPE_EDIT)
				mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			else
				mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

			// Stops learn mode. If a recording was made, add and train discard it, while edit
			// deletes the identifier's samples in the service and restores the backup taken by
			// Ready.
			mDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						mRecognitionService.stopLearnMode();
						if (mIsRecorded) {
							if (mType == TYPE_ADD || mType == TYPE_TRAIN) {
								mRecognitionService.cancelGesture(TRAINING_SET);
							} else if (mType == TYPE_EDIT) {
								mRecognitionService.deleteByIdentifier(TRAINING_SET, Integer.toString(mRowModel.itemNo));
								mRecognitionService.recoverBackup(TRAINING_SET);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Also runs the Runnables posted from onGestureLearned. msg.obj must split on "/" into at
	 * least three parts, shown as name, label and grade. what 1 shows them in green and anything
	 * else in red.
	 */
	Handler mRecognitionHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (mToast != null) mToast.cancel();
			mToast = Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);

			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundResource(android.R.drawable.toast_frame);
			TextView tvGestureName = new TextView(mContext);
			tvGestureName.setTextSize(60);
			tvGestureName.setGravity(Gravity.CENTER);
			if (msg.what == 1) tvGestureName.setTextColor(Color.GREEN);
			else tvGestureName.setTextColor(Color.RED);
			tvGestureName.setText(msg.obj.toString().split("/")[0]);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);

			TextView tvEmpty = new TextView(mContext);
			tvEmpty.setLayoutParams(params);
			tvEmpty.setPadding(0, 10, 0, 10);
			tvEmpty.setBackgroundColor(Color.BLACK);

			TextView tvLabel = new TextView(mContext);
			tvLabel.setTextSize(30);
			tvLabel.setGravity(Gravity.CENTER);
			if (msg.what == 1) tvLabel.setTextColor(Color.GREEN);
			else tvLabel.setTextColor(Color.RED);
			tvLabel.setText(msg.obj.toString().split("/")[1]);

			TextView tvGrade = new TextView(mContext);
			tvGrade.setTextSize(60);
			tvGrade.setGravity(Gravity.CENTER);
			if (msg.what == 1) tvGrade.setTextColor(Color.GREEN);
			else tvGrade.setTextColor(Color.RED);
			tvGrade.setText(msg.obj.toString().split("/")[2]);

			layout.addView(tvGestureName);
			layout.addView(tvEmpty);
			layout.addView(tvLabel);
			layout.addView(tvGrade);

			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.setView(layout);
			mToast.show();

			// A result clears the cancel streak. Two wrong results in a row show the help notice
			// unless the user turned it off.
			mCountGestureCancel = 0;
			if (mCountGestureWrong >= 2 && PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_display_gesture_wrong", true))
				displayHelpDialog("pref_display_gesture_wrong");
			return true;
		}
	});

	/**
	 * Colors the state line: recognizing is green, cancel is red, and anything else is black.
	 * Cancels are counted until the next result, so a second one shows the cancel help unless
	 * turned off.
	 */
	Handler mGestureStateHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String state = msg.obj.toString();
			if (state.equals(mContext.getString(R.string.recognition_ing))) {
				mGestureState.setTextColor(Color.GREEN);
			} else if (state.equals(mContext.getString(R.string.recognition_cancel))) {
				mGestureState.setTextColor(Color.RED);
				mCountGestureCancel++;
				if (mCountGestureCancel >= 2 && PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_display_gesture_cancel", true))
					displayHelpDialog("pref_display_gesture_cancel");
			} else {
				mGestureState.setTextColor(Color.BLACK);
			}
			mGestureState.setText(state);
			return true;
		}
	});

	// Handle connection between this fragment and the recognition service
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Sets the active directory, starts classification and registers the listener, then
			// rebuilds and redraws the gesture list from the service.
			mRecognitionService = IGestureRecognitionService.Stub.asInterface(service);
			try {
				mRecognitionService.setActiveDir(RobotisMiniConst.PATH_ROBOTIS_MINI);
				mRecognitionService.startClassificationMode(TRAINING_SET);
				mRecognitionService.registerListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			initGestureList();
			mAdapter.notifyDataSetChanged();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes later unregister attempts fall into their catch blocks.
			mRecognitionService = null;
		}
	};

	/**
	 * This implementation is used to receive callbacks from the service.
	 */
	IBinder gestureListenerStub = new IGestureRecognitionListener.Stub() {
		@Override
		public void onTrainingSetDeleted(String trainingSet) throws RemoteException {
			System.err.println(String.format("Training set %s deleted", trainingSet));
		}

		@Override
		public void onGestureRecording() throws RemoteException {
			Message msg = new Message();
			msg.obj = mContext.getString(R.string.recognition_ing);
			mGestureStateHandler.sendMessage(msg);
		}

		@Override
		public void onGestureRecognized(Distribution distribution) throws RemoteException {
			// Skipped when detached, since getString below needs an attached fragment.
			if (getActivity() == null) return;
			int prefGestureDistance = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("gesture_distance", SettingActivity.GESTURE_DISTANCE_DEFAULT);

			Message msg;
			// A match is accepted when the best distance, cut to an int, is within the preference,
			// or when the preference is GESTURE_DISTANCE_MAX. With threshold 40, distance 8 is
			// perfect (8 ≤ 40 / 4 = 10), 25 is good and 50 is wrong. Any threshold of 10 or less
			// always grades perfect.
			if ((int) distribution.getBestDistance() <= prefGestureDistance || prefGestureDistance == SettingActivity.GESTURE_DISTANCE_MAX) {
				mCountGestureWrong = 0;
				msg = new Message();
				msg.what = 1;
				if (prefGestureDistance <= 10)
					msg.obj = String.format(getString(R.string.gesture_description_result_perfect), distribution.getBestLabel());
				else if ((int) distribution.getBestDistance() <= prefGestureDistance / 4)
					msg.obj = String.format(getString(R.string.gesture_description_result_perfect), distribution.getBestLabel());
				else msg.obj = String.format(getString(R.string.gesture_description_result_good), distribution.getBestLabel());
				mRecognitionHandler.sendMessage(msg);

				if (mDxl.mConnection == null) mDxl.setConnection(((ApplicationROBOTIS) mContext).mConnection);
				try {
					// Finds the group whose number equals the best identifier and plays its first
					// sample's page unless editing. A non-numeric identifier or page is ignored.
					for (ArrayList<RowModel> rowModelList : mGestureList) {
						if (rowModelList.get(0).itemNo == Integer.parseInt(distribution.getBestIdentifier())) {
							if (!mEditMode) mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, Integer.parseInt(rowModelList.get(0).motionPage));
							break;
						}
					}
				} catch (IOException | NumberFormatException e) {
				}
			} else {
				mCountGestureWrong++;
				msg = new Message();
				msg.what = 0;
				msg.obj = String.format(getString(R.string.gesture_description_result_bad), distribution.getBestLabel());
				mRecognitionHandler.sendMessage(msg);
			}

			// After every result the state line returns to waiting.
			msg = new Message();
			msg.obj = mContext.getString(R.string.recognition_wait);
			mGestureStateHandler.sendMessage(msg);
		}

		@Override
		public void onGestureLearned(final String gestureName) throws RemoteException {
			// The views are touched on the main thread, as the other callbacks do through handlers.
			mRecognitionHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						if (mToast != null) mToast.cancel();
						mToast = Toast.makeText(mContext, String.format(getString(R.string.gesture_learned), gestureName), Toast.LENGTH_SHORT);
						mToast.show();
					}
				}
			});

			// Learn mode ends after one recording, and mIsRecorded tells cancel and Ready to undo
			// it.
			mRecognitionService.stopLearnMode();
			mIsRecorded = true;

			if (mRowModel != null) {
				List<Gesture> gestureList = mRecognitionService.getGestureSet(TRAINING_SET);
				// Takes the last gesture in the set as the new recording and stores its values on
				// mRowModel.
				mRowModel.acc = gestureList.get(gestureList.size() - 1).values;
			}
			mRecognitionHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mBuilder != null && mType != TYPE_TRAIN) {
						mBuilder.mText.setEnabled(true);
						mBuilder.mEtc.setEnabled(true);
						mBuilder.mMotionPage.setEnabled(true);
					}
					if (mDialog != null) {
						mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			});

			// Gives a short beep and vibration as feedback; the player releases itself when
			// playback completes.
			MediaPlayer mp = MediaPlayer.create(mContext, R.raw.gesture_beep);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();

			Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(30);
		}

		@Override
		public void onGestureCancel() throws RemoteException {
			// Shows the cancel state at once and the waiting state one second later.
			Message msg = new Message();
			msg.obj = mContext.getString(R.string.recognition_cancel);
			mGestureStateHandler.sendMessage(msg);

			Message msg2 = new Message();
			msg2.obj = mContext.getString(R.string.recognition_wait);
			mGestureStateHandler.sendMessageDelayed(msg2, 1000);
		}
	};

	/**
	 * Row views kept in each list item's tag, so getView can reuse them without calling
	 * findViewById again.
	 */
	protected class ViewHolder {
		public TextView itemNo;
		public TextView text;
		public TextView etc;

		public ImageView edit;
		public ImageView train;
		public ImageView imageDrag;
	}

}
