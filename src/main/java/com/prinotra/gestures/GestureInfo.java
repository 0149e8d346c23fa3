/*
 * Holds four descriptive strings for a gesture (label, identifier, description and motion page)
 * and can be passed between Android components through a Parcel or through Java serialization.
 * CREATOR rebuilds an instance through the private Parcel constructor, which reads the strings in
 * the same order writeToParcel writes them.
 */
package com.prinotra.gestures;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Descriptive data of a gesture.
 */
public class GestureInfo implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;
    public String label;
    public String identifier;
    public String description;
    public String motionPage;

    /**
     * Only the label is set here, so identifier, description and motionPage remain null until
     * assigned.
     */
    public GestureInfo(String label)
    {
    	this.label = label;
    }
    public GestureInfo(String label, String id, String desc, String mp)
    {
    	this.label = label;
    	this.identifier = id;
    	this.description = desc;
    	this.motionPage = mp;
    }
    private GestureInfo(Parcel in)
    {
    	// The reads must follow the exact write order in writeToParcel, because Parcel strings are
    	// positional and carry no field names.
    	label = in.readString();
    	identifier = in.readString();
    	description = in.readString();
    	motionPage = in.readString();
    }
    
    public static final Parcelable.Creator<GestureInfo> CREATOR =
            new Parcelable.Creator<GestureInfo>()
            {
                public GestureInfo[] newArray(int size)
                {
                    return new GestureInfo[size];
                }

                public GestureInfo createFromParcel(Parcel in)
                {
                    return new GestureInfo(in);
                }
            };
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeString(identifier);
		dest.writeString(description);
		dest.writeString(motionPage);
	}
}
