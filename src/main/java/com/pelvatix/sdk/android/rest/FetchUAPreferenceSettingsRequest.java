/*
 * Describes a GET to /uam/customerUaPreferenceSettings with no JSON body, its data carried by
 * queryParametersWithSessionAccessToken. The response made in the constructor yields the maximum
 * channel count.
 */
package com.pelvatix.sdk.android.rest;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchUAPreferenceSettingsRequest extends BackendRequest {
    /**
     * Created once per request, so every getCorrespondingResponseInstance call returns the same
     * object.
     */
    protected FetchUAPreferenceSettingsResponse correspondingResponse;

    public FetchUAPreferenceSettingsRequest(String baseURLString) {
        super(baseURLString);
        correspondingResponse = new FetchUAPreferenceSettingsResponse();
    }

    @Override
    public BackendRequest.Method getMethod() {
        return Method.GET;
    }

    @Override
    protected String getEndPointPath() {
        return "/uam/customerUaPreferenceSettings";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        // Returns null, since the request data goes through getQueryParameters.
        return null;
    }

    @Override
    protected List<NameValuePair> getQueryParameters() {
        return queryParametersWithSessionAccessToken();
    }

    @SuppressWarnings("unchecked")
    @Override
    public FetchUAPreferenceSettingsResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }
}
