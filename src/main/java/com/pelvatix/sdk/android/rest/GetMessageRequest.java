/*
 * Builds a POST to mes/getMessage that asks for a single message. The id is sent as a decimal
 * string under messageId, added to the object from requestDataWithSessionAccessToken. The response
 * made in the constructor reads the inboxMessage object from the reply.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageRequest extends BackendRequest {
    protected GetMessageResponse correspondingResponse;
    private long messageId;

    public GetMessageRequest(String baseURLString, long messageId) {
        super(baseURLString);
        correspondingResponse = new GetMessageResponse();
        this.messageId = messageId;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "mes/getMessage";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject requestData = requestDataWithSessionAccessToken();

        // For example, id 42 is sent as the string "42", not as a JSON number.
        requestData.put("messageId", String.valueOf(messageId));

        return requestData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public GetMessageResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }
}
