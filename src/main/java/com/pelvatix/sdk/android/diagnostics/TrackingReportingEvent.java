/*
 * Backend communication event for reporting a bitplace event. It adds only its type, default name
 * and serializer to BackendCommunicationEvent, and its Builder inherits all request and response
 * setters.
 */
package com.pelvatix.sdk.android.diagnostics;

/**
 * Logged for each attempt to report a bitplace IN/OUT event to the backend, with the request and
 * response of that attempt.
 */
public class TrackingReportingEvent extends BackendCommunicationEvent {

    @Override
    public String getType() {
        return "TrackingReportingEvent";
    }

    /**
     * createSerializer of BackendCommunicationEvent returns this serializer too.
     */
    @Override
    final BackendCommunicationEventJSONSerializer createBackendCommunicationSerializer() {
        // The serializer is shared with registration events.
        return new RegistrationAndTrackingEventSerializer(this);
    }

    /**
     * Only the default name and the concrete class differ from the base builder.
     */
    public static class Builder extends BackendCommunicationEvent.Builder {
        @Override
        protected String getDefaultName() {
            return "TrackingReporting";
        }

        @Override
        public TrackingReportingEvent build() {
            // setBuildDataInEvent copies every request and response value set on the builder.
            TrackingReportingEvent event = new TrackingReportingEvent();
            setBuildDataInEvent(event);
            return event;
        }
    }
}
