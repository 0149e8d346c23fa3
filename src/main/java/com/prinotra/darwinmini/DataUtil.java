/*
 * Keeps an in-memory list of RowModel records for one named data set and saves or loads it as a
 * line-based text file named after mData with ".dat" added, in the
 * RobotisMiniConst.PATH_ROBOTIS_MINI directory. commitData writes each row as LABEL, IDENTIFIER,
 * DESCRIPTION and MOTION PAGE lines followed by one ACC line per acceleration triple, and
 * loadTrainingSet parses that layout back into a new mDataSet. The delete and update methods
 * change only mDataSet in memory, so their effect reaches the file only when a list is passed to
 * commitData.
 */
package com.prinotra.darwinmini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class DataUtil {

	/**
	 * Replaced in the constructor by a mutable ArrayList, and replaced again by every call to
	 * loadTrainingSet, so references to an older list go stale.
	 */
	protected List<RowModel> mDataSet = Collections.emptyList();
	/**
	 * Base file name; ".dat" is appended in both commitData and loadTrainingSet.
	 */
	String mData;
			
	public DataUtil(String data) {
		mDataSet = new ArrayList<RowModel>();
		this.mData = data;
	}

	/**
	 * Sorts the caller's list in place, then overwrites the whole file. Returns false only when an
	 * IOException is thrown, and the file may then be partly written.
	 */
	public boolean commitData(ArrayList<RowModel> dataSet) {

        Collections.sort(dataSet);

        boolean returnValue = true;
		BufferedWriter out = null;
		try {
			
			out = new BufferedWriter(new FileWriter(new File(RobotisMiniConst.PATH_ROBOTIS_MINI, mData+".dat")));

			for (RowModel row : dataSet) {
				out.write("LABEL:" + row.text);
				out.newLine();

				out.write("IDENTIFIER:" + Integer.toString(row.itemNo));
				out.newLine();

				// A null description or motion page is written as an empty value, so after a
				// reload it reads back as "" instead of null.
				out.write("DESCRIPTION:" + (row.etc == null ? "" : row.etc));
				out.newLine();

				out.write("MOTION PAGE:" + (row.motionPage == null ? "" : row.motionPage));
				out.newLine();

				if (row.acc != null) {
					for (float[] accArr : row.acc) {
						// Each triple is written as, for example, "ACC[1.0, 2.0, 3.0]", the layout
						// that the ACC branch of loadTrainingSet splits apart.
						out.write("ACC" + Arrays.toString(accArr));
						out.newLine();
					}
				}
			}

			out.flush();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
			returnValue = false;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		return returnValue;
	}

	/**
	 * Any exception, such as a missing file, a field line before the first LABEL, or an ACC line
	 * with fewer than three values, discards every row read so far and leaves an empty list.
	 */
	public void loadTrainingSet() {

		RowModel cur = null;
		BufferedReader in = null;
		try {

			mDataSet = new ArrayList<RowModel>();

			String strVal = "";
			in = new BufferedReader(new FileReader(new File(RobotisMiniConst.PATH_ROBOTIS_MINI, mData+".dat")));
			// lines following a '#' line are ignored until the next LABEL
			boolean isComment = false;
			while (in.ready()) {
				String line = in.readLine();
				if(line.startsWith("#"))
				{
					isComment = true;
					continue;
				}
				if (line.startsWith("LABEL:")) {
					isComment = false;
					// replaceAll removes every match, not only the prefix. For example,
					// "LABEL:LABEL:x" becomes the label "x".
					strVal = line.replaceAll("LABEL:", "");
					cur = new RowModel(strVal);
					mDataSet.add(cur);
				} else if (line.startsWith("IDENTIFIER:") && !isComment) {
					strVal = line.replaceAll("IDENTIFIER:", "");
					// An identifier that does not parse is ignored, so the row keeps whatever
					// itemNo its constructor gave it.
					try { 
						cur.itemNo = Integer.parseInt(strVal);
					} catch (Exception e) {
						
					}
				} else if (line.startsWith("DESCRIPTION:") && !isComment) {
					strVal = line.replaceAll("DESCRIPTION:", "");
					cur.etc = strVal;
				} else if (line.startsWith("MOTION PAGE:") && !isComment) {
					strVal = line.replaceAll("MOTION PAGE:", "");
					cur.motionPage = strVal;
				} else if (line.startsWith("ACC") && !isComment) {
					// Example: "ACC[1.0, 2.0, 3.0]" becomes "1.0, 2.0, 3.0", which splits into
					// "1.0", " 2.0" and " 3.0". Float.parseFloat ignores the leading spaces.
					// Values after the third are dropped.
					String[] strValue = (line.replaceAll("ACC", "")).replaceAll("\\[", "").replaceAll("\\]", "").split(",");
					cur.acc.add(new float[]{Float.parseFloat(strValue[0]), Float.parseFloat(strValue[1]), Float.parseFloat(strValue[2])});
				}
			}
			in.close();

		} catch (Exception e) {
			mDataSet = new ArrayList<RowModel>();
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		// Runs even after a failed load, when it only sorts the empty list.
		Collections.sort(mDataSet);
	}

	/**
	 * Removes every row carrying id, not only the first. Returns true if at least one row was
	 * removed.
	 */
	public boolean deleteByIdentifier(int id) {
		boolean successDone = false;
		ListIterator<RowModel> iterator = mDataSet.listIterator();
		while (iterator.hasNext()) {
			RowModel row = iterator.next();
			if (row.itemNo == id) {
				iterator.remove();
				successDone = true;
			}
		}
		return successDone;
	}

	/**
	 * Renumbers every row with oldId and does not check whether newId is already in use, so two
	 * rows can end up sharing an identifier.
	 */
	public boolean updateIdentifier(int oldId, int newId) {
		boolean successDone = false;
		ListIterator<RowModel> iterator = mDataSet.listIterator();
		while (iterator.hasNext()) {
			RowModel row = iterator.next();
			if (row.itemNo == oldId) {
                row.itemNo = newId;
				successDone = true;
			}
		}
		return successDone;
	}

	/**
	 * Overwrites both the label and the description of every matching row. Passing null for desc
	 * makes commitData later write it as empty.
	 */
	public boolean updateInfoByIdentifier(int id, String label, String desc) {
		boolean successDone = false;
		ListIterator<RowModel> iterator = mDataSet.listIterator();
		while (iterator.hasNext()) {
			RowModel row = iterator.next();
			if (row.itemNo == id) {
				row.text = label;
                row.etc = desc;
				successDone = true;
			}
		}
		return successDone;
	}
	
}
