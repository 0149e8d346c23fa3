/*
 * Holds one numbered row: a label, an extra string, a motion page kept as text, and optional float
 * samples in acc.
 */
package com.prinotra.darwinmini;

import java.util.List;

public class RowModel  implements Comparable<Object>{

	List<float[]> acc;

	int itemNo = 0;		// item number

	String text;

	String etc;			

	String motionPage;
	
	RowModel(String text) {

		this.text = text;

	}

	RowModel(int itemNo, String text, String etc, String nsMotion) {
		super();
		this.itemNo = itemNo;
		this.text = text;
		this.etc = etc;
		this.motionPage = nsMotion;

	}

	RowModel(int itemNo, String text, String etc, String nsMotion, List<float[]> acc) {
		super();
		this.itemNo = itemNo;
		this.text = text;
		this.etc = etc;
		this.motionPage = nsMotion;
		this.acc = acc;
	}

	/**
	 * Compares itemNo as five-digit zero-padded strings, so 9 sorts before 10 ("00009" < "00010").
	 * another must be a RowModel, or the cast throws.
	 */
	@Override
	public int compareTo(Object another) {
		String s1 = String.format("%05d", this.itemNo);
		String s2 = String.format("%05d", ((RowModel)another).itemNo);
		return s1.compareToIgnoreCase(s2);
	}
}
