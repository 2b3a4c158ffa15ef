/*
 * Turns accepted location fixes into bitplace events inside the current tracking region and
 * manages the STOPPED, STARTED and PAUSED lifecycle. Start, pause, resume and stop are posted as
 * runnables to the handler a subclass supplies. The subclass also decides how tracking is enabled
 * and disabled and what accuracy threshold applies. A subclass feeds fixes into
 * onNewReportedLocation, which validates and stores the fix, passes it to the tracking region
 * provider and runs the event check. The check builds a detector from the fix, the region and the
 * currently-in bitplaces, reports its pending events to diagnostics and the listener, then writes
 * the detector's in-pelvatix result back to the state provider.
 */
package com.pelvatix.sdk.android;

import android.location.Location;
import android.os.Handler;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.LoggableEvent;
import com.pelvatix.sdk.android.diagnostics.TrackingEvent;

import org.slf4j.Logger;

public abstract class GeoPelvatixMonitor implements PelvatixMonitor, PelvatixMonitor.TrackingRegionProvider.TrackingRegionUpdateReceiver, LastKnownLocationProvider {

    private static final Logger logger = DiagnosticsManager.getTextLogger(GeoPelvatixMonitor.class);

    /**
     * Holds the accuracy threshold in meters used by isAccuracyAcceptable; the default is 125.0.
     */
    static class MonitoringSettings {
        final float accuracyThreshold;

        MonitoringSettings(float accuracyThresholdInMeters) {
            this.accuracyThreshold = accuracyThresholdInMeters;
        }

        static MonitoringSettings createDefault() {
            return new MonitoringSettings(125.0f);
        }
    }

    /**
     * Starts STOPPED; the lifecycle methods change it only inside runnables posted to
     * getHandler(), so a lifecycle call takes effect after it has returned.
     */
    private MonitoringState monitoringState = MonitoringState.STOPPED;

    private final TrackingRegionProvider trackingRegionProvider;
    private final InPelvatixStateProvider inPelvatixStateProvider;
    private final MonitorSettings monitorSettings;
    private final LocationValidator locationValidator;
    private final BitplaceEventFactory bitplaceEventFactory;
    private final BitplaceEventsListener bitplaceEventsListener;
    private final MonitorStateListener monitorStateListener;
    private final DiagnosticsManager diagnosticsManager;
    /**
     * Stays null until the first fix passes onNewReportedLocation; every reported event and the
     * region check use this field, not a location argument.
     */
    private Location lastKnownLocation;

    public GeoPelvatixMonitor(TrackingRegionProvider trackingRegionProvider,
                               BitplaceEventsListener bitplaceEventsListener,
                               MonitorStateListener monitorStateListener,
                               InPelvatixStateProvider inPelvatixStateProvider,
                               DiagnosticsManager diagnosticsManager,
                               BitplaceEventFactory bitplaceEventFactory,
                               MonitorSettings monitorSettings,
                               LocationValidator locationValidator) {
        this.trackingRegionProvider = trackingRegionProvider;
        this.bitplaceEventsListener = bitplaceEventsListener;
        this.monitorStateListener = monitorStateListener;
        this.inPelvatixStateProvider = inPelvatixStateProvider;
        this.diagnosticsManager = diagnosticsManager;
        this.bitplaceEventFactory = bitplaceEventFactory;
        this.monitorSettings = monitorSettings;
        this.locationValidator = locationValidator;
    }

    protected final DiagnosticsManager getDiagnosticsManager() {
        return diagnosticsManager;
    }

    protected final LocationValidator getLocationValidator() {
        return locationValidator;
    }

    protected abstract Handler getHandler();

    protected abstract MonitoringSettings getSettings();

    protected abstract void enableLocationTracking();

    protected abstract void disableLocationTracking();

