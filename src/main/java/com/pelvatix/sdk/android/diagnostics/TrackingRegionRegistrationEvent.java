/*
 * Diagnostics event that carries one TrackingRegion. It is made only through its Builder, whose
 * build copies the base fields and then the region into a new event. createSerializer hands the
 * event to TrackingRegionRegistrationEventSerializer, which writes the region into the event JSON.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.datatypes.TrackingRegion;

/**
 * Logged when a newly fetched tracking region is registered for monitoring. It holds that region.
 */
public class TrackingRegionRegistrationEvent extends LoggableEvent {
    private TrackingRegion trackingRegion;

    @Override
    public String getType() {
        return "TrackingRegionRegistrationEvent";
    }

    public TrackingRegion getTrackingRegion() {
        return trackingRegion;
    }

    @Override
    final LoggableEventJSONSerializer createSerializer() {
        return new TrackingRegionRegistrationEventSerializer(this);
    }

    public static class Builder extends LoggableEvent.Builder {
        private TrackingRegion trackingRegion;

        public Builder setTrackingRegion(TrackingRegion trackingRegion) {
            this.trackingRegion = trackingRegion;
            return this;
        }

        /**
         * Calls super first, so the base fields are set before the region. build relies on this
         * one call to fill every field.
         */
        protected void setBuildDataInEvent(TrackingRegionRegistrationEvent event) {
            super.setBuildDataInEvent(event);
            event.trackingRegion = trackingRegion;
        }

        @Override
        public TrackingRegionRegistrationEvent build() {
            // The constructor is only reached through build, so the region can be set nowhere
            // else.
            TrackingRegionRegistrationEvent event = new TrackingRegionRegistrationEvent();
            setBuildDataInEvent(event);
            return event;
        }

        @Override
        protected String getDefaultName() {
            return "TrackingRegionRegistration";
        }
    }
}
