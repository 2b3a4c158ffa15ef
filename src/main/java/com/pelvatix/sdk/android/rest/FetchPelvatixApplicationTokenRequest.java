/*
 * Describes a GET to uam/getPelvatixApplicationToken with no JSON body; its data travels as the
 * query parameters from queryParametersWithSessionAccessToken. The response created in the
 * constructor extracts the pelvatixApplicationToken field.
 */
package com.pelvatix.sdk.android.rest;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchPelvatixApplicationTokenRequest extends BackendRequest {
    protected FetchPelvatixApplicationTokenResponse correspondingResponse;

    public FetchPelvatixApplicationTokenRequest(String baseURLString) {
        super(baseURLString);
        correspondingResponse = new FetchPelvatixApplicationTokenResponse();
    }

    @Override
    public BackendRequest.Method getMethod() {
        return Method.GET;
    }

    @Override
    protected String getEndPointPath() {
        return "uam/getPelvatixApplicationToken";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        // Returns null because the data is carried by getQueryParameters, as with the other GET
        // requests here.
        return null;
    }

    @Override
    protected List<NameValuePair> getQueryParameters() {
        return queryParametersWithSessionAccessToken();
    }

    @SuppressWarnings("unchecked")
    @Override
    public FetchPelvatixApplicationTokenResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }
}
