/*
 * Untitled dialog that dims what is behind it and shows a progress indicator beside a text message
 * in one row. The message may be set before the dialog is created: it is kept in mString and
 * applied once the text view exists. startSpin and stopSpin swap the indicator between the custom
 * indeterminate drawable and the ic_progress drawable, and need onCreate to have run first.
 */
package com.prinotra.darwinmini;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BTConnectionDialog extends Dialog implements View.OnClickListener {
	
	private LinearLayout mProgressLayout;
	private ProgressBar mProgress;
	private String mString;
	private TextView mText;
	private int MARGIN = 20;

	public BTConnectionDialog(Context context) {
		super(context);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
		// Must come before super.onCreate and setContentView for the title to be dropped.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        
	    WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
	    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    lpWindow.dimAmount = 0.8f;
	    getWindow().setAttributes(lpWindow);

	    LinearLayout root = new LinearLayout(getContext());
	    root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    root.setGravity(Gravity.CENTER);
	    root.setOrientation(LinearLayout.VERTICAL);
	    setContentView(root);
	    
	    // The row is the display width minus MARGIN on both sides; a 720 px display gives 680 px.
	    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(getWindow().getWindowManager().getDefaultDisplay().getWidth() - MARGIN *2, LinearLayout.LayoutParams.WRAP_CONTENT);
	    mProgressLayout = new LinearLayout(getContext());
	    mProgressLayout.setLayoutParams(progressParams);
	    mProgressLayout.setGravity(Gravity.CENTER_VERTICAL);
	    
	    mProgress = new ProgressBar(getContext());
	    mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
	    mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
	    
	    mText = new TextView(getContext());
	    mText.setPadding(0, 0, MARGIN, 0);
	    mText.setText(mString);
	    
	    // The indicator sits at index 0, the slot that startSpin and stopSpin replace.
	    mProgressLayout.addView(mProgress, 0);
		mProgressLayout.addView(mText);
	    root.addView(mProgressLayout);
    }
	
	public void setMessage(String string) {
		mString = string;
		// Before onCreate the text view does not exist, so only mString is stored.
		if (mText != null) {
			mText.setText(mString);
		}
	}
	
	public void startSpin() {
		// mProgressLayout is null before onCreate, so calling this earlier throws
		// NullPointerException.
		mProgressLayout.removeViewAt(0);
		mProgress = new ProgressBar(getContext());
	    mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
	    mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgressLayout.addView(mProgress, 0);
	}

	public void stopSpin() {
		mProgressLayout.removeViewAt(0);
		mProgress = new ProgressBar(getContext());
	    mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress));
	    mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
	    mProgressLayout.addView(mProgress, 0);
	}

}
