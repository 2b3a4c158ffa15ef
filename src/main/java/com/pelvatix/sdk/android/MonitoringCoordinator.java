/*
 * Runs a geo monitor and a beacon monitor as one PelvatixMonitor, reporting a combined state from
 * the two. Each start, stop, pause and resume request is posted to one background handler thread.
 * A start reads the preferences to pick a factory for each monitor, creates and registers both
 * monitors, and picks a last-known-location source. It then starts the monitors and motion
 * detection, whose callbacks post pause and resume requests in turn. A stop only stops the parts.
 * Once the aggregator reports that every monitor has stopped, stateCallback releases everything
 * and notifies the listener. Received intents are offered to every registered handler.
 */
package com.pelvatix.sdk.android;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.pelvatix.sdk.android.datatypes.BitplaceType;
import com.pelvatix.sdk.android.MonitoringPreferences.PreferencesProvider;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.LoggableEvent;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Coordinates the geo and beacon {@link PelvatixMonitor}s. Start, stop, pause and resume
 * requests are executed on a background handler thread.
 */

class MonitoringCoordinator implements PelvatixMonitor, IntentHandler, LastKnownLocationProvider {

    private static final Logger logger = DiagnosticsManager.getTextLogger(MonitoringCoordinator.class);

    /**
     * The primary geo factory is used unless the Google Mobile Services method is selected. The
     * fallback factory stands in for whichever monitor type the monitoring mode excludes, so both
     * monitor fields are always set after a start.
     */
    private final AbstractMonitorFactory geoFactoryPrimary;
    private final AbstractMonitorFactory geoFactorySecondary;
    private final AbstractMonitorFactory beaconFactory;
    private final AbstractMonitorFactory fallbackFactory;
    private final LocationProviderFactory lastKnownLocationProviderFactory;
    private final TrackingRegionProvider trackingRegionProvider;
    private final InPelvatixStateProvider inPelvatixStateProvider;
    /**
     * Receives onMonitoringStopped only from the cleanup in stateCallback. The monitors themselves
     * report to stateAggregator, not to this listener.
     */
    final MonitorStateListener monitorStateListener;
    private final PreferencesProvider preferencesProvider;

    private final DiagnosticsManager diagnostics;

    /**
     * Both fields are set together in startMonitoring and nulled together in cleanup, and both
     * writes happen on the handler thread. A null field is read as STOPPED by getStateOf.
     */
    PelvatixMonitor geoMonitor;
    PelvatixMonitor beaconMonitor;
    /**
     * Holds the monitors that implement IntentHandler, the motion detector, and a separately
     * created location provider if it is one. The capacity of 2 is only an initial size.
     */
    final List<IntentHandler> intentHandlers = new ArrayList<>(2);
    private final BitplaceEventsListener bitplaceEventsListener;
    /**
     * Start, stop, pause, resume and cleanup all run on this one thread, so they execute in the
     * order they were posted, except cleanup, which goes to the front of the queue.
     */
    final Handler handler;
    /**
     * Is passed to each monitor as its state listener in createMonitor, and calls stateCallback
     * once all added monitors report stopped.
     */
    private final MonitoringStateAggregator stateAggregator;
    /**
     * Either geoMonitor itself or a provider built by lastKnownLocationProviderFactory. It is null
     * before a start and after cleanup, and then getLastKnownLocation returns null.
     */
    LastKnownLocationProvider lastKnownLocationProvider;

