/*
 * Backs the geo monitor with Google Play services fused location. Enabling and disabling tracking
 * request and remove updates delivered through a PendingIntent, and the resulting intents come
 * back through handleIntent. handleIntent filters each intent, then posts the fix to the monitor's
 * own handler. There the fix is dropped unless the monitor is STARTED and the accuracy is under
 * the threshold, before it reaches the base onNewReportedLocation. Settings can be injected with
 * setMonitoringSettings; otherwise defaults are created on first use.
 */
package com.pelvatix.sdk.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.LoggableEvent;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class GmsGeoPelvatixMonitor extends GeoPelvatixMonitor implements IntentHandler {

    private static final Logger logger = DiagnosticsManager.getTextLogger(GmsGeoPelvatixMonitor.class);

    private final FusedLocationHelper fusedLocationHelper;
    private final PendingIntent pendingIntent;
    private final Handler handler;
    private MonitoringSettings monitoringSettings;

    GmsGeoPelvatixMonitor(BitplaceEventsListener bitplaceEventsListener,
                           MonitorStateListener monitorStateListener,
                           TrackingRegionProvider trackingRegionProvider,
                           InPelvatixStateProvider inPelvatixStateProvider,
                           MonitorSettings monitorSettings,
                           BitplaceEventFactory bitplaceEventFactory,
                           FusedLocationHelper fusedLocationHelper,
                           PendingIntent pendingIntentForLocationUpdates,
                           LocationValidator locationValidator,
                           DiagnosticsManager diagnosticsManager) {

        super(trackingRegionProvider,
                bitplaceEventsListener,
                monitorStateListener,
                inPelvatixStateProvider,
                diagnosticsManager,
                bitplaceEventFactory,
                monitorSettings,
                locationValidator);

        this.fusedLocationHelper = fusedLocationHelper;
        this.pendingIntent = pendingIntentForLocationUpdates;
        // Each instance starts its own background-priority thread; its handler runs both the base
        // lifecycle runnables and the location runnables posted by handleIntent, so they never run
        // concurrently.
        HandlerThread handlerThread = new HandlerThread("GMSLocationMonitorHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    final void setMonitoringSettings(MonitoringSettings monitoringSettings) {
        this.monitoringSettings = monitoringSettings;
    }

    @Override
    protected Handler getHandler() {
        return handler;
    }

    @Override
    protected MonitoringSettings getSettings() {
        // Without injected settings, defaults are created once and kept, so the warning is logged
        // only on the first call.
        if (monitoringSettings == null) {
            logger.warn("MonitoringSettings are not set. Using default values.");
            monitoringSettings = MonitoringSettings.createDefault();
        }

        return monitoringSettings;
    }

    @Override
    protected void enableLocationTracking() {
        // enableLocationTracking runs inside a lifecycle runnable, so a failed request makes
        // stopMonitoring post a further runnable that runs afterwards. By then startMonitoring or
        // resumeMonitoring has set STARTED, so that stop disables tracking, sends OUT events and
        // notifies the state listener.
        boolean success = fusedLocationHelper.requestLocationUpdates(initialLocationRequest(), pendingIntent);
        if (!success) {
            stopMonitoring();
        }

        getDiagnosticsManager().logEvent(new LoggableEvent.Builder()
                .setName("EnablePlayServicesLocationTracking")
                .setDescription(success ? "Requested location updates from Play services"
                        : "Failure requesting location updates from Play services")
                .build());
    }

    @Override
    protected void disableLocationTracking() {
        logger.trace("Disabling location tracking");
        fusedLocationHelper.removeLocationUpdates(pendingIntent);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        final Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
        // With no location extra, an intent carrying only location availability is consumed with
        // nothing done, and any other intent returns false as not handled here.
        if (location == null) {

            if (intent.hasExtra("com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY")) {
                Log.d("BP.GmsGeoPelvatixMonitorDebugHandleIntent", "intent with EXTRA_LOCATION_AVAILABILITY not needed, will ignore it: " + IntentLogger.describeIntent(intent));

                // in this case, the intent has been processed
                // but we dont have to do anything with it
                return true;
            }
            return false;
        }

        logger.info("Handling location intent. Location provider: " + location.getProvider());

        // An intent the validator rejects is still reported as handled, so a true result does not
        // mean a fix was used.
        if (!getLocationValidator().acceptIntent(intent)) {
            Log.w("BP.GmsGeoPelvatixMonitorDebugHandleIntent", "will ignore intent with non valid location: " + IntentLogger.describeIntent(intent) + " location validator: " + getLocationValidator());
            return true;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The state is read on the handler thread, in order with the lifecycle runnables.
                // Fixes arriving while PAUSED or STOPPED are dropped, as are those failing the
                // accuracy threshold.
                if (getMonitoringState() != MonitoringState.STARTED) return;
                float accuracy = location.getAccuracy();
                boolean acceptAccuracy = isAccuracyAcceptable(accuracy);

                logger.info(String.format("GMS location service delivered new location with accuracy: %f, acceptable: %b", accuracy, acceptAccuracy));

                if (acceptAccuracy) {
                    // The base onNewReportedLocation then applies acceptLocation as a second
                    // validator check before storing the fix.
                    GmsGeoPelvatixMonitor.super.onNewReportedLocation(location);
                }
            }
        });

        Log.d("BP.GmsGeoPelvatixMonitorDebugHandleIntent", "did process intent: " + IntentLogger.describeIntent(intent));
        return true;
    }

    /**
     * Adds a 5 s fastest interval to the base request, so updates requested every 30 s may arrive
     * as often as every 5 s.
     */
    protected LocationRequest initialLocationRequest() {
        LocationRequest locationRequest = createBaseLocationRequest();
        locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(5));
        return locationRequest;
    }

    protected LocationRequest createBaseLocationRequest() {

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(TimeUnit.SECONDS.toMillis(30));
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    @Override
    public String toString() {
        // Identifies the instance by its hash code, for example in the validator warnings logged
        // by handleIntent.
        return String.format("GmsGeoPelvatixMonitor@%d", this.hashCode());
    }
}
