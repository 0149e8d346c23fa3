/*
 * Builds a dialog that pairs a motion page number with a sound file. Buckets are loaded through
 * HomeActivity.loadBuckets, and the title's select text opens a list of every bucket's call
 * indexes that fills the motion page field. The sound button starts ActionPickAudioActivity for a
 * result, and the hosting activity must feed the picked label and path back through
 * setSelectButtonLabel. Two flags track whether the motion page is non-empty and whether the
 * button label differs from the placeholder. Each change to either field reports whether both hold
 * through onStatusChanged, and OK sends the parsed page, the label and the stored path to
 * onOkClick.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DialogSound extends AlertDialog.Builder {

    /**
     * Loaded once in the constructor. It is sorted in place each time the selection list opens.
     */
    public ArrayList<HomeActivity.BucketData> mBuckets;

    EditText mMotionPage;
    Button mMotionSoundSelect;
    /**
     * Set only by setSelectButtonLabel. When an existing row is edited it stays null until a new
     * sound is picked, because the constructor copies only the file name into the button.
     */
    String mSelectedPath;

    View mView = null;
    /**
     * Updated by the two text watchers. The listener is told the dialog is ready only while both
     * flags are true.
     */
    boolean isMotionPageSelected = false;
    boolean isSoundSelected = false;
    private TextView mTitle;
    private TextView mSelect;

    public DialogSound(final Activity activity, String title, final SettingSoundActivity.SoundRowModel curRowModel, final OnOkClickListener listener) {
        super(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View customTitleView = inflater.inflate(R.layout.dialog_rowmodel_title, null);
        setCustomTitle(customTitleView);
        mTitle = (TextView) customTitleView.findViewById(R.id.title);
        mSelect = (TextView) customTitleView.findViewById(R.id.select);

        mTitle.setText(title);
        mBuckets = HomeActivity.loadBuckets(activity);

        if (mBuckets != null)
            mSelect.setVisibility(View.VISIBLE);


        mSelect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts only when the finger lifts, and returns true to consume that gesture once
                // the list is shown.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (activity == null) return false;

                    final ArrayList<HomeActivity.BucketData> buckets = mBuckets;

                    if (buckets == null) {
                        Toast.makeText(activity, R.string.error_read_motion_file, Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    Collections.sort(buckets, new Comparator<HomeActivity.BucketData>() {

                        @Override
                        public int compare(HomeActivity.BucketData lhs, HomeActivity.BucketData rhs) {
                            return lhs.name.compareToIgnoreCase(rhs.name);
                        }
                    });

                    final ArrayList<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < buckets.size(); ++i) {
                        Object[] call = buckets.get(i).callFolw.keySet().toArray();
                        Arrays.sort(call, new Comparator() {

                            @Override
                            public int compare(Object lhs, Object rhs) {
                                // Zero-padding to five digits makes string order match numeric
                                // order for keys up to 99999, for example "00007" before "00012".
                                // A non-numeric key throws.
                                String intLhs = String.format("%05d", Integer.parseInt(lhs.toString()));
                                String intRhs = String.format("%05d", Integer.parseInt(rhs.toString()));
                                return intLhs.compareToIgnoreCase(intRhs);
                            }
                        });
                        // Flattens all buckets into one list. An entry's position equals its row
                        // index, which arrives later as which.
                        for (int j = 0; j < call.length; ++j) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("bucket", buckets.get(i).name);
                            map.put("callIndex", call[j].toString());
                            map.put("flow", buckets.get(i).callFolw.get(call[j].toString()));
                            mapList.add(map);
                        }
                    }
                    ListAdapter adapter = new SimpleAdapter(activity, mapList, R.layout.list_item_bucket_list, new String[]{"callIndex", "flow", "bucket"},
                            new int[]{R.id.callIndex, R.id.flow, R.id.bucket});
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the call index is copied, into the motion page field. That
                            // change fires its text watcher and updates the ready status.
                            mMotionPage.setText(mapList.get(which).get("callIndex").toString());

                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                }
                return false;
            }
        });
        mView = inflater.inflate(R.layout.dialog_sound, null);

        mMotionPage = ((EditText) mView.findViewById(R.id.motionPage));
        mMotionPage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text counts as selected, even "abc". Such a value later fails to
                // parse on OK.
                if(s.toString().length()>0)
                    isMotionPageSelected = true;
                else
                    isMotionPageSelected = false;

                if(isMotionPageSelected && isSoundSelected)
                {
                    listener.onStatusChanged(true);
                } else
                    listener.onStatusChanged(false);
            }
        });
        mMotionSoundSelect = (Button)mView.findViewById(R.id.motionSoundSelect);
        // A Button is a TextView, so label changes made by setText here or in setSelectButtonLabel
        // run this watcher.
        mMotionSoundSelect.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The sound counts as selected whenever the label differs in any way from the
                // placeholder string, including by case alone.
                if(!activity.getString(R.string.motion_sound_select).equals(s.toString()))
                    isSoundSelected = true;
                else
                    isSoundSelected = false;

                if(isMotionPageSelected && isSoundSelected)
                    listener.onStatusChanged(true);
                else
                    listener.onStatusChanged(false);

            }
        });
        mMotionSoundSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result comes back to the host activity's onActivityResult under
                // REQ_ACTION_PICKER_AUDIO, not to this builder.
                Intent i = new Intent(activity, ActionPickAudioActivity.class);
                i.putExtra("uri", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                activity.startActivityForResult(i, ActionPickAudioActivity.REQ_ACTION_PICKER_AUDIO);
            }
        });
        // These setText calls already fire both watchers. The check below then reports the status
        // again using the final field values.
        if (curRowModel != null) {
            mMotionPage.setText(Integer.toString(curRowModel.itemNo));
            mMotionSoundSelect.setText(curRowModel.fileName);
        }

        // Example: a new row has an empty page and the placeholder label, so false is reported. An
        // edited row with page 3 and a real file name reports true.
        if(!(mMotionPage.getText().length()>0 && (!activity.getString(R.string.motion_sound_select).equalsIgnoreCase(mMotionSoundSelect.getText().toString()))))
        {
            listener.onStatusChanged(false);
        }
        else
            listener.onStatusChanged(true);
        setTitle(title);
        setView(mView);
        setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A page that does not parse as an int is ignored, so onOkClick is not called,
                // while the positive button still closes the dialog.
                try {
                    listener.onOkClick(Integer.parseInt(mMotionPage.getText().toString()),
                            mMotionSoundSelect.getText().toString(),
                            mSelectedPath);
                } catch (NumberFormatException e) {

                }
            }
        });

        // With a null listener, Cancel only closes the dialog.
        setNegativeButton(activity.getString(R.string.cancel), null);

        create();
    }

    public interface OnOkClickListener{

        public void onOkClick(int id, String fileName,String filePath);

        /**
         * Called with true only while the motion page is non-empty and a sound label other than
         * the placeholder is set.
         */
        public void onStatusChanged(boolean isSelected);
    }

    /**
     * Meant for the host after the audio picker returns. Setting the label runs the button's
     * watcher, which updates the ready status.
     */
    public void setSelectButtonLabel(String label, String path) {
        mMotionSoundSelect.setText(label);
        mSelectedPath = path;
    }
}
