package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUARequestPlainAuth extends RegisterUARequest {

    public RegisterUARequestPlainAuth(String backendBaseUrlString, String uaReleaseId, String sdkCustomerId, String sdkCustomerSecret, String gcmRegistrationId, String sharedDeviceIdentifier) {
        super(backendBaseUrlString, uaReleaseId, sdkCustomerId, sdkCustomerSecret, gcmRegistrationId, sharedDeviceIdentifier);
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        // Starts from an empty object, so unlike the other requests no session access token is
        // included.
        JSONObject o = new JSONObject();
        // putOpt skips null values, so missing ids or credentials are left out rather than sent as
        // null.
        o.putOpt("uaInstanceID", getUAInstanceId());
        o.putOpt("uaReleaseID", getUAReleaseId());
        o.putOpt("customerID", sdkCustomerId);
        o.putOpt("customerSecret", sdkCustomerSecret);
        o.putOpt(SHARED_DEVICE_IDENTIFIER_KEY, sharedDeviceIdentifier);
        // Always sent, so the backend can tell the platform of every registration.
        o.put(OS_TYPE_KEY, OS_TYPE_VALUE_ANDROID);
        // deviceToken is sent only when a non-empty registration id exists.
        if (hasGCMRegistrationId()) {
            o.put("deviceToken", gcmRegistrationId);
        }
        return o;
    }

}
