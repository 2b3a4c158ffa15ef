/*
 * A POST request for items within a radius of a point. The request data holds the session token,
 * coordinates and radius as strings, the content detail level from the subclass, and an optional
 * type filter. Building the data also copies these parameters into the matching response, which
 * later uses the detail level to build the items.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.BitplaceType;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PelvatixInRadiusRequest extends BackendRequest {

    private double latitude;
    private double longitude;
    private double radius;

    /**
     * Passed to the BitplaceType checks to choose the optional "type" value sent to the server.
     */
    private final int bitplaceTypes;

    public PelvatixInRadiusRequest(final String baseURL, final double latitude, final double longitude, final double radius, final int bitplaceTypes) {
        super(baseURL);
        setLatitude(latitude);
        setLongitude(longitude);
        setRadius(radius);

        this.bitplaceTypes = bitplaceTypes;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {

        final JSONObject jsonData = requestDataWithSessionAccessToken();

        // The numbers are sent as strings, for example 52.5 becomes "52.5".
        jsonData.putOpt("latitude", String.valueOf(latitude));
        jsonData.putOpt("longitude", String.valueOf(longitude));
        jsonData.putOpt("radius", String.valueOf(radius));
        jsonData.putOpt("content", getContentDetailLevel());

        String typeForServerString = null;

        // A type is sent only for a selection that is neither empty nor all types. Geo is checked
        // first, so any selection that includes geo sends "GEOFENCE".
        if(!BitplaceType.hasNoTypes(bitplaceTypes) && !BitplaceType.isAllTypes(bitplaceTypes)) {

            if (BitplaceType.hasGeoBitplaceType(bitplaceTypes)) {
                typeForServerString = "GEOFENCE";
            } else if (BitplaceType.hasBeaconBitplaceType(bitplaceTypes)) {
                typeForServerString = "BEACON";
            }
        }

        if(typeForServerString != null) {
            jsonData.put("type", typeForServerString);
        }

        // This runs only when getBody actually builds the body, so the response gets these values
        // before execute fills it, but not again while the body stays cached.
        getCorrespondingResponseInstance().setLatitude(latitude).setLongitude(longitude).setRadius(radius).setRetrievedDetailLevel(getContentDetailLevel());

        return jsonData;
    }

    protected abstract String getContentDetailLevel();

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    protected double getLatitude() {
        return latitude;
    }

    protected double getLongitude() {
        return longitude;
    }

    public void setRadius(final double radius) {
        this.radius = radius;
    }

    @Override
    public abstract PelvatixInRadiusResponse getCorrespondingResponseInstance();
}
