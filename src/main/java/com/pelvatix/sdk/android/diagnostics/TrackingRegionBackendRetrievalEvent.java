/*
 * A backend-communication event for a tracking-region update request. getPelvatix does not store
 * its result; it rebuilds the list of UpdateRegionBitplace entries from the logged status code and
 * response text. Both serializer factories share one private helper, so the backend-communication
 * path and the generic loggable path serialize the event the same way.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;
import com.pelvatix.sdk.android.rest.UpdateTrackingRegionResponse;

import java.util.List;

public class TrackingRegionBackendRetrievalEvent extends BackendCommunicationEvent {
    public List<UpdateRegionBitplace> getPelvatix() {
        // A new UpdateTrackingRegionResponse is built and parsed on every call, so repeated calls
        // redo the parsing and return separately produced results.
        UpdateTrackingRegionResponse response = new UpdateTrackingRegionResponse();
        response.setHttpStatusCode(getResponseStatusCode());
        response.setResponseString(getResponseText());
        return response.getReturnedPelvatix();
    }

    @Override
    public String getType() {
        // This type string differs from the class name, so code keyed on getType must use
        // "TrackingRegionUpdateEvent".
        return "TrackingRegionUpdateEvent";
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

    /**
     * Unlike the other event builders, this one does not override getDefaultName and keeps the
     * inherited default.
     */
    public static class Builder extends BackendCommunicationEvent.Builder {
        @Override
        public TrackingRegionBackendRetrievalEvent build() {
            TrackingRegionBackendRetrievalEvent event = new TrackingRegionBackendRetrievalEvent();
            setBuildDataInEvent(event);
            return event;
        }
    }
}
