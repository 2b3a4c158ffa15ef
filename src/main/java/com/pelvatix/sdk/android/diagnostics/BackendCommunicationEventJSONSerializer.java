/*
 * Extends the base event JSON with the request and response fields of a BackendCommunicationEvent.
 */
package com.pelvatix.sdk.android.diagnostics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the request URL and body and the response status and text to the base event JSON.
 */
class BackendCommunicationEventJSONSerializer extends LoggableEventJSONSerializer {

    BackendCommunicationEventJSONSerializer(final BackendCommunicationEvent event) {
        super(event);
    }

    @Override
    JSONObject toJsonObject() {
        final JSONObject jsonData = super.toJsonObject();
        // The cast holds because the constructor accepts only a BackendCommunicationEvent.
        final BackendCommunicationEvent event = (BackendCommunicationEvent) getEvent();
        try {
            jsonData.putOpt("request_url", event.getRequestURL());
            jsonData.putOpt("request_text", event.getRequestText());
            // The status code uses put, so it is always present; the three strings use putOpt and
            // are left out when null.
            jsonData.put("response_status_code", event.getResponseStatusCode());
            jsonData.putOpt("response_text", event.getResponseText());
        } catch (final JSONException e) {
            // After a JSONException the object is returned with only the fields written before the
            // failure.
            logJSONException(e);
        }
        return jsonData;
    }
}
