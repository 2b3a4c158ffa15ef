/*
 * Response for radius queries. It stores the request's coordinates, radius and detail level, and
 * parses the "data" object's geo and beacon arrays into items built by the subclass. The separate
 * lists and a merged list sorted by the subclass comparator are cached until the response text
 * changes, which triggers onResponseChanged to clear them.
 */
package com.pelvatix.sdk.android.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PelvatixInRadiusResponse<T> extends BackendResponse {

    private double latitude;
    private double longitude;
    private double radius;
    private String retrievedDetailLevel;

    private List<T> geoPelvatix;
    private List<T> beaconPelvatix;
    private ArrayList<T> pelvatix;

    public PelvatixInRadiusResponse<T> setLatitude(final double latitude) {
        this.latitude = latitude;
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public PelvatixInRadiusResponse<T> setLongitude(final double longitude) {
        this.longitude = longitude;
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public PelvatixInRadiusResponse<T> setRadius(final double radius) {
        this.radius = radius;
        return this;
    }

    public double getRadius() {
        return radius;
    }

    public PelvatixInRadiusResponse<T> setRetrievedDetailLevel(final String contentDetailLevel) {
        this.retrievedDetailLevel = contentDetailLevel;
        return this;
    }

    public String getRetrievedDetailLevel() {
        return retrievedDetailLevel;
    }

    /**
     * The list is cached only after a successful parse. A failure returns a new empty list and
     * parses again on the next call.
     */
    public List<T> getReturnedGeoPelvatix() {

        if(geoPelvatix != null) {
            return geoPelvatix;
        }

        List<T> geoList;

        try {

            final JSONObject data = getParsedBodyData();
            final JSONArray dtoArray = data.getJSONArray("pelvatixDtoList");

            final int count = dtoArray.length();
            geoList = new ArrayList<T>(count);

            for(int i = 0; i < count; i++) {
                final JSONObject bitplaceAsJSON = dtoArray.getJSONObject(i);
                // Each item is built by the subclass using the detail level the request stored in
                // this response before execution.
                geoList.add(geoBitplaceFromJSONObject(bitplaceAsJSON, retrievedDetailLevel));
            }
            geoPelvatix = geoList;

        } catch(final JSONException e) {
            geoList = new ArrayList<T>(0);
            logJSONParsingError(e);
        }

        return geoList;
    }

    public List<T> getReturnedBeaconPelvatix() {

        if(beaconPelvatix != null) {
            return beaconPelvatix;
        }

        List<T> beacons;

        try {
            final JSONObject data = getParsedBodyData();
            final JSONArray dtoArray = data.getJSONArray("beaconsDtoList");

            final int count = dtoArray.length();
            beacons = new ArrayList<T>(count);

            for(int i = 0; i < count; i++) {
                final JSONObject bitplaceAsJSON = dtoArray.getJSONObject(i);
                beacons.add(beaconBitplaceFromJSONObject(bitplaceAsJSON, retrievedDetailLevel));
            }

            beaconPelvatix = beacons;

        } catch(final JSONException e) {
            beacons = new ArrayList<T>(0);
            logJSONParsingError(e);
        }

        return beacons;
    }

    /**
     * Building the merged list also fills the two separate caches. If one part failed to parse,
     * the merged list is cached without it until the response changes.
     */
    public ArrayList<T> getReturnedPelvatix() {

        if(pelvatix != null) {
            return pelvatix;
        }

        final List<T> tempGeoPelvatix = getReturnedGeoPelvatix();
        final List<T> tempBeaconPelvatix = getReturnedBeaconPelvatix();

        final ArrayList<T> tempPelvatix = new ArrayList<T>(tempGeoPelvatix.size() + tempBeaconPelvatix.size());
        tempPelvatix.addAll(tempGeoPelvatix);
        tempPelvatix.addAll(tempBeaconPelvatix);

        Collections.sort(tempPelvatix, getSortComparator());

        pelvatix = tempPelvatix;

        return tempPelvatix;
    }

    protected abstract Comparator<T> getSortComparator();

    /**
     * setResponseString calls this, so lists derived from the old text are not returned for the
     * new one.
     */
    @Override
    protected void onResponseChanged() {
        super.onResponseChanged();
        geoPelvatix = null;
        beaconPelvatix = null;
        pelvatix = null;
    }

    /**
     * Returns 0 when the body has no numeric "trackedRadius" in "data" or cannot be parsed.
     */
    public long getReturnedTrackedRadius() {
        long returnedTrackedRadius = 0;

        try {
            final JSONObject jsonData = getParsedBodyData();
            returnedTrackedRadius = jsonData.getLong("trackedRadius");

        } catch(final JSONException e) {
            logJSONParsingError(e);
        }

        return returnedTrackedRadius;
    }

    protected abstract T geoBitplaceFromJSONObject(final JSONObject bitplaceAsJSON, final String retrievedDetailLevel) throws JSONException;
    protected abstract T beaconBitplaceFromJSONObject(final JSONObject bitplaceAsJSON, final String retrievedDetailLevel) throws JSONException;
}
