/*
 * Builds a Location from latitude and longitude only; accuracy, time and other fields keep their
 * defaults.
 */
package com.pelvatix.sdk.android;

import android.location.Location;

public class LocationUtils {

    public static Location makeLocation(double latitude, double longitude) {
        Location loc = new Location("");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }
}
