/*
 * Implements PelvatixMonitor with no effect: the start, stop, pause and resume calls return at
 * once and keep no state, so the reported state never leaves STOPPED and no tracking-region update
 * receiver is offered.
 */
package com.pelvatix.sdk.android;

/**
 * {@link PelvatixMonitor} that does nothing.
 */
public class NoOpPelvatixMonitor implements PelvatixMonitor {

    @Override
    public void startMonitoring() {
    }

    @Override
    public void stopMonitoring() {
    }

    @Override
    public void pauseMonitoring() {
    }

    @Override
    public void resumeMonitoring() {
    }

    /**
     * {@inheritDoc}
     *
     * @return {@link MonitoringState#STOPPED} always.
     */
    @Override
    public MonitoringState getMonitoringState() {
        return MonitoringState.STOPPED;
    }

    /**
     * {@inheritDoc}
     *
     * @return null.
     */
    @Override
    public PelvatixMonitor.TrackingRegionProvider.TrackingRegionUpdateReceiver
    getTrackingRegionUpdateReceiver() {
        // Callers that use this receiver must handle null.
        return null;
    }

    @Override
    public String toString() {
        // The text joins the simple class name and the identity hash code, for example
        // "NoOpPelvatixMonitor@12345".
        return String.format("%s@%d", NoOpPelvatixMonitor.class.getSimpleName(), hashCode());
    }
}
