/*
 * Describes a GET to uam/retrieveChannelPreferences that sends no JSON body and carries its data
 * in the query parameters from queryParametersWithSessionAccessToken. The response object, created
 * in the constructor, maps the returned preference name and tag list into a ChannelPreferences.
 */
package com.pelvatix.sdk.android.rest;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchChannelPreferencesRequest extends BackendRequest {
    protected FetchChannelPreferencesResponse correspondingResponse;

    public FetchChannelPreferencesRequest(String baseURLString) {
        super(baseURLString);
        correspondingResponse = new FetchChannelPreferencesResponse();
    }

    @Override
    public BackendRequest.Method getMethod() {
        return Method.GET;
    }

    @Override
    protected String getEndPointPath() {
        return "uam/retrieveChannelPreferences";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        // Returns null because this GET sends its data through getQueryParameters instead.
        return null;
    }

    @Override
    protected List<NameValuePair> getQueryParameters() {
        return queryParametersWithSessionAccessToken();
    }

    @SuppressWarnings("unchecked")
    @Override
    public FetchChannelPreferencesResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }
}
