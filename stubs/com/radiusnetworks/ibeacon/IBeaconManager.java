package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Radius Networks iBeacon library's IBeaconManager, which runs the device's
 * Bluetooth LE scanner. Binding connects the consumer at once; monitored regions are kept and need a
 * bound consumer. There is no scanner: what a sighting would report is played by a test or the
 * example through reportRegionState.
 */
public class IBeaconManager {

    private static IBeaconManager instance;

    private final Set<IBeaconConsumer> consumers = new LinkedHashSet<>();
    private final Set<Region> monitoredRegions = new LinkedHashSet<>();
    private MonitorNotifier notifier;

    private IBeaconManager() {
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager();
        }
        return instance;
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Calls onIBeaconServiceConnect at once on the calling thread and never calls the consumer's
     * bindService, unlike the library, which binds to its service and calls back only once that
     * service connects.
     */
    public void bind(IBeaconConsumer consumer) {
        synchronized (this) {
            consumers.add(consumer);
        }
        consumer.onIBeaconServiceConnect();
    }

    /**
     * Only forgets the consumer and never calls its unbindService, unlike the library, which
     * unbinds from its service.
     */
    public synchronized void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    // No scanner here: the scan periods have no effect.
    public void setForegroundScanPeriod(long millis) {
    }

    public void setBackgroundScanPeriod(long millis) {
    }

    public void setForegroundBetweenScanPeriod(long millis) {
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
    }

    public synchronized Collection<Region> getMonitoredRegions() {
        return new ArrayList<>(monitoredRegions);
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.add(region);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.remove(region);
    }

    private void checkBound() throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The beacon service is not bound");
        }
    }

    /**
     * Plays the device: reports that the device is now inside (MonitorNotifier.INSIDE) or outside
     * (MonitorNotifier.OUTSIDE) the monitored region with the given region's unique id, to the
     * notifier that was set, on the calling thread. Returns false, reporting nothing, when no
     * such region is monitored or no notifier is set.
     */
    public boolean reportRegionState(Region region, int state) {
        Region monitored = null;
        MonitorNotifier target;
        synchronized (this) {
            for (Region candidate : monitoredRegions) {
                if (candidate.equals(region)) {
                    monitored = candidate;
                }
            }
            target = notifier;
        }
        if (monitored == null || target == null) {
            return false;
        }
        if (state == MonitorNotifier.INSIDE) {
            target.didEnterRegion(monitored);
        } else if (state == MonitorNotifier.OUTSIDE) {
            target.didExitRegion(monitored);
        }
        target.didDetermineStateForRegion(state, monitored);
        return true;
    }
}
