/*
 * An event recording a tracking region that was read from the cache. The Builder holds a
 * CacheTrackingRegion and, when build() runs, copies that reference into the event after the base
 * fields. JSON output uses TrackingRegionCacheRetrievalEventSerializer.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.datatypes.CacheTrackingRegion;

public class TrackingRegionCacheRetrievalEvent extends LoggableEvent {
    private CacheTrackingRegion retrievedRegion;

    @Override
    public String getType() {
        return "TrackingRegionCacheRetrievalEvent";
    }

    /**
     * Returns the stored reference. storeEvent in the database adapter calls getDateRetrieved on
     * it, so an event stored there needs a non-null region with a retrieval date.
     */
    public CacheTrackingRegion getRetrievedTrackingRegion() {
        return retrievedRegion;
    }

    @Override
    final LoggableEventJSONSerializer createSerializer() {
        return new TrackingRegionCacheRetrievalEventSerializer(this);
    }

    public static class Builder extends LoggableEvent.Builder {
        /**
         * Stays null unless setCacheTrackingRegion is called; the object is handed to the event as
         * is, not copied.
         */
        private CacheTrackingRegion cacheTrackingRegion;

        public Builder setCacheTrackingRegion(CacheTrackingRegion cacheTrackingRegion) {
            this.cacheTrackingRegion = cacheTrackingRegion;
            return this;
        }

        protected void setBuildDataInEvent(TrackingRegionCacheRetrievalEvent event) {
            // The base fields are set first, then the region reference is assigned.
            super.setBuildDataInEvent(event);
            event.retrievedRegion = cacheTrackingRegion;
        }

        @Override
        public TrackingRegionCacheRetrievalEvent build() {
            TrackingRegionCacheRetrievalEvent event = new TrackingRegionCacheRetrievalEvent();
            setBuildDataInEvent(event);
            return event;
        }

        @Override
        protected String getDefaultName() {
            return "TrackingRegionCacheRetrievalEvent";
        }
    }
}
