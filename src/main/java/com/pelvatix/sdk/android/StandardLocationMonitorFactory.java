/*
 * Builds geo monitors that read locations from the system LocationManager. createMonitor gathers
 * the base-class settings, an event factory and a location validator derived from the preferences,
 * and a location provider that wraps the system service. It then constructs the monitor and
 * applies default monitoring settings through configureMonitor. One GPS usage tracker is created
 * lazily and shared by every monitor this factory creates.
 */
package com.pelvatix.sdk.android;

import android.content.Context;
import android.location.LocationManager;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import org.slf4j.Logger;

/**
 * Builds StandardLocationGeoPelvatixMonitor instances backed by the system LocationManager.
 */
class StandardLocationMonitorFactory extends MonitorFactory {

    private static Logger logger = DiagnosticsManager.getTextLogger(StandardLocationMonitorFactory.class);

    /**
     * Created on the first createMonitor call and reused by each later monitor from this factory
     * instance.
     */
    private TrackingControl gpsUsageTracker;

    StandardLocationMonitorFactory(Context context) {
        super(context);
    }

    @Override
    final PelvatixMonitor createMonitor(PelvatixMonitor.BitplaceEventsListener bitplaceEventsListener,
                                         PelvatixMonitor.MonitorStateListener monitorStateListener,
                                         PelvatixMonitor.TrackingRegionProvider trackingRegionProvider,
                                         PelvatixMonitor.InPelvatixStateProvider inPelvatixStateProvider,
                                         MonitoringPreferences preferences,
                                         DiagnosticsManager diagnosticsManager) {
        MonitorSettings monitorSettings = getSettings();
        BitplaceEventFactory eventFactory = getEventFactory(preferences);
        // The location service is looked up through the factory's context on every call.
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        StandardLocationGeoPelvatixMonitor.SystemLocationProvider locationProvider = new StandardLocationGeoPelvatixMonitor.SystemLocationProvider(locationManager);
        // The null check keeps a single tracker instance across calls instead of building a new
        // one for each monitor.
        if (null == gpsUsageTracker) {
            gpsUsageTracker = new GpsUsageTracker(getContext());
        }

        StandardLocationGeoPelvatixMonitor geoPelvatixMonitor = new StandardLocationGeoPelvatixMonitor(
                bitplaceEventsListener,
                monitorStateListener,
                trackingRegionProvider,
                inPelvatixStateProvider,
                monitorSettings,
                eventFactory,
                locationProvider,
                gpsUsageTracker,
                getLocationValidator(preferences),
                diagnosticsManager);

        // Configuration runs after construction, so every returned monitor starts with the default
        // monitoring settings.
        configureMonitor(geoPelvatixMonitor);
        return geoPelvatixMonitor;
    }

    @Override
    protected final void configureMonitor(PelvatixMonitor monitor) {
        // Monitors of any other type are only logged and are returned unchanged by this method.
        if (!(monitor instanceof StandardLocationGeoPelvatixMonitor)) {
            logger.error(String.format("%s not an instance of %s. Skipping configuration.",
                    monitor,
                    StandardLocationGeoPelvatixMonitor.class));
            return;
        }

        // A new default settings object is created on each call, so monitors do not share one
        // settings instance.
        StandardLocationGeoPelvatixMonitor.MonitoringSettings settings = StandardLocationGeoPelvatixMonitor.MonitoringSettings.createDefault();

        ((StandardLocationGeoPelvatixMonitor)monitor).setMonitoringSettings(settings);
    }

}
