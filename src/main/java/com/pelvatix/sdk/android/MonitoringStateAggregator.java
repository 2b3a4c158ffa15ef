/*
 * Tracks a set of monitors and, when one reports it has stopped, notifies a single listener if
 * every other registered monitor is also STOPPED. The reporting monitor is skipped in the check,
 * so its own state need not be updated yet. With no other monitors registered, the listener fires
 * on every stop.
 */
package com.pelvatix.sdk.android;

import java.util.ArrayList;
import java.util.Collection;

final class MonitoringStateAggregator implements PelvatixMonitor.MonitorStateListener {
    static final class MonitorStateLock {}

    interface OnAllMonitorsStoppedListener {
        void onAllMonitorsStopped();
    }

    private final OnAllMonitorsStoppedListener listener;
    /**
     * An ArrayList allows duplicates, so adding the same monitor twice means removeMonitor removes
     * only one entry.
     */
    private final Collection<PelvatixMonitor> monitors = new ArrayList<>();

    MonitoringStateAggregator(OnAllMonitorsStoppedListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onMonitoringStopped(PelvatixMonitor monitor) {
        boolean allOthersStopped = true;
        for (PelvatixMonitor currentMonitor : monitors) {
            if (currentMonitor != monitor &&
                    currentMonitor.getMonitoringState() != PelvatixMonitor.MonitoringState.STOPPED) {
                allOthersStopped = false;
                break;
            }
        }
        if (allOthersStopped) {
            listener.onAllMonitorsStopped();
        }
    }

    final void removeMonitor(PelvatixMonitor monitor) {
        monitors.remove(monitor);
    }

    final void addMonitor(PelvatixMonitor monitor) {
        monitors.add(monitor);
    }
}
