/*
 * Shows a dimmed, untitled dialog with a progress indicator beside a message. onCreate builds the
 * views in code. setMessage can be called before or after onCreate because the text is kept in
 * mString. startSpin and stopSpin replace the indicator at slot 0 of mProgressLayout with a new
 * ProgressBar and need onCreate to have run first.
 */
package com.prinotra.ui.connection;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinotra.darwinmini.R;

public class BTConnectionDialog extends Dialog implements OnClickListener {
    private LinearLayout mProgressLayout;
    private ProgressBar mProgress;
    private TextView mText;
    private String mString;
    /**
     * Pixel inset used both for the row's side margins and as padding around the indicator.
     */
    private int MARGIN = 20;

    public BTConnectionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        LayoutParams lpWindow = new LayoutParams();
        // FLAG_DIM_BEHIND makes dimAmount take effect, darkening what lies behind the dialog.
        lpWindow.flags = LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        LinearLayout root = new LinearLayout(getContext());
        root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        root.setGravity(Gravity.CENTER);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);

        // Row width is the display width minus a margin on each side, e.g. a 720-pixel display
        // gives 720 - 2*20 = 680.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                getWindow().getWindowManager().getDefaultDisplay().getWidth() - MARGIN * 2, LayoutParams.WRAP_CONTENT);
        mProgressLayout = new LinearLayout(getContext());
        mProgressLayout.setLayoutParams(progressParams);
        mProgressLayout.setGravity(Gravity.CENTER_VERTICAL);

        mProgress = new ProgressBar(getContext());
        mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
        mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);

        mText = new TextView(getContext());
        mText.setPadding(0, 0, MARGIN, 0);
        // Shows any message stored by setMessage before the dialog was created.
        mText.setText(mString);

        // Index 0 keeps the indicator left of the text, the slot startSpin and stopSpin replace.
        mProgressLayout.addView(mProgress, 0);
        mProgressLayout.addView(mText);

        root.addView(mProgressLayout);
    }

    @Override
    public void onClick(View v) {
    }

    public void setMessage(String string) {
        mString = string;
        // Before onCreate mText is null, so the message waits in mString.
        if (mText != null) mText.setText(mString);
    }

    public void startSpin() {
        mProgressLayout.removeViewAt(0);
        mProgress = new ProgressBar(getContext());
        mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
        mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
        mProgressLayout.addView(mProgress, 0);
    }

    public void stopSpin() {
        mProgressLayout.removeViewAt(0);
        mProgress = new ProgressBar(getContext());
        // The replacement bar uses the ic_progress drawable in place of the spinning one.
        mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress));
        mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
        mProgressLayout.addView(mProgress, 0);
    }
}
