/*
 * Builds UAPreferenceSettings from the uaPreferenceMaxChannelCount field of the body.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.UAPreferenceSettings;

import org.json.JSONException;

public class FetchUAPreferenceSettingsResponse extends BackendResponse {

    public UAPreferenceSettings getUAPreferenceSettings() {
        // -1 marks a missing or unreadable count and is passed on unchanged when parsing fails.
        int uaPreferenceMaxChannelCount = -1;
        try {
            uaPreferenceMaxChannelCount = getParsedBodyData().getInt("uaPreferenceMaxChannelCount");
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        return new UAPreferenceSettings(uaPreferenceMaxChannelCount);
    }
}
