/*
 * Builds a MonitoringCoordinator whose parts are bound to an Android Service. The tracking region
 * provider, in-pelvatix state tracker and state lock are created on first request and cached in
 * the builder. Each monitor, location-provider and motion-detector factory is instead created
 * fresh on every call. The secondary geo factory, the last-known location provider factory and the
 * motion detector factory each get the same PendingIntent aimed at PelvatixService.
 */
package com.pelvatix.sdk.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.pelvatix.sdk.android.MonitoringPreferences.PreferencesProvider;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

/**
 * A builder for MonitoringCoordinators on Services.
 */
final class ServiceCoordinatorBuilder extends MonitoringCoordinator.CoordinatorBuilder {
    private final Service service;
    private final PelvatixMonitor.TrackingRegionFetcher trackingRegionFetcher;
    private final PelvatixDatabaseOpenHelper databaseOpenHelper;
    /**
     * Cached on first request, so repeated getter calls share one instance.
     */
    private PelvatixMonitor.TrackingRegionProvider trackingRegionProvider;
    private PelvatixMonitor.InPelvatixStateProvider inPelvatixStateProvider;
    private MonitoringStateAggregator.MonitorStateLock stateLock;

    ServiceCoordinatorBuilder(
            PelvatixMonitor.BitplaceEventsListener bitplaceEventsListener,
            PelvatixMonitor.MonitorStateListener monitorStateListener,
            PreferencesProvider preferencesProvider,
            PelvatixMonitor.TrackingRegionFetcher trackingRegionFetcher,
            PelvatixDatabaseOpenHelper databaseOpenHelper,
            Service service,
            DiagnosticsManager diagnostics) {
        super(bitplaceEventsListener, monitorStateListener, preferencesProvider);
        this.trackingRegionFetcher = trackingRegionFetcher;
        this.databaseOpenHelper = databaseOpenHelper;
        this.service = service;
        // diagnostics is declared further down but is final, so it has to be assigned here.
        // getTrackingRegionProvider reads it, so it is set before any getter runs.
        this.diagnostics = diagnostics;
    }

    @Override
    protected final PelvatixMonitor.TrackingRegionProvider getTrackingRegionProvider() {
        if (trackingRegionProvider == null) {
            // Uses the diagnostics assigned in the constructor, so this getter is only valid after
            // construction.
            trackingRegionProvider =
                new TrackingRegionManager(trackingRegionFetcher, diagnostics);
        }
        return trackingRegionProvider;
    }

    @Override
    protected final PelvatixMonitor.InPelvatixStateProvider getInPelvatixStateProvider() {
        if (inPelvatixStateProvider == null) {
            inPelvatixStateProvider =
                    new BitplaceStateTracker(databaseOpenHelper);
        }
        return inPelvatixStateProvider;
    }

    @Override
    protected final MonitoringStateAggregator.MonitorStateLock
    getStateLock() {
        if (stateLock == null) {
            stateLock = new MonitoringStateAggregator.MonitorStateLock();
        }
        return stateLock;
    }

    private final DiagnosticsManager diagnostics;

    @Override
    protected final DiagnosticsManager getDiagnosticsManager() {
        return diagnostics;
    }

    @Override
    protected final AbstractMonitorFactory getPrimaryGeoMonitorFactory() {
        // A new factory on every call, built from the application context.
        return new StandardLocationMonitorFactory(service.getApplicationContext());
    }

    /**
     * Request code 0 with the same service intent and FLAG_UPDATE_CURRENT gives every caller the
     * same PendingIntent. Location updates, the last-known location provider and motion detection
     * therefore all deliver to PelvatixService.
     */
    private PendingIntent createPendingIntent() {
        // The application context is used so the PendingIntent does not depend on the service
        // instance.
        Context appContext = service.getApplicationContext();
        return PendingIntent.getService(appContext, 0,
                new Intent(appContext, PelvatixService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected final AbstractMonitorFactory getSecondaryGeoMonitorFactory() {
        // Becomes the coordinator's secondary geo factory, used with the Google Mobile Services
        // geo monitoring method.
        return new PendingIntentMonitorFactory(service.getApplicationContext(), createPendingIntent());
    }

    @Override
    protected final AbstractMonitorFactory getBeaconMonitorFactory() {
        // Unlike the other factories, this one receives the Service itself, which it later hands
        // to the beacon detector factory.
        return new ServiceMonitorFactory(service);
    }

    @Override
    protected final NoOpMonitorFactory getFallbackMonitorFactory() {
        return new NoOpMonitorFactory();
    }

    @Override
    protected final LocationProviderFactory
    getLastKnownLocationProviderFactory() {
        final Context appContext = service.getApplicationContext();
        // A new helper is created per call. It is used only by the returned factory, together with
        // the shared PendingIntent.
        final FusedLocationHelper helper = new FusedLocationHelper(appContext);

        return new LocationProviderFactory(helper, createPendingIntent(), appContext);
    }

    @Override
    protected final MotionStateDetectorFactory getMotionStateDetectorFactory() {
        // Motion updates use the same PendingIntent as location updates, so both arrive at
        // PelvatixService.
        return new MotionStateDetectorFactory(service.getApplicationContext(), createPendingIntent());
    }
}
