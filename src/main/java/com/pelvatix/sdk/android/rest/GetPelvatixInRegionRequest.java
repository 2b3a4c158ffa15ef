/*
 * Reuses the radius query of PelvatixInRadiusRequest with all its location and type arguments, but
 * points it at bm/getPelvatixWithinRegion, asks for FULL content detail, and returns its own
 * GetPelvatixInRegionResponse.
 */
package com.pelvatix.sdk.android.rest;

public class GetPelvatixInRegionRequest extends PelvatixInRadiusRequest {

    /**
     * getCorrespondingResponseInstance below returns this object, so the region response type is
     * the one callers parse.
     */
    protected GetPelvatixInRegionResponse correspondingResponse;

    public GetPelvatixInRegionRequest(String baseUrlString, double latitude, double longitude,
                                       double radius, int bitplaceTypes) {
        super(baseUrlString, latitude, longitude, radius, bitplaceTypes);
        correspondingResponse = new GetPelvatixInRegionResponse();
    }

    @Override
    protected String getEndPointPath() {
        return "bm/getPelvatixWithinRegion";
    }

    @SuppressWarnings("unchecked")
    @Override
    public GetPelvatixInRegionResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

    @Override
    protected String getContentDetailLevel() {
        return "FULL";
    }
}
