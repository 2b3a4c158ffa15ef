/*
 * Creates the beacon monitor for a Service-hosted coordinator. It returns a NoOpPelvatixMonitor
 * when the device is below API 18 or lacks the Bluetooth LE feature. Otherwise it wraps a beacon
 * detector factory, cached in this instance, and the base class's event factory in a
 * BeaconPelvatixMonitorImpl.
 */
package com.pelvatix.sdk.android;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

/**
 * A {@link AbstractMonitorFactory} for use within a {@link Service}.
 */
final class ServiceMonitorFactory extends AbstractMonitorFactory {

    private final Service service;

    /** Will be constructed when first needed, not before. */
    private BeaconPelvatixDetector.BeaconPelvatixDetectorFactory beaconDetectorFactory;

    ServiceMonitorFactory(Service service) {
        // The base class keeps the application context, while the Service itself is kept below for
        // the detector factory.
        super(service.getApplicationContext());
        this.service = service;
    }

    @Override final PelvatixMonitor createMonitor(
            PelvatixMonitor.BitplaceEventsListener bitplaceEventsListener,
            PelvatixMonitor.MonitorStateListener stateListener,
            PelvatixMonitor.TrackingRegionProvider trackingRegionProvider,
            PelvatixMonitor.InPelvatixStateProvider inPelvatixStateProvider,
            MonitoringPreferences prefs, DiagnosticsManager diagnostics) {
        final Context appContext = service.getApplicationContext();

        // Bluetooth LE needs API level 18 and the matching hardware feature.
        boolean hasBleFeature = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Without BLE support a monitor is still returned, so the coordinator's calls never meet
        // null.
        if (!hasBleFeature) {
            return new NoOpPelvatixMonitor();
        }

        // Scan period and scan length are read from the first prefs passed in. Later calls with
        // different preferences reuse those values.
        if (beaconDetectorFactory == null) {
            beaconDetectorFactory = new RadiusBeaconPelvatixDetector
                    .RadiusBeaconDetectorFactory(service,
                    prefs.getPeriodBetweenBeaconScansMillis(),
                    prefs.getBeaconScanLengthMillis(), diagnostics);
        }

        return new BeaconPelvatixMonitorImpl(bitplaceEventsListener, stateListener,
                beaconDetectorFactory, inPelvatixStateProvider, getEventFactory(prefs), diagnostics);
    }

    /**
     * createMonitor does not call this method.
     */
    @Override protected final void configureMonitor(PelvatixMonitor monitor) {
        // No-op
    }
}
