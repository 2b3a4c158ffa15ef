/*
 * Extends the base event JSON of LoggableEventJSONSerializer with the registered region's centre,
 * radius and bitplace arrays.
 */
package com.pelvatix.sdk.android.diagnostics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the registered tracking region to the base event JSON.
 */
final class TrackingRegionRegistrationEventSerializer extends LoggableEventJSONSerializer {

    TrackingRegionRegistrationEventSerializer(final TrackingRegionRegistrationEvent event) {
        super(event);
    }

    @Override
    final JSONObject toJsonObject() {
        // The base fields come first and the region keys are added to the same object.
        final JSONObject jsonData = super.toJsonObject();
        try {
            TrackingRegionEventJSONSerializerHelper.writeRegion(((TrackingRegionRegistrationEvent) getEvent()).getTrackingRegion(), jsonData);
        } catch (final JSONException e) {
            // On failure the exception is only logged, and the object keeps whatever was put
            // before the error.
            logJSONException(e);
        }
        return jsonData;
    }
}
