/*
 * Accumulates, in a private preferences file, how long three things have been active: the GPS
 * receiver, location tracking and high power tracking. Each has a start-time key, where 0 means no
 * open session, and a total key. A start call stores the current time, and the matching stop call
 * adds the elapsed time to the total and resets the start to 0. Every value is written with
 * commit, so open sessions and totals outlive the process, and a start seen while a session is
 * still open is only logged, keeping the older start time. GPS sessions follow onGpsStatusChanged
 * events; the other two follow the TrackingControl calls.
 */
package com.pelvatix.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsStatus;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import org.slf4j.Logger;

final class GpsUsageTracker implements TrackingControl {

    GpsUsageTracker(final Context context) {
        this.prefs = context.getSharedPreferences("GpsUsageTrackerState", Context.MODE_PRIVATE);
    }

    //region GPS Tracking
    public final void onGpsStatusChanged(final int event) {
        if (event == GpsStatus.GPS_EVENT_STARTED) {
            // A nonzero start here means the last session was never closed. Keeping the old time
            // makes the next stop count the whole span since then.
            if (this.getLastGpsStartedTime() == 0) {
                this.setLastGpsStartedTime(System.currentTimeMillis());
            } else {
                logger.info("Service has been probably killed with the GPS active");
            }
        } else if (event == GpsStatus.GPS_EVENT_STOPPED) {
            final long lastGpsStarted = this.getLastGpsStartedTime();
            if (lastGpsStarted != 0) {
                // Example: a start at 1,000,000 and a stop at 1,090,000 add 90,000 ms to the
                // stored total.
                final long sessionGpsUsageTime = System.currentTimeMillis() - lastGpsStarted;
                final long totalGpsUsageTime = this.getTotalGpsUsageTime();
                this.prefs.edit().putLong("TOTAL_GPS_USAGE_TIME", totalGpsUsageTime + sessionGpsUsageTime).commit();
                // Resetting to 0 closes the session, so a repeated STOPPED only logs a warning and
                // adds nothing.
                this.setLastGpsStartedTime(0);
                logger.info(String.format("Session GPS usage: %d. Accumulated GPS usage: %d (ms)", sessionGpsUsageTime, this.getTotalGpsUsageTime()));
            } else {
                logger.warn("Unexpected GPS_EVENT_STOPPED");
            }
        }

        // Every status code except satellite status is traced. The nested conditional names the
        // four known codes and prints [undefined] for any other.
        if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            logger.trace(String.format("GPS changed status to: %s (%d).", (event == GpsStatus.GPS_EVENT_STARTED) ? "GPS_EVENT_STARTED" :
                            (event == GpsStatus.GPS_EVENT_STOPPED) ? "GPS_EVENT_STOPPED" :
                                    (event == GpsStatus.GPS_EVENT_FIRST_FIX) ? "GPS_EVENT_FIRST_FIX" :
                                            (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) ? "GPS_EVENT_SATELLITE_STATUS" :
                                                    "[undefined]",
                    event));
        }
    }

    private void setLastGpsStartedTime(long lastGpsStartedTime) {
        // commit writes synchronously, so the value is on disk before this returns.
        this.prefs.edit().putLong("LAST_GPS_STARTED_TIME", lastGpsStartedTime).commit();
    }

    private long getLastGpsStartedTime() {
        return this.prefs.getLong("LAST_GPS_STARTED_TIME", 0);
    }

    private long getTotalGpsUsageTime(){
        return this.prefs.getLong("TOTAL_GPS_USAGE_TIME", 0);

    }
    //endregion

    //region TrackingControl implementation
    @Override
    public final void startTracking() {
        // The start key reads as 0 when absent, so the first call after installation always opens
        // a session.
        if (this.getLastTrackingStartedTime() == 0) {
            this.setLastTrackingStartedTime(System.currentTimeMillis());
        } else {
            logger.info("Service has probably been killed with location tracking active");
        }
    }

    @Override
    public final void stopTracking() {
        final long lastTrackingStarted = this.getLastTrackingStartedTime();
        if (lastTrackingStarted != 0) {
            final long sessionTrackingTime = System.currentTimeMillis() - lastTrackingStarted;
            final long totalTrackingTime = this.getTotalTrackingTime();
            this.prefs.edit().putLong("TOTAL_TRACKING_TIME", totalTrackingTime + sessionTrackingTime).commit();
            this.setLastTrackingStartedTime(0);
            logger.info(String.format("Tracking session length: %d. Accumulated location tracking time: %d (ms)", sessionTrackingTime, this.getTotalTrackingTime()));
        } else {
            logger.warn("Unexpected call to onStopLocationMonitoring()");
        }
    }

    @Override
    public final void pauseTracking() {
        // pauseTracking opens the high power session and resumeTracking closes it, using the same
        // start-and-total scheme as the other two timers.
        if (this.getLastHighPowerStartedTime() == 0) {
            this.setLastHighPowerStartedTime(System.currentTimeMillis());
        } else {
            logger.info("Service has probably been killed with high power tracking active");
        }
    }

    @Override
    public final void resumeTracking() {
        final long lastHighPowerStarted = this.getLastHighPowerStartedTime();
        if (lastHighPowerStarted != 0) {
            // Same arithmetic as for GPS: the elapsed time since the stored start is added to the
            // high power total.
            final long sessionHighPowerTrackingTime = System.currentTimeMillis() - lastHighPowerStarted;
            final long totalHighPowerTrackingTime = this.getTotalHighPowerTrackingTime();
            this.prefs.edit().putLong("TOTAL_HIGH_POWER_TRACKING_TIME", totalHighPowerTrackingTime + sessionHighPowerTrackingTime).commit();
            this.setLastHighPowerStartedTime(0);
            logger.info(String.format("High power tracking session length: %d. Accumulated high power tracking time: %d (ms)",
                    sessionHighPowerTrackingTime, getTotalHighPowerTrackingTime()));
        } else {
            logger.warn("Unexpected call to onStopHighPowerMonitoring()");
        }
    }

    private void setLastTrackingStartedTime(long lastTrackingStartedTime) {
        this.prefs.edit().putLong("LAST_TRACKING_STARTED_TIME", lastTrackingStartedTime).commit();
    }

    private long getLastTrackingStartedTime() {
        return this.prefs.getLong("LAST_TRACKING_STARTED_TIME", 0);
    }

    private long getTotalTrackingTime(){
        return this.prefs.getLong("TOTAL_TRACKING_TIME", 0);

    }

    private void setLastHighPowerStartedTime(long lastHighPowerStartedTime) {
        this.prefs.edit().putLong("LAST_HIGH_POWER_TRACKING_STARTED_TIME", lastHighPowerStartedTime).commit();
    }

    private long getLastHighPowerStartedTime() {
        return this.prefs.getLong("LAST_HIGH_POWER_TRACKING_STARTED_TIME", 0);
    }

    private long getTotalHighPowerTrackingTime() {
        return this.prefs.getLong("TOTAL_HIGH_POWER_TRACKING_TIME", 0);
    }
    //endregion

    private SharedPreferences prefs;
    private static final Logger logger = DiagnosticsManager.getTextLogger(TrackingControl.class);
}
