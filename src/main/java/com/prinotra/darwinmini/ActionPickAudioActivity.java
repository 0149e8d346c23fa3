package com.prinotra.darwinmini;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class ActionPickAudioActivity extends ListActivity {

	public static int REQ_ACTION_PICKER_AUDIO = 1 ;

	MediaPlayer mPlayer;
	CustomTitleBar mTitleBar;
	int oldPlayposition = -1;
	private ArrayList<AudioRowModel> mAudioList;
	Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Audio play completion, list item change
				mAudioList.get(oldPlayposition).isPlaying = false;
				((AudioViewAdapter) getListAdapter()).notifyDataSetChanged();
				oldPlayposition = -1;
			}
		});

		mAudioList = new ArrayList<AudioRowModel>();
		Uri uri = null;
		if (getIntent() == null) {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else {
			try {
				// If parsing the "uri" extra throws, the external audio table is used instead.
				uri = Uri.parse(getIntent().getStringExtra("uri"));
			} catch (Exception e) {
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
		}
		initList(uri);

		setListAdapter(new AudioViewAdapter(this));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the native player and the cursor opened by initList.
		if (mPlayer != null) {
			mPlayer.release();
		}
		if (mCursor != null) {
			mCursor.close();
		}
	}

	private void initList(Uri uri) {

		String prevTitle = "", prevFileName = "";

		String[] projection = { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.MIME_TYPE, };
		// Sorts by display name, then by title descending; DESC applies to the title only.
		String orderby = MediaStore.Audio.Media.DISPLAY_NAME + ", "
				+ MediaStore.Audio.Media.TITLE + " DESC";
		mCursor = managedQuery(uri, projection, null, null, orderby);
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				// Rows whose title and display name both match the previous row, ignoring case,
				// are skipped. This only removes duplicates because the ORDER BY puts equal pairs
				// next to each other. A missing title or name compares as "null".
				if (!prevTitle.equalsIgnoreCase(String.valueOf(mCursor.getString(1)))
						|| !prevFileName.equalsIgnoreCase(String.valueOf(mCursor.getString(2)))) {

					mAudioList.add(new AudioRowModel(mCursor.getString(0),
							mCursor.getString(1), mCursor.getString(2), mCursor
									.getString(3)));

				}
				prevTitle = String.valueOf(mCursor.getString(1));
				prevFileName = String.valueOf(mCursor.getString(2));
			}
		}
		// The final list order is by file name, ignoring case, as defined in
		// AudioRowModel.compareTo.
		Collections.sort(mAudioList);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The chosen row is returned under the same MediaStore column names used in the query.
		Intent intent = new Intent();
		intent.putExtra(MediaStore.Audio.Media.DATA,
				mAudioList.get(position).path);

		intent.putExtra(MediaStore.Audio.Media.TITLE,
				mAudioList.get(position).title);
		intent.putExtra(MediaStore.Audio.Media.DISPLAY_NAME,
				mAudioList.get(position).fileName);
		intent.putExtra(MediaStore.Audio.Media.MIME_TYPE,
				mAudioList.get(position).mimeType);
		setResult(RESULT_OK, intent);

		finish();
	}

	public class AudioRowModel implements Comparable<Object> {
		String path;
		String title;
		String fileName;
		String mimeType;
		boolean isPlaying;

		AudioRowModel(String path, String title, String fileName, String mimeType) {
			this.path = path;
			this.title = title;
			this.fileName = fileName;
			this.mimeType = mimeType;
			isPlaying = false;
		}

		@Override
		public int compareTo(Object another) {
			// A null file name compares as empty. The argument must be an AudioRowModel, or the
			// cast throws ClassCastException.
			String name1 = "", name2 = "";
			if (this.fileName != null)
				name1 = this.fileName;
			if (((AudioRowModel) another).fileName != null)
				name2 = ((AudioRowModel) another).fileName;
			return name1.compareToIgnoreCase(name2);
		}
	}

	private class AudioViewAdapter extends BaseAdapter implements
			OnClickListener {

		private LayoutInflater mInflater;

		public AudioViewAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mAudioList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row model.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is
			// no need to reinflate it. We only inflate a new View when
			// convertView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_audio,
						parent, false);
				// Creates a ViewHolder and store references to the children
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.thumbnailImage);
				holder.label1 = (TextView) convertView.findViewById(R.id.label1);
				holder.label2 = (TextView) convertView.findViewById(R.id.label2);

				// Bind the data efficiently with the holder.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			AudioRowModel rowModel = mAudioList.get(position);
			holder.imageView.setOnClickListener(this);
			// Views are recycled, so the position tag and the play/stop icon must be rebound on
			// every call.
			holder.imageView.setTag(position);
			if (rowModel.isPlaying)
				holder.imageView.setImageResource(R.drawable.ic_stop_up);
			else
				holder.imageView.setImageResource(R.drawable.ic_play_up);

			holder.label1.setText(rowModel.title);
			holder.label2.setText(rowModel.fileName);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag holds the row position set in getView, so a click maps back to its list
			// entry.
			int playPosition = Integer.parseInt(v.getTag().toString());
			try {
				// Clicking the row that is playing stops it; any other row replaces the current
				// track.
				if (playPosition == oldPlayposition) {
					// Audio stop while playing
					mAudioList.get(playPosition).isPlaying = false;
					mPlayer.reset();
					oldPlayposition = -1;
				} else {
					// Audio play start
					if (oldPlayposition >= 0) // Set previous playing item to off
						mAudioList.get(oldPlayposition).isPlaying = false;
					mAudioList.get(playPosition).isPlaying = true;
					// reset() returns the player to the idle state, which setDataSource()
					// requires, even while another track is playing.
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setDataSource(mAudioList.get(playPosition).path);
					mPlayer.prepare();
					mPlayer.start();

					oldPlayposition = playPosition;
				}
				((AudioViewAdapter) getListAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				// Audio service error
				if (oldPlayposition >= 0) {
					mAudioList.get(oldPlayposition).isPlaying = false;
				}
				mAudioList.get(playPosition).isPlaying = false;
				// The player was reset, so no row is playing now.
				oldPlayposition = -1;
				((AudioViewAdapter) getListAdapter()).notifyDataSetChanged();
				e.printStackTrace();
			}
		}

	}

	protected class ViewHolder {
		public ImageView imageView;
		public TextView label1;
		public TextView label2;
	}
}
