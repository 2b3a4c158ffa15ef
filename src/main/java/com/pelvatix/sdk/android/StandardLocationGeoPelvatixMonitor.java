/*
 * Tracks location for geo monitoring with two listeners. A coarse, low power provider runs
 * whenever tracking is enabled, and a fine, high power provider is switched on and off according
 * to accuracy and speed. An acceptable low power fix turns high power off and is reported; a poor
 * one schedules high power to come back after the reactivation delay. While high power runs, an
 * accuracy check repeats every accuracyTimeoutMillis; if no acceptable fix arrived within that
 * window, or a fix is faster than 18 m/s, high power is turned off and retried after
 * trackingIntervalMillis. All of this scheduling goes through one LocationMonitorHandler whose
 * looper also delivers the listener callbacks, and GPS usage tracking is paused while high power
 * is on.
 */
package com.pelvatix.sdk.android;

import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.LoggableEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

class StandardLocationGeoPelvatixMonitor extends GeoPelvatixMonitor {
    private static final Logger logger = DiagnosticsManager.getTextLogger(StandardLocationGeoPelvatixMonitor.class);
    /**
     * All provider access goes through LocationProviderAccess; its update and status methods do
     * nothing unless a subclass overrides them, as SystemLocationProvider does.
     */
    private final LocationProviderAccess locationManager;
    private final LocationMonitorHandler locationMonitorHandler;
    private final TrackingControl gpsUsageTracker;
    /**
     * Non-null exactly while high power tracking is on; isHighPowerEnabled only tests this field.
     */
    private HighPowerOutdoorsLocationListener highPowerOutdoorsLocationListener;
    /**
     * Non-null exactly while low power tracking is on; a second enableLocationTracking keeps the
     * existing listener.
     */
    private LowPowerLocationListener lowPowerLocationListener;
    /**
     * Provider chosen for low power, or null when none was enabled; enableHighPowerTracking
     * compares its own choice against it.
     */
    private String lowPowerProvider;
    /**
     * Null until setMonitoringSettings or getSettings runs. The listeners and checks read this
     * field directly rather than through getSettings, so settings must be in place before tracking
     * is enabled.
     */
    private MonitoringSettings monitoringSettings;

    StandardLocationGeoPelvatixMonitor(PelvatixMonitor.BitplaceEventsListener bitplaceEventsListener, PelvatixMonitor.MonitorStateListener monitorStateListener, PelvatixMonitor.TrackingRegionProvider trackingRegionProvider, PelvatixMonitor.InPelvatixStateProvider inPelvatixStateProvider, MonitorSettings monitorSettings, BitplaceEventFactory bitplaceEventFactory, LocationProviderAccess locationManager, TrackingControl gpsUsageTracker, LocationValidator locationUpdateHandler, DiagnosticsManager diagnosticsManager) {
        super(trackingRegionProvider, bitplaceEventsListener, monitorStateListener, inPelvatixStateProvider, diagnosticsManager, bitplaceEventFactory, monitorSettings, locationUpdateHandler);
        this.locationManager = locationManager;
        // This looper runs both the scheduled messages and the location listener callbacks, so
        // those never run concurrently with each other.
        HandlerThread handlerThread = new HandlerThread("GeoPelvatixMonitorHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Both message types are bound to callbacks before the handler is stored, so each
        // scheduled message has a callback when it arrives.
        LocationMonitorHandler handler = new LocationMonitorHandler(handlerThread.getLooper());
        handler.registerCallback(LocationMonitorHandler.MessageType.ENABLE_HIGH_POWER_LOCATION_TRACKING, new LocationMonitorHandler.MessageCallback() {
            @Override
            public final void onMessage() {
                StandardLocationGeoPelvatixMonitor.this.enableHighPowerTracking();
            }
        });
        handler.registerCallback(LocationMonitorHandler.MessageType.CHECK_HIGH_POWER_LOCATION_TRACKING_ACCURACY, new LocationMonitorHandler.MessageCallback() {
            @Override
            public final void onMessage() {
                StandardLocationGeoPelvatixMonitor.this.checkHighPowerAccuracy();
            }
        });
        this.locationMonitorHandler = handler;
        this.gpsUsageTracker = gpsUsageTracker;
    }

    /**
     * Base criteria with no altitude, bearing or speed and no cost; callers then set accuracy and
     * power.
     */
    private static Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setSpeedRequired(false);
        return criteria;
    }

