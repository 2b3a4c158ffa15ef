/*
 * Turns beacon in and out detections into bitplace events, dropping repeats by checking the shared
 * in-state provider, and runs the monitor's start, pause, resume and stop transitions on its own
 * background handler thread. The detector is built in the constructor with that handler and
 * reports to onBeaconBitplaceIn and onBeaconBitplaceOut. Each change to the provider's in-set is
 * logged as a tracking event through the diagnostics manager and then passed to the events
 * listener. Tracking region updates swap the detector's beacon set while monitoring is not
 * stopped. Transitions go STOPPED to STARTED, STARTED to PAUSED, PAUSED to STARTED, and from
 * STARTED or PAUSED to STOPPED; each is guarded, so a call made in the wrong state does nothing.
 */
package com.pelvatix.sdk.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.LoggableEvent;
import com.pelvatix.sdk.android.diagnostics.TrackingEvent;

import java.util.Iterator;

import org.slf4j.Logger;

/**
 * One object is the detector's callback, the public monitor and the region update receiver, so all
 * three flows share the same state and handler.
 */
class BeaconPelvatixMonitorImpl implements BeaconPelvatixDetector.BeaconBitplaceEventsListener, PelvatixMonitor, PelvatixMonitor.TrackingRegionProvider.TrackingRegionUpdateReceiver {
    private static final Logger logger = DiagnosticsManager.getTextLogger(BeaconPelvatixMonitorImpl.class);
    private final DiagnosticsManager diagnosticsManager;
    private final BitplaceEventFactory eventFactory;
    private final Handler handler;
    private final BitplaceEventsListener listener;
    private final PelvatixMonitor.InPelvatixStateProvider inPelvatixStateProvider;
    private final BeaconPelvatixDetector beaconDetector;
    private final MonitorStateListener stateListener;
    /**
     * Written only inside runnables posted to the handler; it starts as STOPPED, the only state in
     * which startMonitoring takes effect.
     */
    private PelvatixMonitor.MonitoringState monitoringState = PelvatixMonitor.MonitoringState.STOPPED;

