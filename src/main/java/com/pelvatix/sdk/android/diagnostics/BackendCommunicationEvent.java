/*
 * Records one backend request and its response as a loggable diagnostics event. A Builder collects
 * the URL, request body, status code and response body, either one by one or all at once from a
 * request. build then copies them, together with the shared name, timestamp, location and
 * description, into a new event. The event picks its own JSON serializer through createSerializer
 * and can parse the session access token back out of the stored request body.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.rest.BackendRequest;
import com.pelvatix.sdk.android.rest.BackendResponse;

import org.json.JSONException;

public class BackendCommunicationEvent extends LoggableEvent {

    private String requestURL;
    private String requestText;
    private int responseStatusCode;
    private String responseText;

    @Override
    public String toString() {
        // Appends the request and response fields to the base name, timestamp and location text; a
        // status code that was never set prints as 0.
        return String.format("%s requestURL=%s requestText=%s responseStatusCode=%d responseText=%s", super.toString(), requestURL, requestText, responseStatusCode, responseText);
    }

    @Override
    public String getType() {
        return "BackendCommunicationEvent";
    }

    public String getRequestURL() {
        return requestURL;
    }

    public String getRequestText() {
        return requestText;
    }

    public String getResponseText() {
        return responseText;
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    BackendCommunicationEventJSONSerializer createBackendCommunicationSerializer() {
        return new BackendCommunicationEventJSONSerializer(this);
    }

    @Override
    LoggableEventJSONSerializer createSerializer() {
        return createBackendCommunicationSerializer();
    }

    /**
     * Parses the stored request body; a body that isn't valid JSON yields a fixed placeholder
     * string instead of propagating the JSONException.
     */
    public String getSessionAccessToken() {
        try {
            return BackendRequest.extractSessionAccessTokenFromRequestBody(getRequestText());
        } catch (JSONException e) {
            return "[error extracting session access token]";
        }
    }

    public static class Builder extends LoggableEvent.Builder {

        private String requestURL;
        private String requestText;
        private String responseText;
        private int responseStatusCode;

        public Builder setRequestURL(String requestURL) {
            this.requestURL = requestURL;
            return this;
        }

        public Builder setRequestText(String requestText) {
            this.requestText = requestText;
            return this;
        }

        public Builder setResponseText(String responseText) {
            this.responseText = responseText;
            return this;
        }

        public Builder setResponseStatusCode(int responseStatusCode) {
            this.responseStatusCode = responseStatusCode;
            return this;
        }

        /**
         * Fills all four fields from one request; the status code and text come from the request's
         * corresponding response instance, not from the request itself.
         */
        public Builder setDataFromRequest(BackendRequest request) {
            setRequestURL(request.getURL().toString());
            setRequestText(request.getBody());
            BackendResponse response = request.getCorrespondingResponseInstance();
            setResponseStatusCode(response.getHttpStatusCode());
            setResponseText(response.getResponseString());
            return this;
        }

        /**
         * Takes the subclass type, so the call in build resolves to this overload. It runs the
         * base version first for name, timestamp, location and description, and the base replaces
         * a missing name with getDefaultName, giving BackendCommunication here.
         */
        protected void setBuildDataInEvent(BackendCommunicationEvent event) {
            super.setBuildDataInEvent(event);
            event.requestURL = requestURL;
            event.requestText = requestText;
            event.responseText = responseText;
            event.responseStatusCode = responseStatusCode;
        }

        @Override
        public BackendCommunicationEvent build() {
            BackendCommunicationEvent event = new BackendCommunicationEvent();
            setBuildDataInEvent(event);
            return event;
        }

        @Override
        protected String getDefaultName() {
            return "BackendCommunication";
        }
    }
}
