/*
 * Builds the registration body with the customer id and secret as plain fields, next to the
 * instance and release ids, the shared device identifier and the OS type.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUARequestPlainAuth extends RegisterUARequest {

    public RegisterUARequestPlainAuth(String backendBaseUrlString, String uaReleaseId, String sdkCustomerId, String sdkCustomerSecret, String gcmRegistrationId, String sharedDeviceIdentifier) {
        super(backendBaseUrlString, uaReleaseId, sdkCustomerId, sdkCustomerSecret, gcmRegistrationId, sharedDeviceIdentifier);
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        // Starts from an empty object rather than requestDataWithSessionAccessToken, so no session
        // token is included. putOpt skips null values, so a null id, credential or device
        // identifier just leaves its key out.
        JSONObject requestData = new JSONObject();
        requestData.putOpt("uaInstanceID", getUAInstanceId());
        requestData.putOpt("uaReleaseID", getUAReleaseId());
        requestData.putOpt("customerID", sdkCustomerId);
        requestData.putOpt("customerSecret", sdkCustomerSecret);
        requestData.putOpt(SHARED_DEVICE_IDENTIFIER_KEY, sharedDeviceIdentifier);
        requestData.put(OS_TYPE_KEY, OS_TYPE_VALUE_ANDROID);
        if (hasGCMRegistrationId()) {
            requestData.put("deviceToken", gcmRegistrationId);
        }
        return requestData;
    }

}
