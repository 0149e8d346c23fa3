/*
 * Shows a loading image, creates the app folders if they are missing, and after one second opens
 * the device list and finishes. Pressing Back skips the wait, and onDestroy recycles the image's
 * bitmap.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.prinotra.darwinmini.BTDeviceListActivity;

import java.io.File;

public class SplashActivity extends Activity {

	/**
	 * Any message opens the device list and closes the splash screen.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			startActivity(new Intent(SplashActivity.this, BTDeviceListActivity.class));
			finish();
		}
	};
	
	ImageView mImageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);	
		mImageView = (ImageView) findViewById(R.id.lodingPage);
		// The image is decoded into its own bitmap so onDestroy can recycle it.
		mImageView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.loading_page)));

		
       	// mkdirs also creates any missing parent folders.
       	File file = new File(RobotisMiniConst.PATH_ROBOPLUS);
	    if(!file.exists()){
		    file.mkdirs();
		}
        
       	file = new File(RobotisMiniConst.PATH_ROBOTIS_MINI);
	    if(!file.exists()){
		    file.mkdirs();
		}
	    
       	file = new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND);
	    if(!file.exists()){
		    file.mkdirs();
		}
	    
		initialize();
	}

	private void initialize() {

		// Waits 1000 ms before the handler opens the device list.
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public void onBackPressed() {

		// Back skips the wait and opens the device list at once, in place of the delayed message.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {

		((BitmapDrawable)mImageView.getDrawable()).getBitmap().recycle();
		super.onDestroy();
	}
}
