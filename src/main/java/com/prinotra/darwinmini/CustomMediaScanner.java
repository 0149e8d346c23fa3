/*
 * Passes every file and directory under a root to the system media scanner and tracks the
 * progress. scan stores the root and connects; onMediaScannerConnected then walks the tree on a
 * worker thread, may show the progress dialog through the handler, queues each entry and starts
 * the timer. onScanCompleted counts completions down and disconnects at zero. If a countdown is
 * set, it restarts on each completion and disconnects the scanner if no completion arrives in
 * time. When mShowDialog is set, the caller must assign mDialog before the scan.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class CustomMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	
	private MediaScannerConnection mMs;
	private File mFile;
	private ArrayList<File> mFileList;

	int mCompletedNo = 1;
	CountDownTimer mTimer;
	Context mContext;

	int mProgress;
	public ProgressDialog mDialog;
	
	boolean mShowDialog;
	
	Activity mActivity;
	/**
	 * Number of scan requests still outstanding; the worker thread and onScanCompleted both use it
	 * under the instance lock.
	 */
	int mScanFileCount = 0;

	/**
	 * Created on the thread that constructs the scanner and runs on that thread's looper. Message
	 * 1 sizes the dialog to the file list and shows it.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				mProgress = 0;
				mDialog.setMax(mFileList.size());
				mDialog.setProgress(mProgress);
				mDialog.show();
				
				break;
			case 2:
				Toast.makeText(mContext,
						mContext.getString(R.string.loading_list),
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			
			return true;
		}
	});
	
	public CustomMediaScanner(Context context, int forceFinishTimeMillis)

	{
		this.mContext = context;
		this.mMs = new MediaScannerConnection(context, this);

		// A value of zero or less gives no timer, so the scan stops only after every completion
		// has arrived.
		if(forceFinishTimeMillis>0) {
			// 일정 시간 내에 반응이 오지 않으면 강제로 스캔 종료할 수 있도록 타이머를 설정함
			mTimer = new CountDownTimer(forceFinishTimeMillis, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
				}
				
				@Override
				public void onFinish() {
					mMs.disconnect();
				}
			};
		}
	}

	@Override
	public void onMediaScannerConnected() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				recurse(mFile, 0);
				if( mShowDialog )
					mHandler.sendEmptyMessage(1);

				// Every entry is counted before the first is queued, so an early completion cannot
				// bring the count to zero while entries are still being queued.
				synchronized (CustomMediaScanner.this) {
					mScanFileCount = mFileList.size();
				}
				for (File file : mFileList) {

					// Entries reached after a disconnect are skipped.
					if (mMs.isConnected()) {
						
						mMs.scanFile(file.getAbsolutePath(), null);
					}

				}
				
				// The timer starts only after every entry is queued, so queuing time does not
				// count toward the limit.
				if(mTimer!=null) {
					mTimer.start();
				}
			}
		}).start();

	}

	@Override
	public synchronized void onScanCompleted(String path, Uri uri)

	{
		
		mScanFileCount--;
		if( mScanFileCount <= 0 )
		{
			// After the disconnect isConnected is false, so the worker loop queues no further
			// entries.
			mMs.disconnect();
		}
		
		if (mDialog != null) {
			mDialog.setProgress(++mProgress);

			// When progress reaches the list size, the timer is cancelled and set to null so the
			// restart below is skipped.
			if( mDialog.getProgress() == mDialog.getMax())
			{
				mDialog.dismiss();
				if(mTimer!=null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		}
		
		// Each completion restarts the countdown, so the limit applies to the gap between
		// completions, not to the whole scan.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.start();
		}

	}

	public void scan(File f)

	{
		this.mFile = f;

		mFileList = new ArrayList<File>();

		if (mMs.isConnected() == false)

			mMs.connect();

	}

	/**
	 * Adds the directory itself, then each child. A subdirectory is therefore added once by its
	 * parent and again at the start of its own call. For example, a root holding one file and one
	 * empty folder yields root, file, folder, folder: four entries, which become both the dialog
	 * maximum and the completion count. depth is passed down but never read.
	 */
	void recurse(File dirFile, int depth)

	{
		mFileList.add(dirFile);
		String[] str = dirFile.list();
		if (str != null) {
			for (int i = 0; i < str.length; i++) {

				System.out.println(str[i]);

				File ft = new File(dirFile, str[i]);
				mFileList.add(ft);

				if (ft.isDirectory())

					recurse(ft, depth + 1);
			}
		}

	}

	/**
	 * Returns whether the MediaScanner is running
	 * */
	public boolean isMediaScannerRunning() {
		
		// The scanner URI reports the volume being scanned. A non-null value in that column counts
		// as a running scan, and the cursor is closed on both return paths.
		Cursor cursor = mContext.getContentResolver().query(MediaStore.getMediaScannerUri(),

		new String[] { MediaStore.MEDIA_SCANNER_VOLUME },

		null, null, null);

		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int dex = cursor.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME);
				String scannerStatus = cursor.getString(dex);
				if (scannerStatus != null) {
					cursor.close();
					return true;
				}
			}
			cursor.close();
		}

		return false;
	
	}

}
