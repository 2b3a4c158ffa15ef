/*
 * Sends a POST to "bm/getTagTypes" whose body carries only the session access token. The response
 * object made with the request is returned by getCorrespondingResponseInstance and reads the tag
 * types back.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTagTypesRequest extends BackendRequest {

    protected GetTagTypesResponse correspondingResponse = new GetTagTypesResponse();

    public GetTagTypesRequest(String backendBaseUrlString) {
        super(backendBaseUrlString);
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "bm/getTagTypes";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        return requestDataWithSessionAccessToken();
    }

    @Override
    public GetTagTypesResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

}
