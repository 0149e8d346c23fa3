/*
 * Shows a list of voice commands, each a RowModel with a phrase in text, extra trained phrases in
 * etc separated by commas, and a motion page number. It can also play a motion from spoken input.
 * The list is loaded from DataUtil in onResume and written back by commitData when edit mode is on
 * and mIsChanged is set. The recognizer dialog's dismiss listener does one of two things, chosen
 * by mType. With TYPE_TRAIN it appends new phrases to the row at mClickedLineNo; otherwise it
 * finds a matching row and writes that row's motion page to ADDRESS_MOTION_PLAY through
 * CustomDynamixel. Edit mode, read from the "edit_mode" preference, switches which buttons show,
 * whether rows can be dragged, and whether row icons appear.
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
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
public class FragmentVoice extends Fragment implements View.OnClickListener {

    /**
     * Compared with equals against text, etc and motionPage, and used to strip the brackets from
     * the recognition result string.
     */
    final String EMPTY = "";

    /**
     * Besides the UI, this flag decides whether a recognized command only shows a toast or also
     * plays the motion, and whether lifecycle callbacks save the list.
     */
    boolean mEditMode = false;

    Button mBtnAdd;
    Button mBtnVoiceInput;
    Button mBtnMotionStop;
    Button mBtnMotionStandUp;
    Button mBtnMotionInitPos;

    Context mContext;
    CustomRecognizerDialog mRecognizerDlg;
    DragSortListView mLv;
    ArrayList<RowModel> mItemList;
    DataUtil mDataUtil;
    CustomDynamixel mDxl;
    FragmentVoiceAdapter mAdapter;
    AlertDialog mDialog;

    @Override
    public void onAttach(Activity activity) {
        // The application context is needed later as ApplicationROBOTIS for its connection and for
        // preferences; onCreate reads it, so onAttach must run first.
        mContext = activity.getApplicationContext();
        super.onAttach(activity);
    }

    /*** 수정 처리를 위한 부분  시작 ***/
    int mClickedLineNo = -1;                // mItemList 중 클릭된 row
    /**
     * Set by the Add button and the row icons, and read once in the dismiss listener; only
     * TYPE_TRAIN changes the outcome, so TYPE_ADD and TYPE_EDIT both lead to command matching.
     */
    int mType = 0;                          // 동작종류
    final int TYPE_ADD = 0;               //  motion 추가
    final int TYPE_EDIT = 1;               // motion 변경
    final int TYPE_TRAIN = 2; /* train voice */
    /*** 수정 처리를 위한 부분  끝 ***/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One dialog serves both the voice button and the train icon; all recognition results are
        // handled in this dismiss listener.
        mRecognizerDlg = new CustomRecognizerDialog(this.getActivity());
        mRecognizerDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ArrayList<String> results = mRecognizerDlg.getResultList();

                // Speech Recognizer 결과가 없는 경우
                if (results.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.speech_result_zero), Toast.LENGTH_SHORT).show();
                    mType = TYPE_ADD;
                } else {
                    // voice 학습 시
                    if (mType == TYPE_TRAIN) {

                        String[] trainings;
                        if (mItemList.get(mClickedLineNo).etc != null) {
                            trainings = mItemList.get(mClickedLineNo).etc.split(",");
                        } else {
                            trainings = new String[1];
                        }

                        // 학습 음성 중 이미 등록된 음성은 제거
                        for (int i = results.size() - 1; i >= 0; i--) {
                            for (int j = trainings.length - 1; j >= 0; j--) {
                                try {
                                    if (results.get(i).replace(" ", "").equalsIgnoreCase(trainings[j].replace(" ", ""))) {
                                        results.remove(i);
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // 등록되지 않은 음성이 없는 경우
                        if (results.size() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.speech_no_train_list_description), Toast.LENGTH_SHORT).show();
                        } else {
                            // ArrayList.toString gives "[hi, hey]", and stripping the brackets
                            // leaves "hi, hey"; the space after the comma stays in etc but is
                            // harmless because matching removes spaces.
                            final String result = results.toString().replace("[", EMPTY).replace("]", EMPTY);

                            TextView textView = new TextView(getActivity());
                            textView.setPadding(20, 0, 20, 0);
                            textView.setText(getString(R.string.speech_train_list_description) + "\n\n" + result);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(mItemList.get(mClickedLineNo).text);
                            builder.setView(textView);
                            builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Appends to existing phrases, or starts the list when etc is
                                    // null or empty; for example "hello" plus "hi, hey" becomes
                                    // "hello,hi, hey".
                                    if (mItemList.get(mClickedLineNo).etc != null && !EMPTY.equals(mItemList.get(mClickedLineNo).etc)) {
                                        mItemList.get(mClickedLineNo).etc += "," + result;
                                    } else {
                                        mItemList.get(mClickedLineNo).etc = result;
                                    }
                                    // Marks the list dirty so the next commitData actually writes
                                    // it.
                                    mIsChanged = true;
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                            builder.setNegativeButton(getActivity().getString(R.string.cancel), null);
                            builder.create().show();
                        }
                    }
                    // 음성 시작 시
                    else {
                        // First pass: each result is tried in order against every row's text,
                        // ignoring spaces and case. The first result that matches any row wins,
                        // and among rows the earliest in the list wins.
                        RowModel rowModeTemp = null;
                        // text에서 먼저 일치하는 부분 찾기, 그중 한개만 발췌
                        for (String result : results) {
                            for (RowModel rowModel : mItemList) {
                                if (result.trim().replace(" ", "").equalsIgnoreCase(rowModel.text.trim().replace(" ", ""))) {
                                    rowModeTemp = rowModel;
                                    break;
                                }
                            }
                            if (rowModeTemp != null) {
                                break;
                            }
                        }

                        // etc에서 발견된 부분 찾기, 그중 한개만 발췌
                        if (rowModeTemp == null) {
                            for (String result : results) {
                                for (RowModel rowModel : mItemList) {
                                    // Wrapping both sides in commas makes indexOf match whole
                                    // entries only. For etc "go,go fast", the haystack is
                                    // ",go,gofast,"; "go fast" finds ",gofast," but "fast" does
                                    // not. Unlike the text pass, this comparison is
                                    // case-sensitive.
                                    if (rowModel.etc != null && ("," + rowModel.etc.trim().replace(" ", "") + ",").indexOf("," + result.trim().replace(" ", "") + ",") >= 0) {
                                        rowModeTemp = rowModel;
                                        break;
                                    }
                                }
                                if (rowModeTemp != null) {
                                    break;
                                }
                            }
                        }

                        mAdapter.notifyDataSetChanged();

                        if (rowModeTemp != null) {
                            Toast.makeText(getActivity(), rowModeTemp.text, Toast.LENGTH_SHORT).show();

                            // The connection may not have existed when onCreate ran, so it is
                            // fetched again from the application before writing.
                            if (mDxl.mConnection == null) {
                                mDxl.setConnection(((ApplicationROBOTIS) mContext).mConnection);
                            }

                            try {
                                // In edit mode a match is only announced. An IOException, or a
                                // motionPage that does not parse as an integer, such as an empty
                                // string, is swallowed and nothing is sent.
                                if (!mEditMode)
                                    mDxl.writeWord(200, CustomDynamixel.ADDRESS_MOTION_PLAY, Integer.parseInt(rowModeTemp.motionPage));
                            } catch (IOException | NumberFormatException e) {

                            }
                        } else {
                            // 일치하는 정보가 없는 경우
                            Toast.makeText(getActivity(), getString(R.string.speech_not_mached), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Like an empty result above, this makes the next recognition act as a command
                    // unless training is started again from a row.
                    mType = TYPE_ADD;
                }
            }
        });
        // Holds the stored rows: loadTrainingSet fills mDataSet, and commitData writes a list
        // back.
        mDataUtil = new DataUtil("ROBOTIS MINI vce");

        mItemList = new ArrayList<>();

        // The run mode comes from the "run_mode" preference and defaults to
        // HomeActivity.RUN_MODE_NONE; mContext must already be set.
        mDxl = new CustomDynamixel(mContext, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("run_mode", HomeActivity.RUN_MODE_NONE));
        mDxl.setDelay(CustomDynamixel.REPEAT_DELAY);
        mDxl.setConnection(((ApplicationROBOTIS) mContext).mConnection);
        // The vibrator and a new MediaPlayer are handed to mDxl and released in onDestroy.
        mDxl.setAdditionalFunction((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE), new MediaPlayer());
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload data set
        mDataUtil.loadTrainingSet();
        // Reloading replaces the in-memory list with stored data; onPause has saved pending edits.
        mItemList.clear();
        // The same list object is refilled rather than replaced, because the adapter built in
        // onCreateView wraps it; onCreateView runs before onResume, so mAdapter exists here.
        mItemList.addAll(mDataUtil.mDataSet);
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

        // save data set in database
        if (mEditMode)
            commitData();

        // release vibrator & media player
        if (mDxl != null) {
            // Frees the vibrator and MediaPlayer given to mDxl in onCreate.
            mDxl.releaseAdditionalFunction();
        }
    }

    /**
     * Moves a row by removing it and reinserting it at the target index. For example, dragging
     * from 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A]. The itemNo values are renumbered only
     * when commitData runs.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            RowModel item = mAdapter.getItem(from);

            mAdapter.notifyDataSetChanged();

            mAdapter.remove(item);
            mAdapter.insert(item, to);

            mIsChanged = true;
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(final int which) {
            // A fling removes nothing by itself; the row is deleted only on OK.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_confirm_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mAdapter.remove(mAdapter.getItem(which));
                    mIsChanged = true;
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel and back both refresh the list, so the flung row is drawn again with
                    // its data untouched.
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
            // Near the edge (w above 0.8) the speed is count divided by 0.001, for example 50000
            // for 50 rows; otherwise it grows linearly, for example 5 at w of 0.5.
            if (w > 0.8f) {
                // Traverse all views in a millisecond
                return mAdapter.getCount() / 0.001f;
            } else {
                return 10.0f * w;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Falls back to the current field value when the preference has not been set.
        mEditMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("edit_mode", mEditMode);

        View view = inflater.inflate(R.layout.fragment_voice_main, null);

        // Add Button
        mBtnAdd = (Button) view.findViewById(R.id.add);
        mBtnAdd.setOnClickListener(this);

        // Speech Recognizer Button
        mBtnVoiceInput = (Button) view.findViewById(R.id.voiceInput);
        mBtnVoiceInput.setOnClickListener(this);

        mBtnMotionStop = (Button) view.findViewById(R.id.motionStop);
        mBtnMotionStop.setOnClickListener(this);

        mBtnMotionStandUp = (Button) view.findViewById(R.id.motionStandUp);
        mBtnMotionStandUp.setOnClickListener(this);

        mBtnMotionInitPos = (Button) view.findViewById(R.id.motionInitPos);
        mBtnMotionInitPos.setOnClickListener(this);

        mLv = (DragSortListView) view.findViewById(android.R.id.list);

        mLv.setDropListener(onDrop);
        mLv.setRemoveListener(onRemove);
        mLv.setDragScrollProfile(ssProfile);

        // Drags start only from the drag_handle view, and a fling triggers onRemove.
        DragSortController controller = new DragSortController(mLv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setRemoveEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);

        mLv.setFloatViewManager(controller);
        mLv.setOnTouchListener(controller);
        mLv.setDragEnabled(true);

        // The adapter wraps mItemList directly, so changing the list and calling
        // notifyDataSetChanged is enough to redraw it.
        mAdapter = new FragmentVoiceAdapter(mContext, 0, mItemList);
        mLv.setAdapter(mAdapter);

        // Applies the mode without saving, since nothing has changed yet.
        setEditMode(mEditMode, false);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Handles the fragment being swiped away while it is shown: pending edits are saved and
        // any playing sound is stopped.
        if (isVisible() && !isVisibleToUser) {
            // save data set in database
            if (mEditMode)
                commitData();

            // stop sound
            if (mDxl != null) {
                mDxl.stopSound();
            }
        }
    }

    boolean mIsChanged = false;

    /**
     * Renumbers itemNo as 1..n in the current display order and saves the rows. For [C,A,B] the
     * numbers become 1, 2 and 3 in that order. Nothing happens unless mIsChanged is set, and the
     * flag is cleared after saving.
     */
    private void commitData() {
        // save data in database.
        if (mItemList != null && mIsChanged) {
            int itemNo = 1;
            ArrayList<RowModel> dataSet = new ArrayList<RowModel>();

            for (RowModel rowModel : mItemList) {
                rowModel.itemNo = itemNo++;
                dataSet.add(rowModel);
            }

            mDataUtil.commitData(dataSet);

            mIsChanged = false;
        }
    }

    /**
     * Public so the host can switch modes. Before the views exist only the flag is stored, and
     * onCreateView applies it later. When leaving edit mode, edits are saved only if commit is
     * true.
     */
    public void setEditMode(boolean editMode, boolean commit) {
        mEditMode = editMode;

        if (mBtnAdd != null && mLv != null && mBtnVoiceInput != null) {
            if (mEditMode) {
                mBtnAdd.setVisibility(View.VISIBLE);
                mBtnMotionStop.setVisibility(View.GONE);
                mBtnMotionStandUp.setVisibility(View.GONE);
                mBtnMotionInitPos.setVisibility(View.GONE);
                mLv.setDragEnabled(true);

                // Older versions dim the background drawable instead; 25/255 is about 0.1,
                // matching the alpha used on newer versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mBtnVoiceInput.setAlpha(0.1f);
                } else {
                    mBtnVoiceInput.getBackground().setAlpha(25);
                }

                if (mDxl != null) {
                    mDxl.stopSound();
                }

            } else {
                // save data set in database
                if (commit)
                    commitData();

                mBtnAdd.setVisibility(View.GONE);
                mBtnMotionStop.setVisibility(View.VISIBLE);
                mBtnMotionStandUp.setVisibility(View.VISIBLE);
                mBtnMotionInitPos.setVisibility(View.VISIBLE);
                mLv.setDragEnabled(false);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mBtnVoiceInput.setAlpha(0.9f);
                } else {
                    // 229/255 is about 0.9, matching setAlpha(0.9f) above.
                    mBtnVoiceInput.getBackground().setAlpha(229);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == mBtnAdd.getId()) {
                mType = TYPE_ADD;

                // Avoids stacking a second dialog on one that is still showing.
                if (mDialog == null || !mDialog.isShowing()) {
                    mDialog = new DialogRowModel(getActivity(), ((HomeActivity) getActivity()).mBuckets, /* bucket list */
                            getString(R.string.add_voice), "voice", null, new DialogRowModel.OnOkClickListener() {

                        @Override
                        public void onOkClick(RowModel rowModel) {
                            // New rows go to the top with itemNo size+1 and no trained phrases;
                            // commitData later renumbers them by position.
                            mItemList.add(0, new RowModel(mItemList.size() + 1, rowModel.text, null, rowModel.motionPage));
                            mAdapter.notifyDataSetChanged();
                            mIsChanged = true;
                        }
                    }).create();
                    mDialog.show();
                }
            } else if (v.getId() == mBtnVoiceInput.getId()) {
                // mType is whatever was last set, which is TYPE_ADD after any recognition, so this
                // leads to command matching.
                mRecognizerDlg.show();
            } else if (v.getId() == mBtnMotionStop.getId()) {
                // The stop, stand up and initial position buttons write fixed pages to the same
                // address used for list commands.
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
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    protected class ViewHolder {

        public TextView itemNo;
        public TextView text;
        public TextView etc;
        public ImageView edit;
        public ImageView train;
        public ImageView imageDrag;
    }

    /**
     * Renders rows and handles clicks on a row's edit and train icons, which show only in edit
     * mode.
     */
    class FragmentVoiceAdapter extends ArrayAdapter<RowModel> implements View.OnClickListener {

        private LayoutInflater mInflater;

        public FragmentVoiceAdapter(Context context, int textViewResourceId, ArrayList<RowModel> objects) {
            super(context, textViewResourceId, objects);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void insert(RowModel object, int index) {
            super.insert(object, index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            View view = convertView;

            if (view == null) {
                // Listeners are attached once, when a row view is first inflated.
                view = mInflater.inflate(R.layout.list_item_handle_voice, parent, false);

                holder = new ViewHolder();
                holder.itemNo = (TextView) view.findViewById(R.id.itemNo);
                holder.text = (TextView) view.findViewById(R.id.text);
                holder.etc = (TextView) view.findViewById(R.id.etc);
                holder.edit = (ImageView) view.findViewById(R.id.edit);
                holder.train = (ImageView) view.findViewById(R.id.train);
                holder.imageDrag = (ImageView) view.findViewById(R.id.drag_handle);

                holder.edit.setOnClickListener(this);
                holder.train.setOnClickListener(this);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Recycled views show different positions over time, so the position tag must be
            // refreshed on every bind; onClick reads it back.
            holder.edit.setTag("edit" + "," + position);
            holder.train.setTag("train" + "," + position);

            holder.itemNo.setText(Integer.toString(mItemList.get(position).itemNo));
            holder.text.setText(mItemList.get(position).text);
            holder.etc.setText(mItemList.get(position).etc);


            if (mEditMode) {
                holder.edit.setVisibility(View.VISIBLE);
                holder.train.setVisibility(View.VISIBLE);
                holder.imageDrag.setVisibility(View.VISIBLE);
            } else {
                holder.edit.setVisibility(View.GONE);
                holder.train.setVisibility(View.GONE);
                holder.imageDrag.setVisibility(View.GONE);
            }

            // Both fields use the same condition, the second written in negated form. Each is gray
            // when text is non-empty and motionPage is empty, and light gray otherwise, so they
            // always share a color.
            holder.text.setTextColor(!EMPTY.equals(mItemList.get(position).text) && EMPTY.equals(mItemList.get(position).motionPage) ? Color.GRAY : Color.LTGRAY);
            holder.etc.setTextColor(EMPTY.equals(mItemList.get(position).text) || !EMPTY.equals(mItemList.get(position).motionPage) ? Color.LTGRAY : Color.GRAY);

            return view;
        }

        /**
         * Rows themselves never take clicks; only the edit and train icons react.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public void onClick(View view) {
            // A tag such as "train,3" splits into the action "train" and row 3.
            final String[] tags = ((String) view.getTag()).split(",");
            mClickedLineNo = Integer.parseInt(tags[1]);

            // Guards against a position that is no longer in the list, for example after a row was
            // deleted since the view was bound.
            if (mClickedLineNo < mItemList.size()) {
                mType = TYPE_EDIT;

                if ("edit".equals(tags[0])) {
                    if (mDialog == null || !mDialog.isShowing()) {
                        mDialog = new DialogRowModel(getActivity(), ((HomeActivity) getActivity()).mBuckets, /* bucket list */
                                getString(R.string.edit_voice), "voice", mItemList.get(Integer.parseInt(tags[1])), new DialogRowModel.OnOkClickListener() {
                            @Override
                            public void onOkClick(RowModel rowModel) {
                                // Replaces the row at the same index with the model returned by
                                // the dialog.
                                mItemList.set(Integer.parseInt(tags[1]), rowModel);
                                mIsChanged = true;

                                mAdapter.notifyDataSetChanged();
                            }
                        }).create();
                        mDialog.show();
                    }
                } else if ("train".equals(tags[0])) {
                    // Overrides the TYPE_EDIT set above, so the coming recognition adds phrases to
                    // row mClickedLineNo instead of running a command.
                    mType = TYPE_TRAIN;
                    mRecognizerDlg.show();
                }
            }
        }
    }
}
