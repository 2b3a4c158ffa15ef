/*
 * Builds a POST to mes/getInboxMessageCount whose body is exactly the object from
 * requestDataWithSessionAccessToken, with no extra fields. The response created in the constructor
 * turns the reply into total and unread counts.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInboxMessageCountRequest extends BackendRequest {
    protected GetInboxMessageCountResponse correspondingResponse;

    public GetInboxMessageCountRequest(String baseURLString) {
        super(baseURLString);
        correspondingResponse = new GetInboxMessageCountResponse();
    }

    @Override
    public BackendRequest.Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "mes/getInboxMessageCount";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        return requestDataWithSessionAccessToken();
    }

    @SuppressWarnings("unchecked")
    @Override
    public GetInboxMessageCountResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }
}