    /**
     * When high power is already off the removal block is skipped, but a pending accuracy check is
     * still cancelled.
     */
    private void disableHighPowerTracking() {
        if (isHighPowerEnabled()) {
            logger.info("Disabling high power location tracking");
            getDiagnosticsManager().logEvent(new LoggableEvent.Builder().setName("StopGPS").setDescription("Disabling high power location tracking (GPS)").setLocation(getLastKnownLocation()).build());
            this.locationManager.removeLocationUpdates(this.highPowerOutdoorsLocationListener);
            this.highPowerOutdoorsLocationListener = null;
            // Removing the GPS status listener and resuming usage tracking undoes the pause made
            // in enableHighPowerTracking.
            this.locationManager.removeGpsStatusListener(this.gpsUsageTracker);
            this.gpsUsageTracker.resumeTracking();
        }
        this.locationMonitorHandler.cancelMessage(LocationMonitorHandler.MessageType.CHECK_HIGH_POWER_LOCATION_TRACKING_ACCURACY);
    }

    private boolean enableHighPowerTracking() {
        // Returns true at once when high power is already on, without scheduling another check.
        if (isHighPowerEnabled()) {
            return true;
        }
        Criteria criteria = createCriteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        // Only enabled providers are asked for; when this returns null, high power stays off and
        // the method returns false.
        String provider = this.locationManager.getBestProvider(criteria, true);
        logger.info("High power outdoors location provider: " + provider);
        if (provider == null) {
            return false;
        }
        // Nothing to gain if the high power provider is the one already used for low power tracking
        if ((this.lowPowerProvider != null) && (provider.equals(this.lowPowerProvider))) {
            return false;
        }
        logger.info("Enabling high power location tracking with provider: " + provider);
        getDiagnosticsManager().logEvent(new LoggableEvent.Builder().setName("StartGPS").setDescription("Enabling high power location tracking (GPS)").setLocation(getLastKnownLocation()).build());
        this.highPowerOutdoorsLocationListener = new HighPowerOutdoorsLocationListener();
        // High power updates come no more often than every 120000 ms (2 minutes) and at least 30 m
        // apart, delivered on the monitor's looper.
        this.locationManager.requestLocationUpdates(provider, TimeUnit.MINUTES.toMillis(2L), 30, this.highPowerOutdoorsLocationListener, this.locationMonitorHandler.getLooper());
        this.locationManager.addGpsStatusListener(this.gpsUsageTracker);
        this.gpsUsageTracker.pauseTracking();
        // The first accuracy check fires one accuracyTimeoutMillis after enabling, which is 60 s
        // with the default settings.
        this.locationMonitorHandler.scheduleMessage(LocationMonitorHandler.MessageType.CHECK_HIGH_POWER_LOCATION_TRACKING_ACCURACY, this.monitoringSettings.accuracyTimeoutMillis);
        return true;
    }

    private boolean isHighPowerEnabled() {
        return this.highPowerOutdoorsLocationListener != null;
    }

    private boolean isLowPowerEnabled() {
        return this.lowPowerLocationListener != null;
    }

