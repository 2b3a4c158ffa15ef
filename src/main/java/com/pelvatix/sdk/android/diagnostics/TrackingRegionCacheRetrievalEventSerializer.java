/*
 * Serializes a tracking-region cache retrieval event by adding the retrieved region's fields and
 * its cache retrieval time to the base serializer's JSON.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.datatypes.CacheTrackingRegion;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackingRegionCacheRetrievalEventSerializer extends LoggableEventJSONSerializer {

    TrackingRegionCacheRetrievalEventSerializer(final TrackingRegionCacheRetrievalEvent event) {
        super(event);
    }

    @Override
    final JSONObject toJsonObject() {

        final JSONObject jsonData = super.toJsonObject();

        final CacheTrackingRegion retrievedRegion = ((TrackingRegionCacheRetrievalEvent) super.getEvent())
                .getRetrievedTrackingRegion();

        try {
            // The helper writes the region fields first, so if it throws, the cache timestamp is
            // never added, and the object is returned without it.
            TrackingRegionEventJSONSerializerHelper.writeRegion(retrievedRegion, jsonData);
            // putOpt leaves the key out when the retrieval date is null.
            jsonData.putOpt("cache_update_timestamp", retrievedRegion.getDateRetrieved());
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
