/*
 * Carries one value, a maximum channel count, between components as a Parcelable that writes and
 * reads that single int.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class UAPreferenceSettings implements Parcelable{
    private final int maxChannelCount;

	/**
	 * No range check is made, so any int, including zero or a negative number, is stored.
	 */
	public UAPreferenceSettings(int maxChannelCount) {
    	this.maxChannelCount = maxChannelCount;
	}
	
	public int getMaxChannelCount() {
		return maxChannelCount;
	}

	@Override
    public int describeContents() {
        return 0;
    }
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This is the only field written, and the private constructor below reads it back.
		out.writeInt(this.maxChannelCount);
	}
	
	public static final Parcelable.Creator<UAPreferenceSettings> CREATOR = new Parcelable.Creator<UAPreferenceSettings>() {
		@Override
		public UAPreferenceSettings createFromParcel(Parcel source) {
			return new UAPreferenceSettings(source);
		}

		@Override
		public UAPreferenceSettings[] newArray(int size) {
			return new UAPreferenceSettings[size];
		}
	};	
	
	private UAPreferenceSettings(Parcel in) {
		this.maxChannelCount = in.readInt();
	}
}
