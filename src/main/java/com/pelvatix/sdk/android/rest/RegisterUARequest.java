/*
 * Serves as the common base for registration requests posted to "uam/registerUa". It keeps the
 * release id, customer credentials, GCM registration id and shared device identifier, and each
 * subclass decides how these go into the body. The response object is created with the request and
 * returned from getCorrespondingResponseInstance.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegisterUARequest extends BackendRequest {

    protected static final String OS_TYPE_KEY = "osType";
    protected static final String OS_TYPE_VALUE_ANDROID = "ANDROID";
    protected static final String SHARED_DEVICE_IDENTIFIER_KEY = "sharedDeviceIdentifier";

	protected String sdkCustomerId;
	protected String sdkCustomerSecret;
	protected String gcmRegistrationId;
	protected String sharedDeviceIdentifier;
	private RegisterUAResponse uaResponse = new RegisterUAResponse();

	public RegisterUARequest(String backendBaseUrlString, String uaReleaseId, String sdkCustomerId, String sdkCustomerSecret, String gcmRegistrationId, String sharedDeviceIdentifier) {
		super(backendBaseUrlString);
		setUAReleaseId(uaReleaseId);
		this.sdkCustomerId = sdkCustomerId;
		this.sdkCustomerSecret = sdkCustomerSecret;
		this.gcmRegistrationId = gcmRegistrationId;
		this.sharedDeviceIdentifier = sharedDeviceIdentifier;
	}


	public boolean hasGCMRegistrationId() {
		// Null and the empty string both count as absent, so subclasses can test this to leave the
		// device token out.
		return gcmRegistrationId != null && !"".equals(gcmRegistrationId);
	}


	@Override
	protected String getEndPointPath() {
		return "uam/registerUa";
	}

	@Override
	public Method getMethod() {
		return Method.POST;
	}


	/**
	 * Redeclared abstract so that every concrete subclass has to build its own body from the
	 * stored fields.
	 */
	@Override
	protected abstract JSONObject generateRequestData() throws JSONException;

	@Override
	public RegisterUAResponse getCorrespondingResponseInstance() {
		return uaResponse;
	}

}