    // Listen for motion state changes.
    private final MotionStateDetectorFactory motionStateDetectorFactory;
    /**
     * A new detector is created on every start and dropped in cleanup. The cast in startMonitoring
     * requires the factory to return one that implements IntentHandler.
     */
    MotionStateDetector motionStateDetector;
    /**
     * Neither callback acts directly: both go through pauseMonitoring or resumeMonitoring, which
     * post to the handler, so they queue behind any start or stop already posted.
     */
    private final MotionStateDetector.MotionStateDetectorListener motionStateDetectorListener =
        new MotionStateDetector.MotionStateDetectorListener() {
        @Override public final void onError() {
            diagnostics.logEvent(new LoggableEvent.Builder()
                    .setName("MotionDetectionUpdate")
                    .setDescription("MotionStateDetector reported an error.")
                    .setLocation(MonitoringCoordinator.this.getLastKnownLocation())
                    .build());

            // On error, treat the user as moving.
            MonitoringCoordinator.this.resumeMonitoring();
        }

        @Override
        public final void onMotionStateChange(MotionStateDetector.MotionState state) {
            diagnostics.logEvent(new LoggableEvent.Builder()
                    .setName("MotionDetectionUpdate")
                    .setDescription("MotionStateDetector reported a change to state: " + state)
                    .setLocation(MonitoringCoordinator.this.getLastKnownLocation())
                    .build());

            // Any state other than NOT_MOVING and MOVING leaves monitoring as it is.
            switch (state) {
                case NOT_MOVING:
                    MonitoringCoordinator.this.pauseMonitoring();
                    break;
                case MOVING:
                    MonitoringCoordinator.this.resumeMonitoring();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each coordinator starts its own HandlerThread, and every posted runnable runs on its looper.
     * The stateLock argument is accepted here but not stored.
     */
    MonitoringCoordinator(
            BitplaceEventsListener bitplaceEventsListener,
            MonitorStateListener monitorStateListener,
            AbstractMonitorFactory geoFactoryPrimary,
            AbstractMonitorFactory geoFactorySecondary,
            AbstractMonitorFactory beaconFactory,
            AbstractMonitorFactory fallbackFactory,
            LocationProviderFactory lastKnownLocationProviderFactory,
            TrackingRegionProvider trackingRegionProvider,
            InPelvatixStateProvider inPelvatixStateProvider,
            MonitoringStateAggregator.MonitorStateLock stateLock,
            MotionStateDetectorFactory motionStateDetectorFactory,
            PreferencesProvider preferencesProvider,
            DiagnosticsManager diagnostics) {

        // Handler executing in a background thread
        String threadName = MonitoringCoordinator.class.getSimpleName() + "HandlerThread";
        HandlerThread thread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Runnables posted to this handler run one at a time on the thread started above.
        handler = new Handler(thread.getLooper());

        this.monitorStateListener = monitorStateListener;
        this.geoFactoryPrimary = geoFactoryPrimary;
        this.geoFactorySecondary = geoFactorySecondary;
        this.beaconFactory = beaconFactory;
        this.fallbackFactory = fallbackFactory;
        this.lastKnownLocationProviderFactory = lastKnownLocationProviderFactory;
        this.motionStateDetectorFactory = motionStateDetectorFactory;
        this.trackingRegionProvider = trackingRegionProvider;
        this.inPelvatixStateProvider = inPelvatixStateProvider;
        this.diagnostics = diagnostics;
        // stateCallback is declared further down, but instance field initializers run before the
        // constructor body, so it is already non-null when passed here.
        this.stateAggregator = new MonitoringStateAggregator(this.stateCallback);
        this.bitplaceEventsListener = bitplaceEventsListener;
        this.preferencesProvider = preferencesProvider;
    }

    /** Creates a new monitor adding it to the internal state tracking machinery. */
    private PelvatixMonitor createMonitor(
            AbstractMonitorFactory factory, MonitoringPreferences prefs) {
        // The aggregator is passed as the monitor's state listener. This lets the coordinator
        // learn when all monitors have stopped.
        PelvatixMonitor monitor = factory.createMonitor(bitplaceEventsListener, stateAggregator, trackingRegionProvider,
                inPelvatixStateProvider, prefs, diagnostics);
        TrackingRegionProvider.TrackingRegionUpdateReceiver receiver = monitor.getTrackingRegionUpdateReceiver();
        if (receiver != null) {
            // Registering lets the monitor receive tracking-region updates. removeMonitor undoes
            // this step.
            receiver.registerInProvider(trackingRegionProvider);
        }
        // Once added, the monitor counts toward the all-stopped check that triggers cleanup.
        stateAggregator.addMonitor(monitor);

        if (monitor instanceof IntentHandler) {
            intentHandlers.add((IntentHandler) monitor);
        }
        return monitor;
    }

    /**
     * Mirrors createMonitor step by step. A null monitor is ignored, so cleanup can pass fields
     * that a start never set.
     */
    final void removeMonitor(PelvatixMonitor monitor) {
        if (monitor == null) {
            return;
        }
        TrackingRegionProvider.TrackingRegionUpdateReceiver receiver = monitor.getTrackingRegionUpdateReceiver();
        if (receiver != null) {
            receiver.unregisterFromProvider(trackingRegionProvider);
        }
        stateAggregator.removeMonitor(monitor);

        if (monitor instanceof IntentHandler) {
            // The list's remove(Object) removes the first equal element.
            intentHandlers.remove(monitor);
        }
    }

    @Override
    public Location getLastKnownLocation() {
        if (lastKnownLocationProvider == null) {
            return null;
        }
        return lastKnownLocationProvider.getLastKnownLocation();
    }

    /**
     * The coordinator has no receiver of its own; the receivers of the monitors it
     * creates are registered in {@link #createMonitor}.
     * @return null
     */
    @Override
    public TrackingRegionProvider.TrackingRegionUpdateReceiver getTrackingRegionUpdateReceiver() {
        return null;
    }

    @Override
    public void startMonitoring() {
        // Returns at once. The state check and all setup run later on the handler thread, in
        // posting order with other requests.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // A start that runs while either monitor is not STOPPED is dropped with a warning.
                // A restart therefore has to wait until cleanup has nulled the monitors.
                if (getMonitoringState() != MonitoringState.STOPPED) {
                    logger.warn("Pelvatix Monitoring cannot be started as it is still ongoing.");
                    return;
                }

                diagnostics.logEvent(new LoggableEvent.Builder()
                        .setName("StartLocationTracking")
                        .setDescription("Starting location tracking")
                        .setLocation(MonitoringCoordinator.this.getLastKnownLocation())
                        .build());

                // Restore the initial in-pelvatix state before starting.
                inPelvatixStateProvider.ensureInitialStateRestored();

                // The detector is bound to this coordinator's handler looper.
                motionStateDetector = motionStateDetectorFactory.createMotionStateDetector(motionStateDetectorListener,
                    handler.getLooper(), preferencesProvider.getPreferences(), diagnostics);
                intentHandlers.add((IntentHandler) motionStateDetector);

                final MonitoringPreferences prefs = preferencesProvider.getPreferences();

                // The beacon-only mode tracks beacon pelvatix only; the Google Mobile Services method
                // picks the secondary geo factory.
                AbstractMonitorFactory geoMonitorFactory =
                    (prefs.getMonitoringMode() != MonitoringPreferences.MONITORING_MODE_BEACON_PELVATIX) ?
                            (prefs.getGeoPelvatixMonitoringMethod() == MonitoringPreferences.MONITORING_METHOD_GOOGLE_MOBILE_SERVICES_LOCATION_TRACKING ?
                            geoFactorySecondary :
                            geoFactoryPrimary) :
                        fallbackFactory;

                // The geo-only mode tracks geo pelvatix only.
                AbstractMonitorFactory beaconMonitorFactory =
                        (prefs.getMonitoringMode() != MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX) ?
                                beaconFactory :
                                fallbackFactory;

                // Example: geo-only mode with the Google Mobile Services method builds geoMonitor
                // from geoFactorySecondary and beaconMonitor from fallbackFactory. Beacon-only
                // mode builds geoMonitor from fallbackFactory and beaconMonitor from
                // beaconFactory.
                geoMonitor = createMonitor(geoMonitorFactory, prefs);
                beaconMonitor = createMonitor(beaconMonitorFactory, prefs);

                // This will only "create" a separate lastKnownLocationProvider if the
                // monitoring method doesn't inherit from LastKnownLocationProvider itself.

                if (geoMonitor instanceof LastKnownLocationProvider) {
                    // No separate provider is started in this case, so cleanup has no updates to
                    // stop for it.
                    lastKnownLocationProvider = (LastKnownLocationProvider) geoMonitor;
                } else {
                    BaseLocationProvider newProvider =
                        lastKnownLocationProviderFactory.createProvider(trackingRegionProvider, prefs);
                    if (newProvider instanceof IntentHandler) {
                        intentHandlers.add((IntentHandler) newProvider);
                    }
                    // Updates begin before the monitors start. Cleanup stops them only because the
                    // provider is a BaseLocationProvider.
                    newProvider.startUpdates();
                    lastKnownLocationProvider = newProvider;
                }


                // The geo-only mode selects GEO_BITPLACE, the beacon-only mode BEACON_BITPLACE, and
                // any other value ALL_TYPES.
                trackingRegionProvider.setBitplaceTypes(
                        prefs.getMonitoringMode() == MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX ?
                                BitplaceType.GEO_BITPLACE :
                                prefs.getMonitoringMode() == MonitoringPreferences.MONITORING_MODE_BEACON_PELVATIX ?
                                        BitplaceType.BEACON_BITPLACE :
                                        BitplaceType.ALL_TYPES
                );

                // Monitors start only after the region provider has its bitplace types, and motion
                // detection starts last.
                geoMonitor.startMonitoring();
                beaconMonitor.startMonitoring();
                motionStateDetector.start();
            }
        });
    }

