/*
 * Reads the registration result. A missing uaInstanceID gives "" through optString without
 * logging. A missing pelvatixApplicationToken makes getString throw, which is logged and also
 * gives "".
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUAResponse extends BackendResponse {

	public String getUAInstanceId() {
		try {
			JSONObject bodyJSON = getParsedBodyData();
			return bodyJSON.optString("uaInstanceID");
		} catch (JSONException e) {
			logJSONParsingError(e);
			return "";
		}
	}

	public String getPelvatixApplicationToken() {
		try {
			return getParsedBodyData().getString("pelvatixApplicationToken");
		} catch (JSONException e) {
			logJSONParsingError(e);
			return "";
		}
	}

    @Override
    public boolean hasUAInstanceError() {
        return false;
    }

}
