/*
 * Represents a circular area given by a center and a radius, together with the geo and beacon
 * bitplaces that belong to it. Containment checks compare the Android distance from a location to
 * the center against either the full radius or 90% of it. The two lists and the circle travel
 * through a Parcel in a fixed order.
 */
package com.pelvatix.sdk.android.datatypes;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvatix.sdk.android.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackingRegion implements Parcelable {

	private final List<UpdateRegionBitplace> geoPelvatix = new ArrayList<>();
	private final List<UpdateRegionBitplace> beaconPelvatix = new ArrayList<>();
	private final double latitude;
	private final double longitude;
	private final double radius;

	/**
	 * The given lists are copied into the region's own lists, so later changes to the arguments
	 * don't affect it.
	 */
	public TrackingRegion(final List<UpdateRegionBitplace> geoPelvatix, final List<UpdateRegionBitplace> beaconPelvatix, final double latitude, final double longitude, final double radius) {
		this.geoPelvatix.addAll(geoPelvatix);
		this.beaconPelvatix.addAll(beaconPelvatix);
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	@SuppressWarnings("unused")
	public boolean isLocationInside(final Location location) {
		return isWithinDistance(location, this.radius);
	}

	public boolean isLocationSafelyWithinBoundaries(final Location location) {
		// Applies a 10% margin: with radius 200, a location counts only when it lies less than 180
		// from the center.
		return isWithinDistance(location, this.radius * 0.9d);
	}

	/**
	 * @param location The {@link Location} to check
	 * @param distance The distance to check whether the given location's within
	 * @return {@code true} if the given location is closer than the given distance to the center of this {@link TrackingRegion}, {@code false} otherwise
	 */
	private boolean isWithinDistance(final Location location, final double distance) {
		if (location == null) {
			return false;
		}

		// Calculate the distance from the center to the provided location
		final double distanceFromCenter = location.distanceTo(LocationUtils.makeLocation(this.latitude, this.longitude));

		// The comparison is strict, so a location exactly at the distance is outside; a null
		// location never counts as inside.
		return distanceFromCenter < distance;
	}

	/**
	 * Returns the internal list itself, so edits by the caller change this region.
	 */
	public List<UpdateRegionBitplace> getGeoPelvatix() {
		return this.geoPelvatix;
	}

	public List<UpdateRegionBitplace> getBeaconPelvatix() {
		return this.beaconPelvatix;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public double getRadius() {
		return this.radius;
	}

	@SuppressWarnings("unused")
	@Override
	public int describeContents() {
		return 0;
	}

	@SuppressWarnings("unused")
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Written in the same order the private constructor reads them back.
		dest.writeList(this.geoPelvatix);
		dest.writeList(this.beaconPelvatix);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeDouble(this.radius);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<TrackingRegion> CREATOR = new Parcelable.Creator<TrackingRegion>() {

		@Override
		public TrackingRegion createFromParcel(final Parcel source) {
			return new TrackingRegion(source);
		}

		@Override
		public TrackingRegion[] newArray(final int size) {
			return new TrackingRegion[size];
		}
	};

	private TrackingRegion(final Parcel source) {
		// readArrayList needs the class loader to recreate the UpdateRegionBitplace elements.
		this.geoPelvatix.addAll(source.readArrayList(this.getClass().getClassLoader()));
		this.beaconPelvatix.addAll(source.readArrayList(this.getClass().getClassLoader()));
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		this.radius = source.readDouble();
	}
}