    @Override
    public void startMonitoring() {
        // Only STOPPED moves to STARTED; a second start, or a start while PAUSED, is ignored, so
        // resumeMonitoring is needed to leave PAUSED.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (monitoringState != MonitoringState.STOPPED) return;
                monitoringState = MonitoringState.STARTED;
                enableLocationTracking();
            }
        });
    }

    @Override
    public MonitoringState getMonitoringState() {
        return monitoringState;
    }

    protected void onNewReportedLocation(Location location) {
        // A fix the validator rejects is dropped before it is logged, stored or used for events.
        if (!locationValidator.acceptLocation(location)) {
            return;
        }

        diagnosticsManager.logEvent(new LoggableEvent.Builder()
                .setName("LocationUpdateFromSystem")
                .setDescription("Received location update from the system")
                .setLocation(location)
                .build());

        logger.info(String.format("New location has coordinates: %f, %f and accuracy: %f",
                location.getLatitude(), location.getLongitude(), location.getAccuracy()));

        // The field is set before the event check because checkForBitplaceEvents reads
        // lastKnownLocation, not the location passed here.
        this.lastKnownLocation = location;
        trackingRegionProvider.setCurrentLocation(location);
        checkForBitplaceEvents();
    }

    @Override
    public Location getLastKnownLocation() {
        return this.lastKnownLocation;
    }

    protected void checkForBitplaceEvents() {
        // The provider is asked for its region after setCurrentLocation, so the check uses
        // whatever region it holds once it has the new fix.
        checkForBitplaceEvents(trackingRegionProvider.getCurrentTrackingRegion());
    }

    /**
     * With no region, or with the last fix outside it, no events are reported and the in-pelvatix
     * state is not synchronized.
     */
    protected void checkForBitplaceEvents(final TrackingRegion currentTrackingRegion) {

        // When called from onTrackingRegionUpdated this can run before any fix was accepted, so
        // lastKnownLocation may be null here.
        if (currentTrackingRegion == null ||
                !currentTrackingRegion.isLocationInside(lastKnownLocation)) return;

        // the tracking region is not null and location is inside
        BitplaceEventSource bitplaceEventDetector = new BitplaceEventDetector(
                lastKnownLocation,
                currentTrackingRegion,
                inPelvatixStateProvider.getCurrentlyInPelvatix(),
                bitplaceEventFactory);

        // Events are reported before the in-pelvatix state is synchronized, so listeners run
        // while the state still reflects the previous fix.
        for (BitplaceEvent event : bitplaceEventDetector.getPendingEvents()) {
            reportBitplaceEvent(event);
        }
        // The next check starts from the detector's result rather than from the state read when
        // the detector was built.
        inPelvatixStateProvider.synchronizeFromUpdatedInPelvatix(bitplaceEventDetector.getInPelvatix());
    }

    /**
     * Logs a tracking event with the event's type, bitplace id, the last known location and a
     * description such as "BitplaceOUT event for Cafe (42)". It then passes the event to the
     * listener together with this monitor and the same location.
     */
    private void reportBitplaceEvent(BitplaceEvent event) {

        TrackingEvent.Builder eventBuilder = new TrackingEvent.Builder()
                .setTrackingEventType(event.getEventType())
                .setBitplaceId(event.getBitplaceId());

        eventBuilder.setLocation(lastKnownLocation);

        eventBuilder.setDescription(String.format(
                "%s event for %s (%d)",
                event.getEventType(),
                event.getBitplaceName(),
                event.getBitplaceId()));

        diagnosticsManager.logEvent(eventBuilder.build());

        bitplaceEventsListener.onBitplaceEvent(this, event, lastKnownLocation);
    }

    @Override
    public void pauseMonitoring() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Pause applies only while STARTED; tracking is disabled before the state changes,
                // and a paused monitor keeps its currently-in bitplaces.
                if (monitoringState != MonitoringState.STARTED) return;
                diagnosticsManager.logEvent(new LoggableEvent.Builder()
                        .setName("PauseLocationTracking")
                        .setDescription("Pausing monitoring of geo pelvatix.")
                        .setLocation(getLastKnownLocation())
                        .build());
                disableLocationTracking();
                monitoringState = MonitoringState.PAUSED;
            }
        });
    }

    @Override
    public void resumeMonitoring() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Resume applies only while PAUSED and re-enables tracking before the state goes
                // back to STARTED.
                if (monitoringState != MonitoringState.PAUSED) return;
                diagnosticsManager.logEvent(new LoggableEvent.Builder()
                        .setName("ResumeLocationTracking")
                        .setDescription("Resuming monitoring of geo pelvatix.")
                        .setLocation(getLastKnownLocation())
                        .build());
                enableLocationTracking();
                monitoringState = MonitoringState.STARTED;
            }
        });
    }

    @Override
    public void stopMonitoring() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (monitoringState == MonitoringState.STOPPED) return;

                // When PAUSED, tracking was already disabled by pauseMonitoring, so it is disabled
                // here only from STARTED.
                if (monitoringState == MonitoringState.STARTED) {
                    disableLocationTracking();
                }
                // Every non-beacon bitplace currently in is removed and gets an OUT event, so
                // listeners see these exits before the stopped notice. Beacon pelvatix remain in
                // the state.
                for(Bitplace bitplaceToRemove : inPelvatixStateProvider.getCurrentlyInPelvatix()) {

                    // we only want to remove near-pelvatix, not beacon-pelvatix
                    if(!BeaconBitplace.class.isAssignableFrom(bitplaceToRemove.getClass())) {
                        inPelvatixStateProvider.removeBitplaceFromCurrentlyIn(bitplaceToRemove);
                        // The OUT event carries lastKnownLocation, which is null if no fix was
                        // accepted before stopping.
                        BitplaceEvent bitplaceEvent = bitplaceEventFactory.createEvent(BitplaceEvent.EventType.BitplaceOUT, bitplaceToRemove, lastKnownLocation);
                        reportBitplaceEvent(bitplaceEvent);
                    }
                }
                // The state is STOPPED before the listener runs, so a listener that reads this
                // monitor's state sees it stopped.
                monitoringState = MonitoringState.STOPPED;

                monitorStateListener.onMonitoringStopped(GeoPelvatixMonitor.this);
            }
        });
    }

    @Override
    public PelvatixMonitor.TrackingRegionProvider.TrackingRegionUpdateReceiver getTrackingRegionUpdateReceiver() {
        return this;
    }

    /**
     * Invalidation is ignored; events are rechecked only when a new region arrives through
     * onTrackingRegionUpdated.
     */
    @Override
    public void onTrackingRegionInvalidated() {
    }

    @Override
    public void onTrackingRegionUpdated(TrackingRegion oldRegion, TrackingRegion newRegion) {
        // Updates are checked while STARTED or PAUSED, so a new region can produce events from the
        // last fix even while tracking is paused.
        if (monitoringState == MonitoringState.STOPPED) {
            return;
        }
        checkForBitplaceEvents(newRegion);
    }

    @Override
    public void registerInProvider(TrackingRegionProvider provider) {
        // Registers with this monitor's handler, the same one the lifecycle runnables are posted
        // to.
        provider.registerForTrackingRegionUpdates(this, getHandler());
    }

    @Override
    public void unregisterFromProvider(TrackingRegionProvider provider) {
        provider.unregisterFromTrackingRegionUpdates(this);
    }

    protected boolean isAccuracyAcceptable(float accuracy) {
        // Uses a strict comparison: with the default 125.0 threshold, accuracy 124.9 is accepted
        // and 125.0 is rejected.
        return accuracy < getSettings().accuracyThreshold;
    }
}