    BeaconPelvatixMonitorImpl(BitplaceEventsListener bitplaceEventsListener, MonitorStateListener monitorStateListener, BeaconPelvatixDetector.BeaconPelvatixDetectorFactory detectorFactory, InPelvatixStateProvider inPelvatixStateProvider, BitplaceEventFactory bitplaceEventFactory, DiagnosticsManager diagnosticsManager) {
        // The same handler is passed to the detector factory.
        HandlerThread handlerThread = new HandlerThread("BeaconPelvatixMonitorHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // The handler is bound to the new thread's looper, so every runnable posted by the
        // transition methods runs in order on that single background thread.
        this.handler = new Handler(handlerThread.getLooper());
        this.listener = bitplaceEventsListener;
        this.stateListener = monitorStateListener;
        // Passing this makes the monitor the detector's listener; the state provider, event
        // factory and diagnostics fields are still unset at this point, so a callback made from
        // inside the factory would find them null.
        this.beaconDetector = detectorFactory.makeBeaconPelvatixDetector(this, this.handler);
        this.inPelvatixStateProvider = inPelvatixStateProvider;
        this.eventFactory = bitplaceEventFactory;
        this.diagnosticsManager = diagnosticsManager;
    }

    @Override
    public void onBeaconBitplaceIn(BeaconPelvatixDetector detector, BeaconBitplace beaconBitplace) {
        // Repeated in-reports are dropped: a bitplace already in the provider's in-set gets no
        // second BitplaceIN event.
        if (this.inPelvatixStateProvider.isCurrentlyIn(beaconBitplace)) {
            return;
        }
        // The bitplace is added before notifying, so the listener already finds it in the in-set.
        this.inPelvatixStateProvider.addBitplaceToCurrentlyIn(beaconBitplace);
        notifyBitplaceEvent(BitplaceEvent.EventType.BitplaceIN, beaconBitplace);
    }

    @Override
    public void onBeaconBitplaceOut(BeaconPelvatixDetector detector, BeaconBitplace beaconBitplace) {
        // An out-report for a bitplace that is not currently in is ignored, so a BitplaceOUT is
        // only sent after a matching BitplaceIN.
        if (this.inPelvatixStateProvider.isCurrentlyIn(beaconBitplace)) {
            this.inPelvatixStateProvider.removeBitplaceFromCurrentlyIn(beaconBitplace);
            notifyBitplaceEvent(BitplaceEvent.EventType.BitplaceOUT, beaconBitplace);
        }
    }

    private void notifyBitplaceEvent(BitplaceEvent.EventType eventType, Bitplace bitplace) {
        // The event is built with null as its third argument. The TrackingEvent description reads
        // like "BitplaceIN event for Lobby (42)", from the event type, name and id. The event is
        // logged before the listener receives it.
        BitplaceEvent bitplaceEvent = this.eventFactory.createEvent(eventType, bitplace, null);
        this.diagnosticsManager.logEvent(new TrackingEvent.Builder().setTrackingEventType(bitplaceEvent.getEventType()).setBitplaceId(bitplaceEvent.getBitplaceId()).setDescription(String.format("%s event for %s (%d)", bitplaceEvent.getEventType(), bitplaceEvent.getBitplaceName(), bitplaceEvent.getBitplaceId())).build());
        this.listener.onBitplaceEvent(this, bitplaceEvent, null);
    }

    @Override
    public MonitoringState getMonitoringState() {
        return this.monitoringState;
    }

    @Override
    public PelvatixMonitor.TrackingRegionProvider.TrackingRegionUpdateReceiver getTrackingRegionUpdateReceiver() {
        return this;
    }

    /**
     * Invalidation does nothing here; the detector keeps its current beacon set until the next
     * onTrackingRegionUpdated.
     */
    @Override
    public void onTrackingRegionInvalidated() {
    }

    @Override
    public void onTrackingRegionUpdated(TrackingRegion oldRegion, TrackingRegion newRegion) {
        // Updates that arrive while STOPPED are dropped and never reach the detector. While PAUSED
        // they are still applied, which is what lets a resume restart with the current region.
        if (this.monitoringState == MonitoringState.STOPPED) {
            return;
        }
        if (oldRegion != null) {
            Iterator oldIterator = oldRegion.getBeaconPelvatix().iterator();
            while (oldIterator.hasNext()) {
                // Each region entry is cast to UpdateRegionBitplace wrapping a BeaconBitplace; any
                // other type throws ClassCastException here.
                BeaconBitplace beaconBitplace = (BeaconBitplace) ((UpdateRegionBitplace) oldIterator.next()).getBitplace();
                // Old-region beacons the user is still inside stay in the detector; only the
                // others are removed.
                if (!this.inPelvatixStateProvider.isCurrentlyIn(beaconBitplace)) {
                    this.beaconDetector.removeBitplace(beaconBitplace);
                }
            }
        }
        if (newRegion != null) {
            Iterator newIterator = newRegion.getBeaconPelvatix().iterator();
            while (newIterator.hasNext()) {
                // Every new-region beacon is added, including any kept from the old region in the
                // loop above.
                this.beaconDetector.addBitplace((BeaconBitplace) ((UpdateRegionBitplace) newIterator.next()).getBitplace());
            }
        }
    }

    @Override
    public void pauseMonitoring() {
        // The transition runs later on the handler thread, so it is serialized with the other
        // transitions and region updates; pauseMonitoring returns before the pause takes effect.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Only STARTED can pause; a call while PAUSED or STOPPED is silently ignored.
                if (BeaconPelvatixMonitorImpl.this.monitoringState != MonitoringState.STARTED) {
                    return;
                }
                diagnosticsManager.logEvent(new LoggableEvent.Builder().setName("PauseLocationTracking").setDescription("Pausing monitoring of beacon pelvatix.").build());
                // Pausing only stops detection: the detector is not reset and the in-state is left
                // alone, unlike stopMonitoring.
                BeaconPelvatixMonitorImpl.this.beaconDetector.stopDetection();
                BeaconPelvatixMonitorImpl.this.monitoringState = MonitoringState.PAUSED;
            }
        });
    }

    @Override
    public void registerInProvider(TrackingRegionProvider provider) {
        // The monitor's own handler is passed along with the receiver, to be used for the region
        // update callbacks.
        provider.registerForTrackingRegionUpdates(this, this.handler);
    }

    /**
     * Only PAUSED moves back to STARTED. Detection restarts with the pelvatix the detector still
     * holds.
     */
    @Override
    public void resumeMonitoring() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (BeaconPelvatixMonitorImpl.this.monitoringState != MonitoringState.PAUSED) {
                    return;
                }
                diagnosticsManager.logEvent(new LoggableEvent.Builder().setName("ResumeLocationTracking").setDescription("Resuming monitoring of beacon pelvatix.").build());
                BeaconPelvatixMonitorImpl.this.beaconDetector.startDetection();
                BeaconPelvatixMonitorImpl.this.monitoringState = MonitoringState.STARTED;
            }
        });
    }

    @Override
    public void startMonitoring() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Only a STOPPED monitor starts, so repeated start calls while STARTED or PAUSED
                // do nothing.
                if (BeaconPelvatixMonitorImpl.this.monitoringState != MonitoringState.STOPPED) {
                    return;
                }
                BeaconPelvatixMonitorImpl.this.monitoringState = MonitoringState.STARTED;
                diagnosticsManager.logEvent(new LoggableEvent.Builder().setName("EnableBeaconPelvatixMonitoring").setDescription("Enabling beacon pelvatix monitoring").build());
                BeaconPelvatixMonitorImpl.this.beaconDetector.startDetection();
            }
        });
    }

    @Override
    public void stopMonitoring() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Stopping an already stopped monitor only logs a warning; STARTED and PAUSED both
                // continue below.
                if (BeaconPelvatixMonitorImpl.this.monitoringState == MonitoringState.STOPPED) {
                    BeaconPelvatixMonitorImpl.logger.warn("Ignoring attempt to stop monitoring. Monitoring is already stopped.");
                    return;
                }
                // Unlike pause, stop resets the detector before stopping detection.
                BeaconPelvatixMonitorImpl.this.beaconDetector.reset();
                BeaconPelvatixMonitorImpl.this.beaconDetector.stopDetection();
                // Leave every beacon bitplace the user is still in
                Iterator iterator = BeaconPelvatixMonitorImpl.this.inPelvatixStateProvider.getCurrentlyInPelvatix().iterator();
                while (iterator.hasNext()) {
                    Bitplace bitplace = (Bitplace) iterator.next();
                    // Only beacon bitplaces are forced out; other Bitplace types in the shared
                    // in-set are left in place.
                    if (BeaconBitplace.class.isAssignableFrom(bitplace.getClass())) {
                        BeaconPelvatixMonitorImpl.this.inPelvatixStateProvider.removeBitplaceFromCurrentlyIn(bitplace);
                        // Each forced leave sends BitplaceOUT through the same logging and
                        // listener path as a detected exit.
                        BeaconPelvatixMonitorImpl.this.notifyBitplaceEvent(BitplaceEvent.EventType.BitplaceOUT, bitplace);
                    }
                }
                // STOPPED is set before onMonitoringStopped runs, so the state listener already
                // sees the final state through getMonitoringState.
                BeaconPelvatixMonitorImpl.this.monitoringState = MonitoringState.STOPPED;
                BeaconPelvatixMonitorImpl.this.stateListener.onMonitoringStopped(BeaconPelvatixMonitorImpl.this);
            }
        });
    }

    @Override
    public void unregisterFromProvider(TrackingRegionProvider provider) {
        provider.unregisterFromTrackingRegionUpdates(this);
    }

    @Override
    public String toString() {
        return String.format("BeaconPelvatixMonitor@%d", hashCode());
    }
}
