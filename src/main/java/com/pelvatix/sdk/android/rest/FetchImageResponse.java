/*
 * Returns the imageBase64 string from the body, or an empty string when the field is missing or
 * the body cannot be parsed, so callers never get null.
 */
package com.pelvatix.sdk.android.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchImageResponse extends BackendResponse {
    public String getBase64EncodedImage() {
        String imageDataBase64 = null;

        try {
            JSONObject data = getParsedBodyData();
            imageDataBase64 = data.getString("imageBase64");
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        return (imageDataBase64 != null) ? imageDataBase64 : "";
    }
}
