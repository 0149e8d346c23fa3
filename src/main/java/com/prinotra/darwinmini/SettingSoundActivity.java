/*
 * Lists the sound files kept in the sound folder as rows sorted by number, and each row can play,
 * edit or delete its file. A stored file is named as a five-digit zero-padded number, a dot, and a
 * display name, so "00012.beep.wav" becomes a row with number 12 and name "beep.wav". The add and
 * edit dialogs report back through DialogSound callbacks, which check for a clash on that number,
 * then copy or rename the file, update mItems, re-sort and refresh the adapter. One shared
 * MediaPlayer plays rows, and the rows' isPlaying flags drive the play or stop icons. After a file
 * changes, its MediaStore entry is removed or the folder is rescanned.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SettingSoundActivity extends Activity {

	public static final String PREFIX = "Sound-";
	
	CustomTitleBar mTitleBar; 
	Button mBtnAdd;
	/**
	 * Rows backing the adapter; kept sorted by number after every change, and a row's index is
	 * what the icon tags carry.
	 */
	ArrayList<SoundRowModel> mItems;
	private ListView mListView;
	private SoundAdapter mSoundAdapter;
	/**
	 * The dialog builder and the dialog now shown; onActivityResult passes the picked file to the
	 * builder, and onStatusChanged toggles the shown dialog's OK button.
	 */
	DialogSound mBuilderSound;
	AlertDialog mDialogSound;
	
	/**
	 * One player shared by all rows; it is reset before each new source, so only one sound plays
	 * at a time.
	 */
	MediaPlayer mPlayer;
	
	CustomMediaScanner mCustomMediaScanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTitleBar = new CustomTitleBar(this, R.layout.list_view_sound);
		mTitleBar.setTitle(R.string.setting_sound);
		
		mBtnAdd = (Button) findViewById(R.id.add); 
		mBtnAdd.setOnClickListener(new View.OnClickListener() {		
			
			@Override
			public void onClick(View v) {
				
				mBuilderSound = new DialogSound(SettingSoundActivity.this, 
						getString(R.string.add_sound), 
						null, 
						new DialogSound.OnOkClickListener() {
							
							@Override
							public void onOkClick(int destMotionPage, String destFileName, String srcFilePath ) {

								File folder = new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND);
								// Any file whose name starts with the padded number counts as a
								// clash; for page 7 that is any name starting "00007".
								File[] files = folder.listFiles(new FileFilter() {
									public boolean accept(File pathname) {
										return pathname.getName().toLowerCase().startsWith(String.format("%05d", destMotionPage));
									}
								});
								if(files.length > 0) {
									Toast.makeText(getApplicationContext(), String.format(getString(R.string.duplicated_sound), destMotionPage), Toast.LENGTH_LONG).show();
								}
								else {								
									// For page 7 and name "hello.mp3" this gives the sound folder
									// path plus "00007.hello.mp3".
									String destFilePath = RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND + String.format("%05d", destMotionPage) + "." + destFileName;
									// The copy runs in the background, so the row is added before
									// the file exists; CopyTask removes the row again if the copy
									// fails.
									new CopyTask().execute(srcFilePath, destFilePath);
									
									mItems.add(new SoundRowModel(destMotionPage, destFileName));
									Collections.sort(mItems);
									mSoundAdapter.notifyDataSetChanged();
									
								}	
							}

							@Override
							public void onStatusChanged(boolean enableButtonPositive) {
								 // The button is looked up with null checks, as the dialog may
								 // report a status change before it is shown or has its buttons.
								 if (mDialogSound != null && mDialogSound.getButton(AlertDialog.BUTTON_POSITIVE) != null)
									 mDialogSound.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableButtonPositive);								
							}
				});
				mDialogSound = mBuilderSound.show();
				// A new entry starts with OK disabled; onStatusChanged enables it when the dialog
				// reports its input as usable.
				mDialogSound.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});
		

		// Get sound files in the folder
		File folder = new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND);
		File[] files = folder.listFiles();
        
		// Create sound list
		mItems = new ArrayList<SoundRowModel>();
		for (File file : files) {
			try {
				String fileName = file.getName();
				// A name with no dot makes substring(0, -1) throw, and a non-numeric prefix makes
				// parseInt throw; both are caught below and the file is left out.
				mItems.add(new SoundRowModel(Integer.parseInt(fileName.substring(0, fileName.indexOf("."))), fileName.substring(fileName.indexOf(".") + 1)));
			}catch (NumberFormatException | StringIndexOutOfBoundsException e) {
				// Invalid file format, such as a name with no dot
			}
		}
		Collections.sort(mItems);
        
		// Setting Adapter		
        mSoundAdapter = new SoundAdapter(getApplicationContext(), R.layout.list_item_sound, mItems);
        mListView = (ListView) findViewById(R.id.sounds);
        mListView.setAdapter(mSoundAdapter);
        
        mPlayer = new MediaPlayer();        
        // Stopping is shown by clearing every row's flag, so no row is left with the stop icon.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clears the finished row's stop icon. The row is found by its flag, as rows may have
				// moved since the sound started.
				for (SoundRowModel item : mItems) item.isPlaying = false;
				mSoundAdapter.notifyDataSetChanged();
			}
		});
        
        mCustomMediaScanner = new CustomMediaScanner(getApplicationContext(), 10000);		
	}	
	public void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) mPlayer.release();
	}
	protected void onActivityResult(int req, int res, Intent intent) {
		super.onActivityResult(req, res, intent);
		// The audio picker returns the display name and file path, which the open dialog shows as
		// its chosen source.
		if (res == RESULT_OK && req == ActionPickAudioActivity.REQ_ACTION_PICKER_AUDIO) {
			if (mBuilderSound != null) 
				mBuilderSound.setSelectButtonLabel(intent.getStringExtra(MediaStore.MediaColumns.DISPLAY_NAME), intent.getStringExtra(MediaStore.MediaColumns.DATA));
		}
	}
	
	/**
	 * Builds each row and handles clicks on its three icons through a single listener that reads
	 * the action and row from the clicked view's tag.
	 */
	class SoundAdapter extends ArrayAdapter<SoundRowModel> implements View.OnClickListener {

		private LayoutInflater mInflater;
		@Override
		public boolean isEnabled(int position) {
			// Rows themselves take no clicks; only the play, edit and delete icons act.
			return false;
		}
		public SoundAdapter(Context context, int resource, ArrayList<SoundRowModel> items) {
			super(context, resource, items);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			if(convertView == null) {
				// Listeners are attached only when a view is first inflated; recycled views keep
				// them and only get new tags below.
				convertView = mInflater.inflate(R.layout.list_item_sound, parent, false);			
				viewHolder = new ViewHolder();
				viewHolder.itemNo = (TextView) convertView.findViewById(R.id.itemNo);
				viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
				viewHolder.play = (ImageView) convertView.findViewById(R.id.play);
				viewHolder.edit = (ImageView) convertView.findViewById(R.id.edit);
				viewHolder.delete = (ImageView) convertView.findViewById(R.id.delete);
				
				viewHolder.play.setOnClickListener(this);
				viewHolder.edit.setOnClickListener(this);
				viewHolder.delete.setOnClickListener(this);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}    		        	
			// Tags are rewritten on every bind because a recycled view may now show another row;
			// row 3 gives "play,3", "edit,3" and "delete,3".
			viewHolder.play.setTag("play" + "," + Integer.toString(position));
			viewHolder.edit.setTag("edit" + "," + Integer.toString(position));
			viewHolder.delete.setTag("delete" + "," + Integer.toString(position));
			
			// Play Image
			SoundRowModel rowModel = mItems.get(position);
            if(rowModel.isPlaying)
            	viewHolder.play.setImageResource(R.drawable.ic_stop_up);
            else
            	viewHolder.play.setImageResource(R.drawable.ic_play_up);
            
			// Text
			viewHolder.itemNo.setText(Integer.toString(mSoundAdapter.getItem(position).itemNo));
			viewHolder.fileName.setText(mSoundAdapter.getItem(position).fileName);
			
			return convertView;
		}
		public void onClick(View v) {
			// tags[0] is the action and tags[1] the row index as set in getView.
			String[] tags = v.getTag().toString().split(",");
			
			if("play".equals(tags[0])) {
				int playPosition = Integer.parseInt(tags[1]);
				try {
					// Clicking the row that is playing stops it; any other row takes over playback
					// from whatever played before.
					if(mItems.get(playPosition).isPlaying) {
						mItems.get(playPosition).isPlaying = false;
						mPlayer.reset();
					}
					else {
						// change play state
						for (SoundRowModel item : mItems) item.isPlaying = false;
						mItems.get(playPosition).isPlaying = true;
						
						// play the selected sound
						String destFilePath = RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND + String.format("%05d", mItems.get(Integer.parseInt(tags[1])).itemNo) + "." + mItems.get(Integer.parseInt(tags[1])).fileName;
						mPlayer.reset();
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mPlayer.setDataSource(destFilePath);
						// prepare is synchronous, so the file is opened before start; a missing or
						// unreadable file throws and lands in the catch below.
						mPlayer.prepare();
						mPlayer.start();
					}
					mSoundAdapter.notifyDataSetChanged();
				}
				catch (Exception e) {
					
					// On any failure, no row is left showing the stop icon.
					for (SoundRowModel item : mItems) item.isPlaying = false;
					mSoundAdapter.notifyDataSetChanged();
					e.printStackTrace();
				}
			}
			else if("edit".equals(tags[0])) {

				// The edit dialog is filled from the clicked row, whose index comes from the tag.
				mBuilderSound = new DialogSound(SettingSoundActivity.this, 
						getString(R.string.edit_sound), 
						mItems.get(Integer.parseInt(tags[1])), 
						new DialogSound.OnOkClickListener() {
							
							@Override
							public void onOkClick(int destMotionPage, String destFileName, String srcFilePath ) {

								File folder = new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND);
								File[] files = folder.listFiles(new FileFilter() {
									public boolean accept(File pathname) {
										// The entry's own file is no duplicate.
										return pathname.getName().toLowerCase().startsWith(String.format("%05d", destMotionPage))
												&& !pathname.getName().equals(String.format("%05d", mItems.get(Integer.parseInt(tags[1])).itemNo) + "." + mItems.get(Integer.parseInt(tags[1])).fileName);
									}
								});
								
								// Duplication
								if(files.length > 0) {
									Toast.makeText(getApplicationContext(), String.format(getString(R.string.duplicated_sound), destMotionPage), Toast.LENGTH_LONG).show();
								}
								// Not duplicated
								else {
									String destFilePath = RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND + String.format("%05d", destMotionPage) + "." + destFileName;
									
									// Copy the new source file and remove the old one
									if(srcFilePath != null) {
										new CopyTask().execute(srcFilePath, destFilePath);
										File file = new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND + String.format("%05d", mItems.get(Integer.parseInt(tags[1])).itemNo) + "." + mItems.get(Integer.parseInt(tags[1])).fileName);
										file.delete();
										deleteFromContentResolver(file);
									}
									else {
										File file = new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND + String.format("%05d", mItems.get(Integer.parseInt(tags[1])).itemNo) + "." + mItems.get(Integer.parseInt(tags[1])).fileName);
										deleteFromContentResolver(file);
										file.renameTo(new File(destFilePath));
									}
									// The old row is removed by the tagged index, which must still
									// point at this row when OK is pressed.
									mItems.remove(Integer.parseInt(tags[1]));
									mItems.add(new SoundRowModel(destMotionPage, destFileName));
									Collections.sort(mItems);
									mSoundAdapter.notifyDataSetChanged();
									// The rescan registers the new or renamed file, whose old path
									// was dropped from MediaStore above.
									mCustomMediaScanner.scan(new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND));
								}
							}

							@Override
							public void onStatusChanged(boolean enableButtonPositive) {
								 if (mDialogSound != null && mDialogSound.getButton(AlertDialog.BUTTON_POSITIVE) != null)
									 mDialogSound.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableButtonPositive);								
							}
				});
				
				mDialogSound = mBuilderSound.show();
				// Unlike adding, the edit dialog starts with OK enabled.
				mDialogSound.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
			else if("delete".equals(tags[0])) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingSoundActivity.this);
				builder.setTitle(R.string.delete_confirm_message);
				// The message shows the number unpadded, e.g. "12.beep.wav", while the file on
				// disk is "00012.beep.wav".
				builder.setMessage(mItems.get(Integer.parseInt(tags[1])).itemNo + "." + mItems.get(Integer.parseInt(tags[1])).fileName);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String fileName = String.format("%05d", mItems.get(Integer.parseInt(tags[1])).itemNo) + "." + mItems.get(Integer.parseInt(tags[1])).fileName;
				        File file = new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND, fileName);
				        file.delete();
				        // The file is deleted first and the row afterwards, because the file name
				        // is built from the row.
				        mItems.remove(Integer.parseInt(tags[1]));
				        mSoundAdapter.notifyDataSetChanged();		
				        deleteFromContentResolver(file);
					}
				});
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
			}			
		}
	}
	
	protected class ViewHolder {
		public TextView itemNo;
		public TextView fileName;
		public ImageView play;
		public ImageView edit;
		public ImageView delete;
	}
	
	// Remove the file's entry from MediaStore
	public void deleteFromContentResolver(File file){
		// Deletes every MediaStore audio row whose stored path equals the file's absolute path, so
		// the media library no longer lists it.
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String where = MediaStore.MediaColumns.DATA + "=?";
		if ( uri != null ) {
			getContentResolver().delete(uri, where, new String[]{file.getAbsolutePath()});
		}
	}
	
	// Copies a file into the sound folder while showing progress
	private class CopyTask extends AsyncTask<String, String, Boolean> {     
	    private AlertDialog dialog;
	    /**
	     * Kept so onPostExecute can find the row that belongs to this copy.
	     */
	    private File destFile;

	    protected void onPreExecute() {
	        dialog = new AlertDialog.Builder(SettingSoundActivity.this).create();
	        dialog.setMessage(String.format(getString(R.string.completing_task_percent), 0));
	        dialog.setCancelable(false);
	        try { dialog.show(); } catch (Exception e) { e.printStackTrace(); } 

	    }

	    protected void onProgressUpdate(String... progress) {
	    	// progress[0] is bytes copied and progress[1] the source size; 512 of 2048 bytes shows
	    	// 25 percent.
	    	dialog.setMessage(String.format(getString(R.string.completing_task_percent), (int) (100 * (Float.parseFloat(progress[0]) / Long.parseLong(progress[1])))));
	    }

	    protected Boolean doInBackground(String... paths) {	    	
	    	File srcFile = new File(paths[0]);
	    	destFile = new File(paths[1]);
	    	if(srcFile != null) {
	    		FileInputStream fis = null;
	    		FileOutputStream fos = null;
	    		try {
	    			fis = new FileInputStream(srcFile);
	    			fos = new FileOutputStream(destFile);
	    			byte[] buf = new byte[1024];
	    			float read = 0;
	    			int len;
	    			while ((len = fis.read(buf)) > 0) {
	    				fos.write(buf, 0, len);
	    				read += len;
	    				// Progress is published after each 1024-byte chunk.
	    				publishProgress(Float.toString(read), Long.toString(srcFile.length()));
	    			}
	    			fis.close();
	    			fos.close();       	
	    		} catch(IOException e) {
	    			e.printStackTrace();
	    			// A failed copy deletes the partial destination and returns false, so
	    			// onPostExecute removes its row.
	    			destFile.delete();
	    			return false;
	    		} finally {
	    			try { fis.close(); } catch (Exception e) { }
	    			try { fos.close(); } catch (Exception e) { }
	    		}
	    	}
	    	return true;
	    }

	    protected void onPostExecute(Boolean copied) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    	dialog.setMessage(String.format(getString(R.string.completing_task_percent), 100));
	    	dialog.setCancelable(true);
            if (dialog.isShowing()) { 
                try { dialog.dismiss(); } catch (Exception e) { e.printStackTrace(); } 
            }
        	if (!copied) {
        		// The row added for the copy goes again, as its file is missing.
        		for (int i = mItems.size() - 1; i >= 0; i--) {
        			if (destFile.getName().equals(String.format("%05d", mItems.get(i).itemNo) + "." + mItems.get(i).fileName)) mItems.remove(i);
        		}
        		Toast.makeText(getApplicationContext(), R.string.copy_sound_error, Toast.LENGTH_LONG).show();
        	}
        	mSoundAdapter.notifyDataSetChanged();
        	// Rescans the folder so the copied file is registered with the media library.
        	mCustomMediaScanner.scan(new File(RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND));
	    }

	} 
	
	/**
	 * A list row: file number, display name, and whether it is the one now playing.
	 */
	class SoundRowModel implements Comparable<Object>{
		int itemNo;
		String fileName;
		boolean isPlaying;
		
		SoundRowModel(int itemNo, String fileName) {
			this.itemNo = itemNo;
			this.fileName = fileName;
		}
	
		@Override
		public int compareTo(Object another) {
			// Both numbers are padded to five digits and compared as text, which matches numeric
			// order for 0 to 99999; 7 vs 12 compares "00007" with "00012".
			final String strA = String.format("%05d", itemNo);
	        final String strB = String.format("%05d", ((SoundRowModel)another).itemNo);

	        return strA.compareToIgnoreCase(strB);
		}
	}
}