    /**
     * Runs on the handler thread, once every accuracyTimeoutMillis while high power is on.
     */
    final void checkHighPowerAccuracy() {
        if (logger.isTraceEnabled()) {
            logger.trace("Checking high power location provider accuracy. highPowerOutdoorsLocationListener=" + this.highPowerOutdoorsLocationListener);
        }
        if (this.highPowerOutdoorsLocationListener == null) {
            return;
        }
        // With the 60 s default, a last acceptable fix 45 s ago gives 45000 < 60000, so the check
        // is rescheduled; at 75 s high power is turned off and retried after
        // trackingIntervalMillis. lastAcceptableTime starts at 0, so if no acceptable fix has
        // arrived, elapsed is the whole current time and the first check turns high power off.
        long elapsed = System.currentTimeMillis() - this.highPowerOutdoorsLocationListener.lastAcceptableTime;
        boolean accuracyAcceptable;
        if (elapsed < 0L) {
            // The last acceptable fix lies in the future (clock change): reset it and keep tracking
            this.highPowerOutdoorsLocationListener.lastAcceptableTime = 0L;
            accuracyAcceptable = true;
        } else {
            accuracyAcceptable = elapsed < this.monitoringSettings.accuracyTimeoutMillis;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("isHighPowerProviderAccuracyAcceptable=" + accuracyAcceptable);
        }
        if (accuracyAcceptable) {
            this.locationMonitorHandler.scheduleMessage(LocationMonitorHandler.MessageType.CHECK_HIGH_POWER_LOCATION_TRACKING_ACCURACY, this.monitoringSettings.accuracyTimeoutMillis);
            return;
        }
        disableHighPowerTracking();
        this.locationMonitorHandler.scheduleMessage(LocationMonitorHandler.MessageType.ENABLE_HIGH_POWER_LOCATION_TRACKING, this.monitoringSettings.trackingIntervalMillis);
    }

    @Override
    protected void disableLocationTracking() {
        disableHighPowerTracking();
        if (isLowPowerEnabled()) {
            this.locationManager.removeLocationUpdates(this.lowPowerLocationListener);
            this.lowPowerLocationListener = null;
        }
        this.gpsUsageTracker.stopTracking();
    }

    @Override
    protected void enableLocationTracking() {
        getDiagnosticsManager().logEvent(new LoggableEvent.Builder().setName("EnableLocationManagerTracking").setDescription("Enabling standard location tracking").build());
        // GPS usage tracking starts before any listener is registered; enableHighPowerTracking
        // then pauses it for as long as high power runs.
        this.gpsUsageTracker.startTracking();
        if (isLowPowerEnabled()) {
            logger.trace("Won't enable low power tracking as it appears already enabled");
        } else {
            logger.trace("Enabling low power location tracking");
            Criteria criteria = createCriteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String provider = this.locationManager.getBestProvider(criteria, true);
            logger.info("Low power location provider: " + provider);
            this.lowPowerProvider = provider;
            if (this.lowPowerProvider == null) {
                getDiagnosticsManager().logEvent(new LoggableEvent.Builder().setName("NoAvailableLocationProviders").setDescription("No available location providers. Location tracking will stop.").setLocation(getLastKnownLocation()).build());
                logger.error("Not possible to track user's location: the system returned no available location providers. Are all location provides disabled? Is location access disabled system-wide?");
                // With no enabled provider, the monitor stops itself instead of registering a low
                // power listener.
                stopMonitoring();
            } else {
                this.lowPowerLocationListener = new LowPowerLocationListener();
                // Low power updates come no more often than every 30000 ms (30 s) and at least 30
                // m apart, on the same looper as high power.
                this.locationManager.requestLocationUpdates(this.lowPowerProvider, TimeUnit.SECONDS.toMillis(30L), 30, this.lowPowerLocationListener, this.locationMonitorHandler.getLooper());
            }
        }
        // High power is tried on every enable, even after the low power step failed; it is refused
        // when its provider is the same as the low power one.
        enableHighPowerTracking();
    }

    @Override
    protected Handler getHandler() {
        return this.locationMonitorHandler;
    }

    @Override
    protected GeoPelvatixMonitor.MonitoringSettings getSettings() {
        // Falls back to createDefault once and keeps the result in the field, so later direct
        // reads of the field are non-null.
        if (this.monitoringSettings == null) {
            logger.warn("MonitoringSettings are not set. Using default values.");
            this.monitoringSettings = MonitoringSettings.createDefault();
        }
        return this.monitoringSettings;
    }

    /**
     * Replaces the settings; scheduled checks and the listeners pick up the new values the next
     * time they read them.
     */
    final void setMonitoringSettings(MonitoringSettings monitoringSettings) {
        this.monitoringSettings = monitoringSettings;
    }

    @Override
    public String toString() {
        return String.format("StandardLocationGeoPelvatixMonitor@%d", hashCode());
    }

    /**
     * Only getBestProvider has to be implemented; the four update and status methods default to
     * no-ops.
     */
    abstract static class LocationProviderAccess {
        abstract String getBestProvider(Criteria criteria, boolean enabledOnly);

