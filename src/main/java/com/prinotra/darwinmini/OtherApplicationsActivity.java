/*
 * Shows a text about companion apps with the stored motion file path filled in, and opens a
 * companion app when one of its links is tapped. onCreate builds the linked text in
 * LinkEnabledTextView and registers this activity as its click listener. onTextLinkClick maps the
 * tapped string to an explicit component. If starting that component throws, the matching store
 * page is opened instead.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;

public class OtherApplicationsActivity extends Activity implements TextLinkClickListener {

	CustomTitleBar mTitleBar;
	private LinkEnabledTextView mLinkTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleBar = new CustomTitleBar(this ,R.layout.empty_link);
		mTitleBar.setTitle(R.string.setting_app);


		// Shows "-" when no motion file path has been saved.
		String path = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("motion_file_path", "-");
		
		String text = String.format(getString(R.string.setting_app_text), path);	
		
		mLinkTextView = (LinkEnabledTextView)findViewById(R.id.textView);
		mLinkTextView.setOnTextLinkClickListener(this);

		mLinkTextView.gatherLinksForText(text);
		mLinkTextView.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
		mLinkTextView.setLinkTextColor(Color.BLUE);


        // Links only respond to taps once a LinkMovementMethod is set, so one is installed unless
        // the view already has one or its links are not clickable.
        MovementMethod m = mLinkTextView.getMovementMethod();
        if ((m == null || !(m instanceof LinkMovementMethod))
                && mLinkTextView.getLinksClickable()) {
            mLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
	}

	@Override
	public void onTextLinkClick(View textView, String clickedString) {				
		Intent intent = null;

		try{

			// Strings are compared ignoring case; a string that matches no branch leaves intent
			// null, and nothing starts.
			if("#m.Motion".equalsIgnoreCase(clickedString)){
				intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setComponent(new ComponentName("com.prinotra.motion", 
						"com.prinotra.motion.DirectlyLoadActivity"));

				// Passes this package's name to the target app; the motion file path, when one is
				// saved, goes as the intent data.
				intent.putExtra("packageName", getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String path = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("motion_file_path", null);
				if(path!=null){
					intent.setData(Uri.parse(path));
				}

			}else if("#m.Design".equalsIgnoreCase(clickedString)){

				intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setComponent(new ComponentName("com.prinotra.mdesign", 
						"com.prinotra.mdesign.DirectlyLoadActivity"));

				intent.putExtra("packageName", getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			}else if("#m.Task".equalsIgnoreCase(clickedString)){

				intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setComponent(new ComponentName("com.prinotra.mtask", 
						"com.prinotra.mtask.SourceActivity"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Points the task app at this app's .tsk file under PATH_ROBOTIS_MINI, named after
				// app_name.
				intent.setData(Uri.parse(RobotisMiniConst.PATH_ROBOTIS_MINI + getString(R.string.app_name) + ".tsk"));

			}else if("http://prinotra.com".equalsIgnoreCase(clickedString)){

				// The web link uses a plain view intent and has no store fallback below, since it
				// matches none of the store branches.
				Uri uri  = Uri.parse(clickedString);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				
			}
			
			if( intent != null ){
				startActivity(intent);
			}
			
		}catch ( Exception e) {
			e.printStackTrace();
			
			// app not installed: open its store page instead
			Uri uri = null;
			if("#m.Motion".equalsIgnoreCase(clickedString)){
				uri  = Uri.parse("market://details?id=com.prinotra.motion");
			}else if("#m.Design".equalsIgnoreCase(clickedString)){
				uri  = Uri.parse("market://details?id=com.prinotra.mdesign");
			}else if("#m.Task".equalsIgnoreCase(clickedString)){
				uri  = Uri.parse("market://details?id=com.prinotra.mtask");
			}
			
			if( uri != null ){
				intent = new Intent(Intent.ACTION_VIEW, uri);
				// The store page is opened through the application context, which needs
				// FLAG_ACTIVITY_NEW_TASK to start an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getApplicationContext().startActivity(intent);
				} catch (ActivityNotFoundException storeMissing) {
					// no store app either
					storeMissing.printStackTrace();
				}
			}
		}
	} 
}
