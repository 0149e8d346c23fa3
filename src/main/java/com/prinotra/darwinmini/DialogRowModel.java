/*
 * Builds a dialog that creates or edits a RowModel. The dialog body is chosen by type, and its
 * fields are pre-filled from curRowModel. Tapping the title's select text opens a second
 * single-choice list of every bucket's call indexes and flows; picking an entry copies the flow
 * into the label field and the index into the motion page field. On OK, the field contents are
 * packed into a new RowModel that keeps curRowModel's itemNo and acc, or uses -1 and null when
 * creating, and is handed to the listener. Nothing is stored here.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class DialogRowModel extends AlertDialog.Builder {
    public static final String TYPE_BUTTON = "BUTTON";
    public static final String TYPE_GESTURE = "gesture";
    public static final String TYPE_VOICE = "voice";

    /**
     * These are looked up by id in the inflated body. The pre-fill and the OK handler null-check
     * them, so a body layout missing one of these ids is tolerated there.
     */
    public EditText mText;
    public EditText mEtc;
    public EditText mMotionPage;
    public Button mReady;

    View mView = null;
    private TextView mTitle;
    private TextView mSelect;

    /**
     * type must not be null because it is compared with equals. buckets may be null; the list
     * feature then only shows an error toast.
     */
    public DialogRowModel(final Activity activity, final ArrayList<HomeActivity.BucketData> buckets, String title, String type, final RowModel curRowModel, final OnOkClickListener listener) {
        super(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View customTitleView = inflater.inflate(R.layout.dialog_rowmodel_title, null);
        setCustomTitle(customTitleView);
        mTitle = (TextView) customTitleView.findViewById(R.id.title);
        mSelect = (TextView) customTitleView.findViewById(R.id.select);

        mTitle.setText(title);
        // The select text is made visible only when a bucket list was supplied; otherwise its
        // visibility stays as the title layout defines it.
        if (activity != null && buckets != null)
            mSelect.setVisibility(View.VISIBLE);

        mSelect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts only when the finger lifts, and returns true to consume that gesture once
                // the list dialog is shown.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (activity == null) return false;

                    if (buckets == null) {
                        Toast.makeText(activity, R.string.error_read_motion_file, Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    // Sorts the caller's bucket list in place, ignoring case, so the caller sees
                    // the new order afterwards.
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
                                // Call keys are numeric strings. Zero-padding to five digits makes
                                // string order match numeric order: "7" becomes "00007" and "12"
                                // becomes "00012", so 7 comes first. This holds only for keys up
                                // to 99999, and a non-numeric key throws.
                                String intLhs = String.format("%05d", Integer.parseInt(lhs.toString()));
                                String intRhs = String.format("%05d", Integer.parseInt(rhs.toString()));
                                return intLhs.compareToIgnoreCase(intRhs);
                            }
                        });
                        // Flattens all buckets into one list with one map per call key. An entry's
                        // position in mapList equals its row index, which arrives later as which.
                        for (int j = 0; j < call.length; ++j) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("bucket", buckets.get(i).name);
                            map.put("callIndex", call[j].toString());
                            map.put("flow", buckets.get(i).callFolw.get(call[j].toString()));
                            mapList.add(map);
                        }
                    }
                    // The key array and the view-id array are matched by position, so their orders
                    // must stay in step.
                    ListAdapter adapter = new SimpleAdapter(activity, mapList, R.layout.list_item_bucket_list, new String[]{"callIndex", "flow", "bucket"},
                            new int[]{R.id.callIndex, R.id.flow, R.id.bucket});
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    // The first entry starts out checked but is copied into the fields only when
                    // it is tapped.
                    dialog.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mText.setText(mapList.get(which).get("flow").toString());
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

        // Any type other than TYPE_GESTURE or TYPE_VOICE, including TYPE_BUTTON, gets the default
        // body with the button-name hint.
        if (type.equals(TYPE_GESTURE)) {
            mView = inflater.inflate(R.layout.dialog_rowmodel_gesture, null);
            ((EditText) mView.findViewById(R.id.text)).setHint(activity.getString(R.string.gesture_name));
        } else if(type.equals(TYPE_VOICE)) {
            mView = inflater.inflate(R.layout.dialog_rowmodel_default, null);
            ((EditText) mView.findViewById(R.id.text)).setHint(activity.getString(R.string.voice_name));
        } else {
            mView = inflater.inflate(R.layout.dialog_rowmodel_default, null);
            ((EditText) mView.findViewById(R.id.text)).setHint(activity.getString(R.string.button_name));
        }

        mText = (EditText) mView.findViewById(R.id.text);
        mEtc = (EditText)mView.findViewById(R.id.etc);
        mMotionPage = (EditText)mView.findViewById(R.id.motionPage);
        mReady = (Button) mView.findViewById(R.id.btnReady);

        // Fields are pre-filled only when editing. A null field on the model leaves the layout's
        // text unchanged.
        if(curRowModel!=null)
        {
            if(mText!=null && curRowModel.text!=null)
                mText.setText(curRowModel.text);

            if(mEtc!=null && curRowModel.etc!=null)
                mEtc.setText(curRowModel.etc);

            if(mMotionPage!=null && curRowModel.motionPage!=null)
                mMotionPage.setText(curRowModel.motionPage);
        }

        setView(mView);
        setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the label view is missing, the label falls back to "". A missing description
                // or motion page view instead keeps curRowModel's value, or "" when creating.
                String txt = (mText   != null && mText.getText()   != null)  ? mText.getText().toString() : "";
                String etc = (mEtc    != null && mEtc.getText()    != null)  ? mEtc.getText().toString()  : (curRowModel!=null && curRowModel.etc!=null ? curRowModel.etc : "");
                String mtp = (mMotionPage!=null && mMotionPage.getText()!=null)  ? mMotionPage.getText().toString()  : (curRowModel!=null && curRowModel.motionPage!=null ? curRowModel.motionPage : "");

                // An itemNo of -1 marks a new row for the listener. The acc list of the edited row
                // is passed along so its samples are kept.
                listener.onOkClick(new RowModel(curRowModel != null ? curRowModel.itemNo : -1, txt,etc,mtp,curRowModel != null ? curRowModel.acc : null));
            }
        });
        setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The dialog returned here is not kept; callers display the dialog through this builder.
        create();
    }

    public interface OnOkClickListener{

        public void onOkClick(RowModel model);
    }
}
