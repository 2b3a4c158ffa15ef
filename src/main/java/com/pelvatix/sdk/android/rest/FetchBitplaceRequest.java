/*
 * Builds a POST to bm/readBitplace that sends one bitplace id as a decimal string under the key
 * id. The constructor also passes the id to the response, which stamps it onto the parsed
 * bitplace. A later setBitplaceId call changes only the request's copy, not the response's.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchBitplaceRequest extends BackendRequest {
    protected FetchBitplaceResponse correspondingResponse;
    protected long bitplaceId;

    public FetchBitplaceRequest(String baseUrlString, long bitplaceId){
        super(baseUrlString);
        correspondingResponse = new FetchBitplaceResponse();
        setBitplaceId(bitplaceId);
        correspondingResponse.setBitplaceId(bitplaceId);
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "bm/readBitplace";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject data = requestDataWithSessionAccessToken();
        data.putOpt("id", String.valueOf(bitplaceId));
        return data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public FetchBitplaceResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

    public void setBitplaceId(long newBitplaceId){
        bitplaceId = newBitplaceId;
    }
}
