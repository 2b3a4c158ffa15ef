/*
 * Posts a list of ids to "bm/getTagsByPelvatix" to fetch the tags attached to each of them, and
 * GetTagsByPelvatixResponse reads the reply.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTagsByPelvatixRequest extends BackendRequest {


    /**
     * The array is stored as passed and read only when the body is built, so later changes to it
     * by the caller show up in the request. A null array makes the for-each in generateRequestData
     * throw.
     */
    private final long[] pelvatixIds;
    protected GetTagsByPelvatixResponse correspondingResponse = new GetTagsByPelvatixResponse();

    public GetTagsByPelvatixRequest(String backendBaseUrlString, long[] pelvatixIds) {
        super(backendBaseUrlString);
        this.pelvatixIds = pelvatixIds;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "bm/getTagsByPelvatix";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject requestData = requestDataWithSessionAccessToken();
        // Each id goes in as a JSON number under "ids", in array order, so an empty array sends
        // "ids": [].
        JSONArray idArray = new JSONArray();
        for (long currentBitplaceId : pelvatixIds) {
            idArray.put(currentBitplaceId);
        }
        requestData.putOpt("ids", idArray);
        return requestData;
    }

    @Override
    public GetTagsByPelvatixResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

}
