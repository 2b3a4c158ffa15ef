/*
 * A POST request to the bitplace event endpoint. Its request data is the session token plus the
 * fields the event writes into the same JSON object. The static extractor reads such a body back
 * into a new event.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.BitplaceEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class BitplaceEventRequest extends BackendRequest {

    /**
     * One response object for each request. Each execute of this request refills the same
     * instance.
     */
    protected BackendResponse correspondingResponse = new BackendResponse();

    private BitplaceEvent event;

    public BitplaceEventRequest(final String baseURL, final BitplaceEvent event) {
        super(baseURL);
        this.event = event;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "tm/bitplaceEvent";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {

        final JSONObject jsonData = requestDataWithSessionAccessToken();

        // The event adds its fields to the object that already holds the token, so all of them sit
        // side by side under "data".
        this.event.toJSONObject(jsonData);

        return jsonData;
    }

    @Override
    public BackendResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

    /**
     * Reverses generateRequestData by reading the "data" object back. It throws a JSONException if
     * the body is not JSON or has no "data" object.
     */
    public static BitplaceEvent extractEventFromRequestBody(final String requestBody) throws JSONException {

        final JSONObject contentJSON = new JSONObject(requestBody);

        final JSONObject data = contentJSON.getJSONObject(BackendRequest.BODY_DATA_KEY);

        final BitplaceEvent bitplaceEvent = new BitplaceEvent();
        bitplaceEvent.fromJSONObject(data);

        return bitplaceEvent;
    }
}
