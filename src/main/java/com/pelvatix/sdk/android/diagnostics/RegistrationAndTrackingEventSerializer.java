/*
 * Serializes registration, tracking-region backend retrieval and tracking reporting events by
 * passing each one unchanged to the backend-communication serializer, which produces the JSON.
 */
package com.pelvatix.sdk.android.diagnostics;

class RegistrationAndTrackingEventSerializer extends BackendCommunicationEventJSONSerializer {
    RegistrationAndTrackingEventSerializer(final RegisterUAEvent event) {
        super(event);
    }

    RegistrationAndTrackingEventSerializer(final TrackingRegionBackendRetrievalEvent event) {
        super(event);
    }

    RegistrationAndTrackingEventSerializer(final TrackingReportingEvent event) {
        super(event);
    }
}
