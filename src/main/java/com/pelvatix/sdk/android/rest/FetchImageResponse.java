package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchImageResponse extends BackendResponse {
    static {
        DiagnosticsManager.getTextLogger(FetchImageResponse.class);
    }

    public String getBase64EncodedImage() {
        String imageDataBase64 = null;

        try {
            JSONObject data = getParsedBodyData();
            imageDataBase64 = data.getString("imageBase64");
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        // Returns "" rather than null when "imageBase64" is missing, so callers always get a
        // string.
        return (imageDataBase64 != null) ? imageDataBase64 : "";
    }
}
