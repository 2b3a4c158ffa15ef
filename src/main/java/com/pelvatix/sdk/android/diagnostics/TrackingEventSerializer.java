/*
 * Serializes a tracking event to JSON by adding the bitplace ID and the tracking event type to the
 * base serializer's object.
 */
package com.pelvatix.sdk.android.diagnostics;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackingEventSerializer extends LoggableEventJSONSerializer {

    TrackingEventSerializer(final TrackingEvent event) {
        super(event);
    }

    @Override
    final JSONObject toJsonObject() {

        final JSONObject jsonData = super.toJsonObject();

        final TrackingEvent trackingEvent = (TrackingEvent) super.getEvent();

        try {
            jsonData.putOpt("bitplace_id", trackingEvent.getBitplaceId());
            // The event type uses put, so it is always written as its string form, while putOpt
            // leaves out a null bitplace ID.
            jsonData.put("tracking_event_type", String.valueOf(trackingEvent.getTrackingEventType()));
        } catch(final JSONException e) {
            logJSONException(e);
        }

        return jsonData;
    }

    @Override
    protected final LoggableEvent getEvent() {
        return super.getEvent();
    }
}
