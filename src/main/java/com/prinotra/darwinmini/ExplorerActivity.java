/*
 * Lets the user walk the folder tree from RobotisMiniConst.PATH_ROBOTIS_MINI and returns the
 * absolute path of the chosen .mtnx file under RET_STRING_FILE_PATH with RESULT_OK. showDir
 * rebuilds the list for one folder and records it in mDir. onListItemClick reads the tapped row
 * and either calls showDir again or finishes with the result.
 */
package com.prinotra.darwinmini;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Browses folders from the app folder and returns the path of the motion file (.mtnx) picked.
 * Back returns RESULT_CANCELED.
 */
public class ExplorerActivity extends ListActivity {

	public static final String RET_STRING_FILE_PATH = "ret_string_file_path";

	static final String PARENT = "..";

	File mDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		// ListActivity finds its list by the id android.R.id.list, so the view built here must
		// carry that id.
		listView.setId(android.R.id.list);
		new CustomTitleBar(this, listView).setTitle(R.string.setting_motion_file);
		showDir(new File(RobotisMiniConst.PATH_ROBOTIS_MINI));
	}

	/**
	 * Lists "..", then the sub-folders (ending in "/"), then the .mtnx files, each sorted by name.
	 */
	private void showDir(File dir) {
		mDir = dir;
		ArrayList<String> dirs = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		// listFiles gives null for a folder that can't be read or doesn't exist, which leaves an
		// empty listing with at most the ".." row.
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isDirectory())
					dirs.add(entry.getName() + "/");
				else if (entry.getName().toLowerCase().endsWith(".mtnx"))
					files.add(entry.getName());
			}
		}
		Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
		ArrayList<String> items = new ArrayList<String>();
		if (dir.getParentFile() != null) items.add(PARENT);
		items.addAll(dirs);
		items.addAll(files);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) getListAdapter().getItem(position);
		if (PARENT.equals(name)) {
			showDir(mDir.getParentFile());
		} else if (name.endsWith("/")) {
			// Only folder rows end in "/", since showDir appends it to each directory name.
			showDir(new File(mDir, name));
		} else {
			setResult(RESULT_OK, new Intent().putExtra(RET_STRING_FILE_PATH, new File(mDir, name).getAbsolutePath()));
			finish();
		}
	}
}
