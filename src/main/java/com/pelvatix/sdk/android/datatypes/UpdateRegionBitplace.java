/*
 * Pairs a Bitplace with a distance for use in region updates; the id, latitude, longitude and
 * radius getters read straight from the wrapped bitplace. Static helpers convert between plain
 * Bitplace lists and wrapper lists, and JSON parsing fills the existing bitplace first and then
 * the distance.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRegionBitplace implements Parcelable {

	public static final String DISTANCE = "distance";

	private Bitplace bitplace;
	/**
	 * Stays 0.0 until it is set or parsed.
	 */
	private double distance;

	public UpdateRegionBitplace(Bitplace bitplace) {
		this.bitplace = bitplace;
	}

	public Bitplace getBitplace() {
		return bitplace;
	}

	public void setBitplace(final Bitplace bitplace) {
		this.bitplace = bitplace;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(final double distance) {
		this.distance = distance;
	}

	/**
	 * The delegating getters need a non-null bitplace.
	 */
	public long getBitplaceId() {
		return this.bitplace.getId();
	}

	public String getBitplaceForeignId() {
		return this.bitplace.getForeignId();
	}

	public double getLatitude() {
		return this.bitplace.getLatitude();
	}

	public double getLongitude() {
		return this.bitplace.getLongitude();
	}

	public double getRadius() {
		return this.bitplace.getRadius();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("UpdateRegionBitplace{");
		builder.append("bitplace=").append(this.bitplace);
		builder.append(", distance=").append(this.distance);
		builder.append('}');
		return builder.toString();
	}

	public void fromJSONObject(final JSONObject json) throws JSONException {
		// The bitplace must be set beforehand, since parsing writes into the existing object;
		// optDouble yields NaN when "distance" is absent.
		this.getBitplace().fromJSONObject(json);
		this.setDistance(json.optDouble(DISTANCE));
	}

	public void toJSONObject(final JSONObject json) throws JSONException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The order must match the private constructor: bitplace first, then distance.
		dest.writeParcelable(this.bitplace, flags);
		dest.writeDouble(this.distance);
	}

	public static final Parcelable.Creator<UpdateRegionBitplace> CREATOR = new Parcelable.Creator<UpdateRegionBitplace>() {
		@Override
		public UpdateRegionBitplace createFromParcel(final Parcel source) {
			return new UpdateRegionBitplace(source);
		}

		@Override
		public UpdateRegionBitplace[] newArray(final int size) {
			return new UpdateRegionBitplace[size];
		}
	};

	private UpdateRegionBitplace(final Parcel source) {
		this.bitplace = source.readParcelable(this.getClass().getClassLoader());
		this.distance = source.readDouble();
	}

	/**
	 * Each wrapper gets distance 0.0 and shares the element object rather than a copy; order and
	 * size follow the input list.
	 */
	public static List<UpdateRegionBitplace> asUpdateRegionPelvatix(final List<? extends Bitplace> list) {
		final List<UpdateRegionBitplace> updateRegionBitplaceList = new ArrayList<>(list.size());
		for (final Bitplace element : list) {
			updateRegionBitplaceList.add(new UpdateRegionBitplace(element));
		}
		return updateRegionBitplaceList;
	}

	/**
	 * The inverse of asUpdateRegionPelvatix: unwraps each element in order and drops the
	 * distances.
	 */
	public static List<Bitplace> asPelvatix(final List<UpdateRegionBitplace> list) {
		final List<Bitplace> bitplaceList = new ArrayList<>(list.size());
		for (final UpdateRegionBitplace element : list) {
			bitplaceList.add(element.getBitplace());
		}
		return bitplaceList;
	}
}