        void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
        }

        void removeLocationUpdates(LocationListener listener) {
        }

        void addGpsStatusListener(GpsStatus.Listener gpsListener) {
        }

        void removeGpsStatusListener(GpsStatus.Listener gpsListener) {
        }
    }

    static final class SystemLocationProvider extends LocationProviderAccess {
        private LocationManager locationManager;

        SystemLocationProvider(LocationManager locationManager) {
            super();
            this.locationManager = locationManager;
        }

        @Override
        public final String getBestProvider(Criteria criteria, boolean enabledOnly) {
            return this.locationManager.getBestProvider(criteria, true);
        }

        @Override
        public final void addGpsStatusListener(GpsStatus.Listener gpsListener) {
            this.locationManager.addGpsStatusListener(gpsListener);
        }

        @Override
        public final void removeGpsStatusListener(GpsStatus.Listener gpsListener) {
            this.locationManager.removeGpsStatusListener(gpsListener);
        }

        @Override
        public final void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
            this.locationManager.requestLocationUpdates(provider, minTime, 30, listener, looper);
        }

        @Override
        public final void removeLocationUpdates(LocationListener listener) {
            this.locationManager.removeUpdates(listener);
        }
    }

    /**
     * Coarse listener; its callbacks arrive on the monitor's looper, in sequence with the
     * scheduled messages.
     */
    public class LowPowerLocationListener
            implements LocationListener {
        private StandardLocationGeoPelvatixMonitor monitor;

        protected LowPowerLocationListener() {
            this.monitor = StandardLocationGeoPelvatixMonitor.this;
        }

        public void onLocationChanged(Location location) {
            float accuracy = location.getAccuracy();
            boolean accuracyAcceptable = this.monitor.isAccuracyAcceptable(accuracy);
            StandardLocationGeoPelvatixMonitor.logger.info(String.format("Low power tracking (%s) delivered new location with accuracy: %f, acceptable: %s", this.monitor.lowPowerProvider, accuracy, accuracyAcceptable ? "yes" : "no"));
            if (accuracyAcceptable) {
                // An acceptable coarse fix makes high power unneeded, so high power is turned off
                // and any pending reactivation is cancelled before the location is reported.
                if (this.monitor.isHighPowerEnabled()) {
                    this.monitor.disableHighPowerTracking();
                }
                this.monitor.locationMonitorHandler.cancelMessage(LocationMonitorHandler.MessageType.ENABLE_HIGH_POWER_LOCATION_TRACKING);
                this.monitor.onNewReportedLocation(location);
                return;
            }
            // A poor coarse fix schedules high power after reactivationDelayMillis (30 s by
            // default) unless high power is already on. An earlier pending reactivation keeps its
            // original time, because scheduleMessage skips a type that is already queued.
            if (!this.monitor.isHighPowerEnabled()) {
                long delay = this.monitor.monitoringSettings.reactivationDelayMillis;
                StandardLocationGeoPelvatixMonitor.logger.debug("Low power location accuracy unacceptable. Scheduling reactivation of high power location tracker in " + TimeUnit.MILLISECONDS.toSeconds(delay));
                this.monitor.locationMonitorHandler.scheduleMessage(LocationMonitorHandler.MessageType.ENABLE_HIGH_POWER_LOCATION_TRACKING, delay);
            }
        }

        /**
         * Both listeners ignore provider enable, disable and status callbacks.
         */
        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    public class HighPowerOutdoorsLocationListener
            implements LocationListener {
        /**
         * Time of the last acceptable fix, taken from Location.getTime(); it stays 0 until the
         * first acceptable fix arrives.
         */
        long lastAcceptableTime;
        private StandardLocationGeoPelvatixMonitor monitor;

        protected HighPowerOutdoorsLocationListener() {
            this.monitor = StandardLocationGeoPelvatixMonitor.this;
            this.lastAcceptableTime = 0;
        }

        public void onLocationChanged(Location location) {
            float accuracy = location.getAccuracy();
            boolean accuracyAcceptable = this.monitor.isAccuracyAcceptable(accuracy);
            StandardLocationGeoPelvatixMonitor.logger.info(String.format("High power tracking delivered new location with accuracy: %f, acceptable: %s", accuracy, accuracyAcceptable ? "yes" : "no"));
            // Only acceptable fixes are reported and refresh lastAcceptableTime; poor fixes are
            // left to the periodic accuracy check.
            if (accuracyAcceptable) {
                this.lastAcceptableTime = location.getTime();
                this.monitor.onNewReportedLocation(location);
            }
            boolean tooFast = false;
            if (location.hasSpeed()) {
                float speed = location.getSpeed();
                // Above 18 m/s (about 65 km/h), high power is turned off and retried after
                // trackingIntervalMillis. This happens even when the same fix was just reported
                // above.
                if (speed > 18.0F) {
                    tooFast = true;
                }
            }
            if (tooFast) {
                this.monitor.disableHighPowerTracking();
                this.monitor.locationMonitorHandler.scheduleMessage(LocationMonitorHandler.MessageType.ENABLE_HIGH_POWER_LOCATION_TRACKING, this.monitor.monitoringSettings.trackingIntervalMillis);
            }
        }

        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    /**
     * Dispatches each message code to its registered callback; at most one message of each type is
     * pending at a time.
     */
    public static class LocationMonitorHandler
            extends Handler {
        private final Map<Integer, MessageCallback> callbacks = new HashMap<>();

        public LocationMonitorHandler(Looper looper) {
            super(looper);
        }

        final void cancelMessage(MessageType messageType) {
            if (hasMessages(messageType.code)) {
                removeMessages(messageType.code);
            }
        }

        final void registerCallback(MessageType messageType, MessageCallback callback) {
            this.callbacks.put(messageType.code, callback);
        }

        final void scheduleMessage(MessageType messageType, long delayMillis) {
            // A type that is already queued is not rescheduled, so the earlier delay wins. For
            // example, a pending 30 s reactivation keeps its time when a 5 minute one is
            // requested.
            if (!hasMessages(messageType.code)) {
                sendMessageDelayed(Message.obtain(this, messageType.code), delayMillis);
            }
        }

        @Override
        public void handleMessage(Message message) {
            // Codes with no registered callback fall through to Handler's default handleMessage,
            // which does nothing.
            MessageCallback callback = this.callbacks.get(message.what);
            if (callback != null) {
                callback.onMessage();
                return;
            }
            super.handleMessage(message);
        }

        public static enum MessageType {
            /**
             * These codes are the Message.what values and also the keys of the callbacks map.
             */
            ENABLE_HIGH_POWER_LOCATION_TRACKING(10),
            CHECK_HIGH_POWER_LOCATION_TRACKING_ACCURACY(11);

            final int code;

            private MessageType(int code) {
                this.code = code;
            }
        }

        static abstract interface MessageCallback {
            public abstract void onMessage();
        }
    }

    /**
     * All three durations are converted to milliseconds once, in the constructor.
     */
    static final class MonitoringSettings
            extends GeoPelvatixMonitor.MonitoringSettings {
        final long accuracyTimeoutMillis;
        final long reactivationDelayMillis;
        final long speedThreshold;
        final long trackingIntervalMillis;

        private MonitoringSettings(long reactivationDelay, TimeUnit reactivationDelayUnit, long accuracyTimeout, TimeUnit accuracyTimeoutUnit, long trackingInterval, TimeUnit trackingIntervalUnit) {
            super(125.0F);
            this.reactivationDelayMillis = reactivationDelayUnit.toMillis(reactivationDelay);
            this.accuracyTimeoutMillis = accuracyTimeoutUnit.toMillis(accuracyTimeout);
            this.trackingIntervalMillis = trackingIntervalUnit.toMillis(trackingInterval);
            this.speedThreshold = 18L;
        }

        static MonitoringSettings createDefault() {
            // Defaults of 30 s reactivation delay, 60 s accuracy timeout and 5 minute tracking
            // interval, which become 30000, 60000 and 300000 ms.
            return new MonitoringSettings(30L, TimeUnit.SECONDS, 60L, TimeUnit.SECONDS, 5L, TimeUnit.MINUTES);
        }
    }
}
