/*
 * Adds a beacon's proximity UUID, major and minor numbers to the base place model. They are read
 * from JSON after the base fields and appended after them in parcels, while JSON output and
 * toString cover only the base fields.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconBitplace extends Bitplace {
    private String proximityUUID;
    private Integer major;
    private Integer minor;

    public BeaconBitplace() {
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public BeaconBitplace setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
        return this;
    }

    public Integer getMajor() {
        return major;
    }

    public BeaconBitplace setMajor(Integer major) {
        this.major = major;
        return this;
    }

    public Integer getMinor() {
        return minor;
    }

    public BeaconBitplace setMinor(Integer minor) {
        this.minor = minor;
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void fromJSONObject(JSONObject bpJSON) throws JSONException {
        super.fromJSONObject(bpJSON);
        setProximityUUID(bpJSON.optString("uuid"));
        // optInt yields 0 for a missing or non-numeric key, so after parsing major and minor are
        // never null, though the default constructor leaves them null.
        setMajor(bpJSON.optInt("major"));
        setMinor(bpJSON.optInt("minor"));
    }

    @Override
    public void toJSONObject(JSONObject requestData) throws JSONException {
        super.toJSONObject(requestData);
    }

    /**
     * Elements are parsed in order; a non-object element makes getJSONObject throw and no list is
     * returned.
     */
    public static List<BeaconBitplace> beaconPelvatixFromJSONArray(JSONArray jsonBps) throws JSONException {
        final int placesCount = jsonBps.length();
        final List<BeaconBitplace> output = new ArrayList<>(placesCount);
        for (int i = 0; i < placesCount; i++) {
            BeaconBitplace beaconBitplace = new BeaconBitplace();
            beaconBitplace.fromJSONObject(jsonBps.getJSONObject(i));
            output.add(beaconBitplace);
        }
        return output;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.proximityUUID);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
    }

    /**
     * Goes through the base default constructor, which sets utcOffset from the device zone, before
     * readFromParcel overwrites it.
     */
    private BeaconBitplace(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Base fields come first, mirroring writeToParcel, which calls super before writing its
        // own three.
        super.readFromParcel(in);
        this.proximityUUID = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
    }

    /**
     * A parcel written by a beacon place must be read with this creator; the base creator would
     * stop before the beacon fields.
     */
    public static final Parcelable.Creator<BeaconBitplace> CREATOR = new Parcelable.Creator<BeaconBitplace>() {
        @Override
        public BeaconBitplace createFromParcel(Parcel source) {
            return new BeaconBitplace(source);
        }

        @Override
        public BeaconBitplace[] newArray(int size) {
            return new BeaconBitplace[size];
        }
    };
}
