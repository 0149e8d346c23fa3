/*
 * Puts the app's custom title layout on an activity and gives access to its title label. Both
 * constructors request the custom-title feature, set the content view and then apply the title
 * layout, the order the window needs. initTitleLabel then makes the label act as a back button and
 * sets it to the app name.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class CustomTitleBar {
	
	Activity mActivity;

	public CustomTitleBar(Activity activity, int contentViewId) {
		this.mActivity = activity;
		init(contentViewId);
	}

	public CustomTitleBar(Activity activity, View contentView) {
		this.mActivity = activity;
		init(contentView);
	}

	/**
	 * Must run before the activity sets any content itself, because the window feature cannot be
	 * requested afterwards.
	 */
	private void init(int contentViewId) {
		
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mActivity.setContentView(contentViewId);
		mActivity.getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		initTitleLabel();
		
	}
	
	private void init(View contentView) {
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mActivity.setContentView(contentView);
		mActivity.getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		
		initTitleLabel();
	}

	private void initTitleLabel() {
		TextView titleLabel = (TextView) mActivity.findViewById(R.id.titleLabel);
		titleLabel.setVisibility(View.VISIBLE);
		// Tapping the title acts like the system back key.
		titleLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mActivity.onBackPressed();
			}
		});
		
		setTitle(-1);
		
	}
	
	// 타이틀 내용 변경
	public void setTitle(int resId) {
		try {
			TextView titleLabel = (TextView) mActivity.findViewById(R.id.titleLabel);
			// Any negative id falls back to the app name; a missing label throws inside the try
			// and is only printed.
			titleLabel.setText(resId<0?R.string.app_name:resId);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	public void setTitle(String text) {
		try {
			TextView titleLabel = (TextView) mActivity.findViewById(R.id.titleLabel);
			titleLabel.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	// 타이틀을 나타내는 TextView 가져오기
	public TextView getTitle() {
		return (TextView) mActivity.findViewById(R.id.titleLabel);
	}
	// 원하는 TextView 가져오기
	public TextView getTextView(int resId) {
		// Returns null if the id is not found in the activity, and the cast throws if the view is
		// not a TextView.
		return (TextView) mActivity.findViewById(resId);
	}

}
