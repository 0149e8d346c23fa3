/*
 * Pairs a GestureInfo descriptor with a list of float arrays, one array of coordinates per step of
 * the gesture path, and can be passed between Android components through a Parcel or through Java
 * serialization. The label, identifier, description and motion page accessors all read and write
 * fields of the shared info object. Parceling writes info and then values with writeValue, and the
 * Parcel constructor reads them back in that same order.
 */
package com.prinotra.gestures;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class Gesture implements Serializable, Parcelable
{
	private static final long serialVersionUID = 7148492971634218981L;
	public GestureInfo info; // label, identifier, description, motion page
	public List<float[]> values; // path : multiple steps of coordinates to constitute a gesture

	public Gesture(List<float[]> v, GestureInfo g)
	{
		setValues(v);
		setGestureInfo(g);
	}

	public Gesture(Parcel in) {
		info = (GestureInfo) in.readValue(GestureInfo.class.getClassLoader());
		// The null class loader is passed because the list holds only float arrays, which need no
		// custom class to rebuild.
		values = (List<float[]>) in.readValue(null);
    }

    public void addValue(float[] v)
	{
		// Appends to the same list handed to setValues, because setValues keeps the list itself
		// rather than a copy, so the caller sees the new step.
		values.add(v);
	}

	public void setValues(List<float[]> v)
	{
		values = v;
	}

	/************************* getters ************************/
	public String getLabel()
	{
		return info.label;
	}
	public String getIdentifier() { return info.identifier; }
	public String getDescription() { return info.description; }
	public String getMotionPage() { return info.motionPage; }
	public GestureInfo getGestureInfo() { return info; }
	public List<float[]> getValues() { return values; }

	/************************* setters ************************/
	public void setIdentifier(String s)
	{
		info.identifier = s;
	}
	public void setLabel(String s)
	{
		info.label = s;
	}
	public void setDescription(String s)
	{
		info.description = s;
	}
	public void setMotionPage(String s)
	{
		info.motionPage = s;
	}
	public void setGestureInfo(GestureInfo ginfo) { info = ginfo; }

	/**
	 * x picks the step and axis picks the coordinate within that step's array; getValue(2, 1)
	 * reads index 1 of the third step's array.
	 */
	public float getValue(int x, int axis) 
	{
		return values.get(x)[axis];
	}
	public void setValue(int x, int axis, float val) {
		// Writes into the stored array in place, so every holder of that array sees the change.
		values.get(x)[axis] = val;
	}
	public int length()
	{
		return values.size();
	}

	public static final Parcelable.Creator<Gesture> CREATOR =
			new Parcelable.Creator<Gesture>()
			{
				public Gesture[] newArray(int size)
				{
					return new Gesture[size];
				}

				public Gesture createFromParcel(Parcel in)
				{
					return new Gesture(in);
				}
			};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order must stay info then values to match the Parcel constructor.
		dest.writeValue(info);
		dest.writeValue(values);
	}
}
