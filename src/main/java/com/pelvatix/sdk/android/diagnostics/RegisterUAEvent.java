/*
 * A backend-communication event for a UA registration call. The session access token is not
 * stored; it is recovered on demand from the logged status code and response text. Both serializer
 * factories return a RegistrationAndTrackingEventSerializer, and the Builder names events
 * "UARegistration" by default.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.rest.RegisterUAResponse;

public class RegisterUAEvent extends BackendCommunicationEvent {
    public String getReturnedSessionAccessToken() {
        // A fresh RegisterUAResponse is built on each call, so the token is parsed again every
        // time and nothing is cached.
        RegisterUAResponse response = new RegisterUAResponse();
        response.setHttpStatusCode(getResponseStatusCode());
        response.setResponseString(getResponseText());
        return response.getSessionAccessToken();
    }

    @Override
    public String getType() {
        return "RegisterUAEvent";
    }

    private RegistrationAndTrackingEventSerializer createEventSerializer() {
        return new RegistrationAndTrackingEventSerializer(this);
    }

    @Override
    final BackendCommunicationEventJSONSerializer createBackendCommunicationSerializer() {
        return createEventSerializer();
    }

    @Override
    final LoggableEventJSONSerializer createSerializer() {
        return createEventSerializer();
    }

    public static class Builder extends BackendCommunicationEvent.Builder {
        @Override
        protected String getDefaultName() {
            return "UARegistration";
        }

        @Override
        public RegisterUAEvent build() {
            RegisterUAEvent event = new RegisterUAEvent();
            setBuildDataInEvent(event);
            return event;
        }
    }
}
