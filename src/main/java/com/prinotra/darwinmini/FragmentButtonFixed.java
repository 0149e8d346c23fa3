/*
 * Shows a fixed grid of 24 buttons, each bound to a RowModel that holds a label and a motion page,
 * and either plays or edits those bindings. onResume loads the saved set through DataUtil into
 * mItemList, one row per button position, and notifyDataSetChanged draws it. Outside edit mode,
 * onTouch and onClick post messages to mButtonHandler, which sends the motion page through
 * CustomDynamixel and repeats it while the button stays down. In edit mode a touch opens
 * DialogRowModel to replace a row, and commitData saves the changed list on hide, on destroy, on a
 * radio change or when edit mode is left with a commit requested.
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
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class FragmentButtonFixed extends Fragment implements View.OnClickListener, View.OnTouchListener {

    final String        EMPTY = "";

    DataUtil            mDataUtil;
    Context             mContext;
    AlertDialog         mDialog;
    RadioGroup          mRadioGroup;
    Toast               mToast;
    /**
     * True makes touches open the row editor instead of playing motions; it is read from the
     * "edit_mode" preference in onCreateView.
     */
    boolean             mEditMode = false;

    // Motion page
    int[]               mRIdBtnList = new int[] {
                            R.id.btn_l_01, R.id.btn_l_02, R.id.btn_l_03, R.id.btn_l_04, R.id.btn_l_05, R.id.btn_l_06, R.id.btn_l_07, R.id.btn_l_08, R.id.btn_l_09, R.id.btn_l_10, R.id.btn_l_11, R.id.btn_l_12,
                            R.id.btn_r_01, R.id.btn_r_02, R.id.btn_r_03, R.id.btn_r_04, R.id.btn_r_05, R.id.btn_r_06, R.id.btn_r_07, R.id.btn_r_08, R.id.btn_r_09, R.id.btn_r_10, R.id.btn_r_11, R.id.btn_r_12
                        };
    /**
     * Filled in onCreateView in the order of mRIdBtnList, so indexes 0 to 11 are the left buttons
     * and 12 to 23 the right ones; each index is also the button's tag and its row position in
     * mItemList.
     */
    Button[]            mBtnList;

    private ArrayList<RowModel> mItemList;

    // Control Module
    CustomDynamixel     mDxl;

    /**
     * Set by any edit and cleared by commitData, so saving only happens after a change.
     */
    boolean             mIsChanged = false;

    /**
     * One 300 ms threshold serves two roles: it is the delay before a held button first plays, and
     * the longest press that onClick still treats as a tap.
     */
    private final int   DELAY_BUTTON = 300;
    private long        mButtonPressTime = 0;

    boolean             mButtonPressed = false;
    /**
     * Runs on the main thread; msg.arg1 carries the motion page and msg.obj the label to show. A
     * held button keeps one message chain alive until ACTION_UP or ACTION_CANCEL clears
     * mButtonPressed and removes pending messages with what 0.
     */
    Handler             mButtonHandler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Check Connection
                                if( mDxl.mConnection == null ) {
                                    // Reattaches the application's shared connection if the
                                    // controller lost it, so a later reconnect is picked up on the
                                    // next press.
                                    mDxl.setConnection(((ApplicationROBOTIS)mContext).mConnection);
                                }   // if

                                try {
                                    // Show Message
                                    if( msg.obj != null ) {
                                        if( mToast != null ) {
                                            mToast.cancel();
                                        }   // if
                                        mToast = Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT);
                                        mToast.show();
                                        // Clearing obj means the copies sent for repeats carry no
                                        // label, so the toast appears only on the first play of a
                                        // hold.
                                        msg.obj = null;
                                    }
                                    if( !mEditMode ) {
                                        // Value 200 is passed to writeWord ahead of the play
                                        // address; in edit mode the message only shows the toast
                                        // and nothing is written.
                                        mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, msg.arg1);
                                    }

                                    // Re-Send ( Check Long-Click )
                                    if( mButtonPressed ) {
                                        Message newMsg = new Message();
                                        newMsg.copyFrom(msg);
                                        // Repeats at the controller's delay, set to REPEAT_DELAY
                                        // in onCreate, for as long as the button stays down.
                                        mButtonHandler.sendMessageDelayed(newMsg, mDxl.getDelay());
                                    }   // if
                                } catch (IOException e) {
                                } catch (NumberFormatException e) {}
                                return true;
                            }
                        } );

    @Override
    public void onAttach(Activity activity) {
        // Keeps the application context, which the code casts to ApplicationROBOTIS for its
        // connection, so the app's Application class must be of that type.
        mContext = activity.getApplicationContext();
        super.onAttach(activity);
    }

    /*
     * Handle Methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItemList = new ArrayList<RowModel>();

        // The run mode comes from the "run_mode" preference, with RUN_MODE_NONE when unset.
        mDxl = new CustomDynamixel(mContext, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("run_mode", HomeActivity.RUN_MODE_NONE));
        mDxl.setDelay(CustomDynamixel.REPEAT_DELAY);
        mDxl.setConnection(((ApplicationROBOTIS)mContext).mConnection);
        // The vibrator and media player attached here are released in onDestroy.
        mDxl.setAdditionalFunction(
                (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE),
                new MediaPlayer());
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreateView has already built mBtnList by the time onResume runs, and loadTraningSet
        // needs its length.
        loadTraningSet();
        notifyDataSetChanged();
    }

    /**
     * Builds exactly one row per button. A stored entry is used only when its itemNo equals its
     * position plus one; for example entries numbered 1, 2, 4 fill positions 0 and 1, leave
     * position 2 blank because 4 is not 3, and position 3 blank because get(3) throws.
     */
    private void loadTraningSet() {
        mDataUtil.loadTrainingSet();
        mItemList.clear();
        for( int index = 0;index < mBtnList.length; index++ ) {
            try {
                if( index == mDataUtil.mDataSet.get(index).itemNo-1 ) {
                    mItemList.add(new RowModel(mDataUtil.mDataSet.get(index).itemNo, mDataUtil.mDataSet.get(index).text, mDataUtil.mDataSet.get(index).etc, mDataUtil.mDataSet.get(index).motionPage));
                } else {
                    mItemList.add(new RowModel(index+1, "", "", ""));
                }
            } catch (Exception e) {
                mItemList.add(new RowModel(index+1, "", "", ""));
            }
        }
    }

    public void notifyDataSetChanged() {
        if( mItemList != null ) {
            for( int index = 0;index < mItemList.size(); index++ ) {
                // A row counts as empty only when both its text and its motion page are empty
                // strings.
                if( "".equalsIgnoreCase(mItemList.get(index).text) && "".equalsIgnoreCase(mItemList.get(index).motionPage)) {
                    if( mEditMode ) {
                        mBtnList[index].setVisibility(View.VISIBLE);
                        mBtnList[index].setText("+");
                    } else {
                        // INVISIBLE rather than GONE keeps the grid layout fixed while hiding
                        // unused buttons.
                        mBtnList[index].setVisibility(View.INVISIBLE);
                    }   // if ~ else
                } else {
                        mBtnList[index].setVisibility(View.VISIBLE);
                        mBtnList[index].setText(mItemList.get(index).text);
                }   // if ~ else
            }   // for
        }   // if
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( mEditMode )
            commitData();

        if( mDxl != null )  mDxl.releaseAdditionalFunction();
    }

    /*
     * Callback Methods
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set-up with Shared Preferences
        mEditMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("edit_mode", mEditMode);

        View view = inflater.inflate(R.layout.fragment_button_fixed_main, null);

        mRadioGroup = (RadioGroup)view.findViewById(R.id.radioGroup1);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mEditMode)
                    commitData();

                // Reloads the set and redraws the buttons through onResume after any pending edits
                // are saved.
                onResume();
            }
        });
        mRadioGroup.getCheckedRadioButtonId();

        // Set-up Buttons
        mBtnList = new Button[mRIdBtnList.length];
        for( int index = 0;index < mRIdBtnList.length;index++ ) {
            mBtnList[index] = (Button)view.findViewById(mRIdBtnList[index]);
            // The tag is the button's index, which onTouch and onClick use to find its row in
            // mItemList.
            mBtnList[index].setTag(Integer.valueOf(index));
            mBtnList[index].setOnClickListener(this);
            mBtnList[index].setOnTouchListener(this);
        }   // for

        // Passing false only applies the mode and never commits during view creation.
        setEditMode(mEditMode, false);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is true only while the fragment is shown, so this runs when a visible page
        // is being hidden, not on the first hint before attach.
        if( isVisible() && !isVisibleToUser ) {
            if( mEditMode )
                commitData();

            if( mDxl!= null )
                mDxl.stopSound();
        }
    }

    /**
     * Renumbers itemNo as 1, 2, 3 and so on in list order, changing the row objects in place, so
     * the next loadTraningSet finds each entry at position itemNo minus one.
     */
    private void commitData() {
        if( mItemList != null && mIsChanged ) {
            int index = 1;
            ArrayList<RowModel> dataSet = new ArrayList<RowModel>();
            for( RowModel rowModel : mItemList ) {
                rowModel.itemNo = index++;
                dataSet.add(rowModel);
            }

            // Save latest data set
            mDataUtil.commitData(dataSet);

            mIsChanged = false;
        }
    }

    /**
     * Commits only when leaving edit mode with commitData true; it does not redraw, so
     * notifyDataSetChanged is needed to show or hide the "+" buttons.
     */
    public void setEditMode(boolean edit_mode, boolean commitData) {
        mEditMode = edit_mode;
        if( !mEditMode && commitData )
            commitData();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if( mEditMode ) {
                // Edit Mode
                if( event.getAction() == MotionEvent.ACTION_UP ) {
                    String title = getString(R.string.add_button);
                    String type = "BUTTON";

                    // The dialog title is chosen from the row's stored text.
                    if( !"+".equalsIgnoreCase(mItemList.get((Integer)v.getTag()).text) ) {
                        title = getString(R.string.edit_button);
                    }   // if

                    // Only one editor dialog is shown at a time; further touches are ignored while
                    // it is open.
                    if( mDialog == null || !mDialog.isShowing() ) {
                        mDialog =
                            new DialogRowModel(getActivity(),
                                    ((HomeActivity)getActivity()).mBuckets,
                                    title, type,
                                    mItemList.get((Integer)v.getTag()),
                                    new DialogRowModel.OnOkClickListener() {
                                        @Override
                                        public void onOkClick(RowModel rowModel) {
                                            mItemList.set((Integer)v.getTag(), rowModel);
                                            mIsChanged = true;
                                            notifyDataSetChanged();
                                        }
                                    }
                            ).show();
                    }   // if
                }   // if
            } else {
                // Touch Event
                switch( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    // Example: a 120 ms tap schedules a play at 300 ms, ACTION_UP removes it, and
                    // onClick sees 120 < 300 and plays once. A 1 s hold plays at 300 ms, then
                    // repeats until release, and onClick then sees 1000 >= 300 and sends nothing
                    // extra.
                    mButtonPressTime = System.currentTimeMillis();
                    mButtonPressed = true;
                    Message msg = new Message();
                    // A motion page that is not a number throws here and is caught below, so no
                    // message is scheduled.
                    msg.arg1 = Integer.parseInt(mItemList.get((Integer)v.getTag()).motionPage);
                    msg.what = 0;
                    msg.obj = mItemList.get((Integer)v.getTag()).text;
                    mButtonHandler.sendMessageDelayed(msg, DELAY_BUTTON);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mButtonPressed = false;
                    mButtonHandler.removeMessages(0);
                    break;
                }   // switch
            }   // if ~ else
        } catch (Exception e) { e.printStackTrace(); }

        // Returning false lets the button still handle the click, so onClick runs after ACTION_UP.
        return false;
    }

    @Override
    public void onClick(View v) {
        if( mEditMode ) {
            // In edit mode a click only marks the set as changed; the dialog from onTouch does the
            // actual edit.
            mIsChanged = true;
        } else {
            if( (System.currentTimeMillis() - mButtonPressTime) < DELAY_BUTTON ) {
                Message msg = new Message();
                msg.arg1 = Integer.parseInt(mItemList.get((Integer)v.getTag()).motionPage);
                msg.what = 0;
                msg.obj = mItemList.get((Integer)v.getTag()).text;
                // A zero delay plays at once, and since mButtonPressed is already false this play
                // does not repeat.
                mButtonHandler.sendMessageDelayed(msg, 0);
            }   // if
        }
    }

    /**
     * Holds references to three text labels and an image view for one row layout.
     */
    protected class ViewHolder {
        public TextView label1;
        public TextView label2;
        public TextView label3;
        public ImageView imageDrag;
    }
}
