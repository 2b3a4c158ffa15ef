/*
 * Reuses the in-radius query of PelvatixInRadiusRequest with the same position, radius and type
 * flags. It posts to "tm/updateTrackingRegion" instead, asks for FULL content detail, and adds the
 * position as an X-BP-LOC header.
 */
package com.pelvatix.sdk.android.rest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpdateTrackingRegionRequest extends PelvatixInRadiusRequest {

    /**
     * Its own response subclass turns each result into an UpdateRegionBitplace and can return the
     * whole set as a TrackingRegion.
     */
    protected UpdateTrackingRegionResponse correspondingResponse = new UpdateTrackingRegionResponse();

    public UpdateTrackingRegionRequest(String backendBaseUrlString, double latitude, double longitude, double radiusMeters, int bitplaceTypeFlags) {
        super(backendBaseUrlString, latitude, longitude, radiusMeters, bitplaceTypeFlags);
    }

    @Override
    protected String getEndPointPath() {
        return "tm/updateTrackingRegion";
    }

    @Override
    public UpdateTrackingRegionResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

    @Override
    protected String getContentDetailLevel() {
        // Fixes the content detail level to "FULL" for this request, whatever the inherited
        // request would use.
        return "FULL";
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        // Sends "lat, lon" with six decimals each, so 52.5 and 13.4 give "52.500000, 13.400000".
        // Locale.US keeps the decimal point whatever the device's locale.
        Map<String, String> headers = new HashMap<String, String>(1);
        headers.put(
                "X-BP-LOC",
                String.format(Locale.US, "%f, %f", getLatitude(), getLongitude())
        );
        return headers;
    }

}
