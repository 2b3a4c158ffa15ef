/*
 * An event recording a tracking occurrence for one bitplace, holding the bitplace id and a
 * BitplaceEvent.EventType. The Builder collects both values and copies them into the event after
 * the inherited fields, so build() returns a fully populated instance. JSON output goes through
 * TrackingEventSerializer.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.datatypes.BitplaceEvent;

public class TrackingEvent extends LoggableEvent {
    private long bitplaceId;
    private BitplaceEvent.EventType trackingEventType;

    @Override
    public String toString() {
        // String.valueOf renders a missing type as "null"; an event built with no setters called
        // ends with "eventType=null bitplaceId=0" after the base text.
        return String.format("%s eventType=%s bitplaceId=%d", super.toString(), String.valueOf(trackingEventType), Long.valueOf(bitplaceId));
    }

    @Override
    public String getType() {
        return "TrackingEvent";
    }

    public long getBitplaceId() {
        return bitplaceId;
    }

    public BitplaceEvent.EventType getTrackingEventType() {
        return trackingEventType;
    }

    @Override
    final LoggableEventJSONSerializer createSerializer() {
        return new TrackingEventSerializer(this);
    }

    public static class Builder extends LoggableEvent.Builder {
        private long bitplaceId;
        private BitplaceEvent.EventType trackingEventType;

        public Builder setBitplaceId(long bitplaceId) {
            this.bitplaceId = bitplaceId;
            return this;
        }

        public Builder setTrackingEventType(BitplaceEvent.EventType trackingEventType) {
            this.trackingEventType = trackingEventType;
            return this;
        }

        /**
         * Runs the base step first so the shared fields are set, then copies this builder's
         * values; anything never set stays 0 or null.
         */
        protected void setBuildDataInEvent(TrackingEvent event) {
            super.setBuildDataInEvent(event);
            event.bitplaceId = bitplaceId;
            event.trackingEventType = trackingEventType;
        }

        @Override
        protected String getDefaultName() {
            return "TrackingEvent";
        }

        @Override
        public TrackingEvent build() {
            TrackingEvent event = new TrackingEvent();
            setBuildDataInEvent(event);
            return event;
        }
    }
}
