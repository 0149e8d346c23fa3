/*
 * Keeps only the nearest sample seen during one classification and carries it across processes as
 * a Parcelable.
 */
package com.prinotra.gestures.classifier;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of one classification: the sample nearest to the recorded gesture.
 */
public class Distribution implements Parcelable {

	private String bestLabel;
	private String bestIdentifier;
	/**
	 * Starting at Double.MAX_VALUE lets the first finite distance win; an infinite or NaN distance
	 * never wins.
	 */
	private double bestDistance = Double.MAX_VALUE;

	public Distribution() {
	}

	/**
	 * Keeps the entry when it is nearer than the best so far.
	 */
	public void addEntry(String label, String identifier, double distance) {
		// The comparison is strict, so on a tie the earlier entry stays.
		if (distance < bestDistance) {
			bestLabel = label;
			bestIdentifier = identifier;
			bestDistance = distance;
		}
	}

	public String getBestLabel() {
		return bestLabel;
	}

	/**
	 * Null until an entry is accepted, or when the accepted entry had no identifier.
	 */
	public String getBestIdentifier() {
		return bestIdentifier;
	}

	public double getBestDistance() {
		return bestDistance;
	}

	/**
	 * Reads in the order writeToParcel writes (label, identifier, distance), so the two must
	 * change together.
	 */
	private Distribution(Parcel in) {
		bestLabel = in.readString();
		bestIdentifier = in.readString();
		bestDistance = in.readDouble();
	}

	public static final Parcelable.Creator<Distribution> CREATOR = new Parcelable.Creator<Distribution>() {
		public Distribution createFromParcel(Parcel in) {
			return new Distribution(in);
		}

		public Distribution[] newArray(int size) {
			return new Distribution[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bestLabel);
		dest.writeString(bestIdentifier);
		dest.writeDouble(bestDistance);
	}
}
