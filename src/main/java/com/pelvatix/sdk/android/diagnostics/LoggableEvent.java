/*
 * Base diagnostics event: a name, a timestamp, an optional location and a description, plus the
 * shared name constants used when logging events. Events are built through Builder, which fills in
 * defaults at build time. Subclasses add fields and override getType, createSerializer and the
 * builder's getDefaultName, so each kind of event keeps its own name and JSON form.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.location.Location;

import java.util.Date;

public class LoggableEvent {

    public static final String NAME_START_LOCATION_TRACKING = "StartLocationTracking";
    public static final String NAME_ENABLE_LOCATION_MANAGER_GEO_LOCATION_TRACKING = "EnableLocationManagerTracking";
    public static final String NAME_ENABLE_GMS_GEO_LOCATION_TRACKING = "EnablePlayServicesLocationTracking";

    public static final String NAME_ENABLE_BEACON_PELVATIX_MONITORING = "EnableBeaconPelvatixMonitoring";

    public static final String NAME_STOP_LOCATION_TRACKING = "StopLocationTracking";
    public static final String NAME_LOCATION_UPDATE_FROM_SYSTEM = "LocationUpdateFromSystem";
    public static final String NAME_NO_AVAILABLE_LOCATION_PROVIDERS = "NoAvailableLocationProviders";
    public static final String NAME_START_GPS = "StartGPS";
    public static final String NAME_STOP_GPS = "StopGPS";
    /**
     * EventLogUploader leaves these three names out of uploads.
     */
    public static final String NAME_MOTION_DETECTION_UPDATE = "MotionDetectionUpdate";
    public static final String NAME_PAUSE_MONITORING = "PauseLocationTracking";
    public static final String NAME_RESUME_MONITORING = "ResumeLocationTracking";

    public static final String SET_MOTION_DETECTION_PARAMETERS = "SetMotionDetectionParameters";
    public static final String SET_BEACON_SCAN_PARAMETERS = "SetBeaconScanParameters";

    private String name;
    private Date timestamp;
    private Location location;
    private String description;

    @Override
    public String toString() {
        return String.format("name=%s timestamp=%s location=%s", getName(), getTimestamp(), getLocation());
    }

    /**
     * Returns the simple class name, the same string ConcreteDiagnosticsManager uses as a database
     * adapter key.
     */
    public String getType() { return LoggableEvent.class.getSimpleName(); }
    public String getName() {
        return name;
    }
    public Date getTimestamp() {
        return timestamp;
    }
    public Location getLocation() {
        return location;
    }
    public String getDescription() {
        return description;
    }


    /**
     * Package-private hook that EventLogUploader calls to turn an event into JSON; subclasses
     * return their own serializer.
     */
    LoggableEventJSONSerializer createSerializer() {
        return new LoggableEventJSONSerializer(this);
    }

    public static class Builder {

        private String name;
        private Date timestamp;
        private Location location;
        private String description;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Each call makes a new event, so one builder can produce several events with the same
         * data but fresh default timestamps.
         */
        public LoggableEvent build() {
            LoggableEvent event = new LoggableEvent();
            setBuildDataInEvent(event);
            return event;
        }

        /**
         * Subclass builders call this first from their own overloads. A null name falls back to
         * getDefaultName, so each subclass builder supplies its own default. A null timestamp
         * becomes the time of build, not the time the builder was created.
         */
        protected void setBuildDataInEvent(LoggableEvent loggableEvent) {
            loggableEvent.name = name == null ? getDefaultName() : name;
            loggableEvent.location = location;
            loggableEvent.timestamp = timestamp == null ? new Date() : timestamp;
            loggableEvent.description = description;
        }

        protected String getDefaultName() {
            return "GenericEvent";
        }
    }
}
