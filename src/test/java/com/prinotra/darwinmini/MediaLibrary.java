/*
 * Serves audio rows from the static AUDIO list through the ContentProvider interface, so code that
 * queries or deletes media sees only the rows a test put there.
 */
package com.prinotra.darwinmini;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media library for the tests: audio rows of DATA, TITLE, DISPLAY_NAME and
 * MIME_TYPE that queries list and deletes by DATA remove.
 */
public class MediaLibrary extends ContentProvider {

	/**
	 * Each row holds its values in COLUMNS order. The list is static and shared across tests, so a
	 * test clears it before filling it.
	 */
	static final List<String[]> AUDIO = new ArrayList<String[]>();
	static final String[] COLUMNS = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (String[] row : AUDIO) {
			Object[] values = new Object[projection.length];
			// Each projected column is looked up in COLUMNS by name, so a column not in COLUMNS
			// gives index -1 and fails. Selection and sort order are not read, so every row is
			// returned.
			for (int i = 0; i < projection.length; i++) values[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(projection[i])];
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int before = AUDIO.size();
		// Only selectionArgs[0] is used, compared with each row's DATA value at index 0. The
		// selection text is not read.
		AUDIO.removeIf(row -> row[0].equals(selectionArgs[0]));
		// The size difference is the count of rows removed: 3 before and 2 after returns 1.
		return before - AUDIO.size();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
