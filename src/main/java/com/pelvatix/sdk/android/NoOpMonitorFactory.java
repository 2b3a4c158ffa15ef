package com.pelvatix.sdk.android;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

/**
 * Every createMonitor call ignores its arguments and returns a new NoOpPelvatixMonitor. Null is
 * passed to the base factory.
 */
final class NoOpMonitorFactory extends AbstractMonitorFactory {
    NoOpMonitorFactory() {
        super(null);
    }

    @Override
    final PelvatixMonitor createMonitor(PelvatixMonitor.BitplaceEventsListener listener, PelvatixMonitor.MonitorStateListener monitorStateListener, PelvatixMonitor.TrackingRegionProvider trackingRegionProvider, PelvatixMonitor.InPelvatixStateProvider inPelvatixStateProvider, MonitoringPreferences monitoringPreferences, DiagnosticsManager diagnosticsManager) {
        return new NoOpPelvatixMonitor();
    }

    /**
     * Monitors from this factory take no settings.
     */
    @Override
    protected final void configureMonitor(PelvatixMonitor pelvatixMonitor) {
        // no-op
    }
}
