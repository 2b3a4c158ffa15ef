/*
 * Reads pelvatixApplicationToken from the body; a parse failure or missing key is logged and
 * turned into an empty string rather than null.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchPelvatixApplicationTokenResponse extends BackendResponse {

    public String getPelvatixApplicationToken() {
        try {
            JSONObject data = getParsedBodyData();
            return data.getString("pelvatixApplicationToken");
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        return "";
    }

}
