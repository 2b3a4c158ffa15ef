/*
 * Describes a POST call to uam/confirmPushNotification whose body carries the given registration
 * id under the key deviceToken. The response object is created once in the constructor and
 * returned by every getCorrespondingResponseInstance call.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPushNotificationRequest extends BackendRequest {

    private ConfirmPushNotificationResponse correspondingResponse;

    private String registrationId;

    public ConfirmPushNotificationRequest(String baseURLString, String registrationId) {
        super(baseURLString);
        correspondingResponse = new ConfirmPushNotificationResponse();
        this.registrationId = registrationId;
    }

    @Override
    public BackendRequest.Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "uam/confirmPushNotification";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        final JSONObject requestData = requestDataWithSessionAccessToken();

        // putOpt skips the key when registrationId is null, so a null id produces a body with no
        // deviceToken field instead of throwing.
        requestData.putOpt("deviceToken", registrationId);
        return requestData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public BackendResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }
}
