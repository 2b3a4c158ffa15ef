package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUAResponse extends BackendResponse {

	public String getUAInstanceId() {
		String uaInstanceId;
		try {
			JSONObject bodyJSON = getParsedBodyData();
			// optString gives "" when the key is absent, without logging. The application token
			// below uses getString and logs a missing key instead.
			uaInstanceId = bodyJSON.optString("uaInstanceID");
			return uaInstanceId;
		} catch (JSONException e) {
			logJSONParsingError(e);
			return "";
		}
	}

	public String getPelvatixApplicationToken() {
		String appToken;
		try {
			appToken = getParsedBodyData().getString("pelvatixApplicationToken");
			return appToken;
		} catch (JSONException e) {
			logJSONParsingError(e);
			return "";
		}
	}

    /**
     * Registration responses never report an instance error, whatever the body holds.
     */
    @Override
    public boolean hasUAInstanceError() {
        return false;
    }

}