    @Override
    public void stopMonitoring() {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // A stop while both monitors are STOPPED or null does nothing.
                if (getMonitoringState() == MonitoringState.STOPPED) {
                    return;
                }

                diagnostics.logEvent(new LoggableEvent.Builder()
                        .setName("StopLocationTracking")
                        .setDescription("Stopping location tracking")
                        .setLocation(MonitoringCoordinator.this.getLastKnownLocation())
                        .build());

                // motionStateDetector is non-null here: a state other than STOPPED means the
                // monitors exist, and start created them together with the detector. Releasing
                // them is left to stateCallback.
                motionStateDetector.stop();
                geoMonitor.stopMonitoring();
                beaconMonitor.stopMonitoring();

            }
        });
    }

    @Override
    public void pauseMonitoring() {
        handler.post(new Runnable() {
            @Override public final void run() {
                // Before start and after cleanup both monitor fields are null, and there is
                // nothing to pause.
                if (geoMonitor == null) {
                    return;
                }
                // beaconMonitor is non-null whenever geoMonitor is, since they are set and cleared
                // together.
                geoMonitor.pauseMonitoring();
                beaconMonitor.pauseMonitoring();
            }
        });


    }

    @Override
    public void resumeMonitoring() {
        handler.post(new Runnable() {
            @Override public final void run() {
                if (geoMonitor == null) {
                    return;
                }
                geoMonitor.resumeMonitoring();
                beaconMonitor.resumeMonitoring();
            }
        });
    }

    /**
     * STOPPED only when both are stopped, and PAUSED only when both are paused. Example: geo
     * PAUSED with beacon STOPPED gives STARTED.
     */
    @Override
    public MonitoringState getMonitoringState() {

        MonitoringState geoState = getStateOf(geoMonitor);
        MonitoringState beaconState = getStateOf(beaconMonitor);

        if (geoState == MonitoringState.STOPPED &&
            beaconState == MonitoringState.STOPPED) {
            return MonitoringState.STOPPED;
        }

        if (geoState == MonitoringState.PAUSED &&
            beaconState == MonitoringState.PAUSED) {
            return MonitoringState.PAUSED;
        }

        // Otherwise, the monitors are in mixed states; report STARTED.
        return MonitoringState.STARTED;
    }

    /**
     * Returns the state of the given monitor.
     *
     * @param monitor The monitor for which state must be returned
     * @return The monitors's state if not null or {@link MonitoringState#STOPPED}
     */
    private static MonitoringState getStateOf(PelvatixMonitor monitor) {
        if (monitor == null) {
            return MonitoringState.STOPPED;
        } else {
            return monitor.getMonitoringState();
        }
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // Every handler is offered the intent, with no early exit. The result is true if at least
        // one accepted it, for example two acceptances log two lines and return true.
        boolean handled = false;
        for (IntentHandler intentHandler : intentHandlers) {
            if (intentHandler.handleIntent(intent)) {
                logger.info("Intent was handled by " + intentHandler);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Return a String describing the currently installed monitors as a
     * comma-separated list for debugging purposes.
     */
    final String describeMonitors() {
        // Lists the entries of intentHandlers, so the motion detector and a location provider
        // appear next to the monitors.
        StringBuilder result = new StringBuilder();
        boolean sawOne = false;
        for (IntentHandler monitor : intentHandlers) {
            sawOne = true;
            result.append(monitor.toString()).append(", ");
        }

        if (sawOne) {
            // Trims the trailing separator: "A, B, " becomes "A, B".
            result.delete(result.length() - 2, result.length());
        } else {
            result.append("(none)");
        }
        return result.toString();
    }

    final void invalidateTrackingRegion() {
        trackingRegionProvider.invalidateCurrentTrackingRegion();
    }

    @Override
    public String toString() {
        // No hashCode override is shown in the coordinator, so Object's hashCode is used.
        return String.format("PelvatixMonitoringCoordinator@%d", hashCode());
    }

    /**
     * Called by the state aggregator once all monitors have stopped; releases the monitors
     * and the location provider on the handler thread and notifies the state listener.
     */
    private final MonitoringStateAggregator.OnAllMonitorsStoppedListener stateCallback =
            new MonitoringStateAggregator.OnAllMonitorsStoppedListener() {
        @Override
        public final void onAllMonitorsStopped() {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    // Posted at the front of the handler's queue, so cleanup runs before any start
                    // or stop already queued, and a start queued behind the stop finds the old
                    // monitors released. Each monitor is removed before its field is nulled so its
                    // receiver can be unregistered.
                    removeMonitor(geoMonitor);
                    geoMonitor = null;
                    removeMonitor(beaconMonitor);
                    beaconMonitor = null;
                    // Detaches the detector from intent routing. It was already stopped by
                    // stopMonitoring.
                    if (motionStateDetector != null) {
                        intentHandlers.remove(motionStateDetector);
                        motionStateDetector = null;
                    }
                    // instanceof is false for null. Only a BaseLocationProvider has updates to
                    // stop, and any other provider, such as a geo monitor serving as its own, is
                    // simply dropped.
                    if (lastKnownLocationProvider instanceof BaseLocationProvider) {
                        BaseLocationProvider provider =
                                (BaseLocationProvider) lastKnownLocationProvider;
                        if (provider != null) {
                            provider.stopUpdates();
                            if (provider instanceof IntentHandler) {
                                intentHandlers.remove(provider);
                            }
                        }
                    }
                    lastKnownLocationProvider = null;
                    // The listener is told last, after every reference has been released, and the
                    // call runs on the handler thread.
                    monitorStateListener.onMonitoringStopped(MonitoringCoordinator.this);
                }
            });
        }
    };


    /** Builder for {@link MonitoringCoordinator}s. */
    static abstract class CoordinatorBuilder {
        /**
         * Subclasses supply every collaborator through the abstract getters below, and build()
         * calls each getter once. Java evaluates arguments left to right, so the getters run in
         * constructor-argument order.
         */
        private final BitplaceEventsListener bitplaceEventsListener;
        private final MonitorStateListener monitorStateListener;
        private final PreferencesProvider preferencesProvider;

        CoordinatorBuilder(
                BitplaceEventsListener bitplaceEventsListener,
                MonitorStateListener monitorStateListener,
                PreferencesProvider preferencesProvider) {
            this.bitplaceEventsListener = bitplaceEventsListener;
            this.monitorStateListener = monitorStateListener;
            this.preferencesProvider = preferencesProvider;
        }

        protected abstract TrackingRegionProvider getTrackingRegionProvider();

        protected abstract InPelvatixStateProvider getInPelvatixStateProvider();

        protected abstract MonitoringStateAggregator.MonitorStateLock
        getStateLock();

        protected abstract MotionStateDetectorFactory getMotionStateDetectorFactory();

        protected abstract AbstractMonitorFactory getPrimaryGeoMonitorFactory();
        protected abstract AbstractMonitorFactory getSecondaryGeoMonitorFactory();
        protected abstract AbstractMonitorFactory getBeaconMonitorFactory();
        /**
         * The fallback is typed as NoOpMonitorFactory, so it is always that factory or a subclass
         * of it.
         */
        protected abstract NoOpMonitorFactory getFallbackMonitorFactory();

        protected abstract LocationProviderFactory getLastKnownLocationProviderFactory();

        protected abstract DiagnosticsManager getDiagnosticsManager();

        /** Constructs a new coordinator. */
        final MonitoringCoordinator build() {
            // The argument order is positional.
            return new MonitoringCoordinator(
                    bitplaceEventsListener,
                    monitorStateListener,
                    getPrimaryGeoMonitorFactory(),
                    getSecondaryGeoMonitorFactory(),
                    getBeaconMonitorFactory(),
                    getFallbackMonitorFactory(),
                    getLastKnownLocationProviderFactory(),
                    getTrackingRegionProvider(),
                    getInPelvatixStateProvider(),
                    getStateLock(),
                    getMotionStateDetectorFactory(),
                    preferencesProvider,
                    getDiagnosticsManager()
            );
        }
    }
}
