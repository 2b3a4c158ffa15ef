/*
 * Detects beacon bitplaces through the Radius iBeacon library: each bitplace becomes a Region
 * whose unique ID is the bitplace ID, and it is stored in a map under that ID. The call order is
 * register, then startDetection, which binds to the beacon service through the hosting Service and
 * waits for the connection. When onIBeaconServiceConnect runs, it applies the scan timings and
 * starts monitoring every stored region. From then on, enter and exit callbacks look up the
 * bitplace by region ID and post the listener call to the registered Handler. stopDetection stops
 * the monitored regions and unbinds, but keeps the stored bitplaces. The nested factory builds a
 * detector and registers it in one step.
 */
package com.pelvatix.sdk.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.LoggableEvent;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

class RadiusBeaconPelvatixDetector implements BeaconPelvatixDetector,
        IBeaconConsumer,
        MonitorNotifier {

    private static final Logger logger = DiagnosticsManager.getTextLogger(RadiusBeaconPelvatixDetector.class);
    /**
     * Keys are String.valueOf(bitplace.getId()), so two bitplaces with the same ID replace each
     * other. Entries are dropped only by removeBitplace or reset, never by stopDetection.
     */
    private final Map<String, BeaconBitplace> beaconPelvatix = new HashMap<>();
    /**
     * Supplies the application context and the bindService/unbindService calls that the beacon
     * library makes through the IBeaconConsumer methods below.
     */
    private final Service service;
    private final IBeaconManager beaconManager;
    /**
     * These two values are copied into both the foreground and the background scan settings when
     * the service connects.
     */
    private final int periodBetweenScansMillis;
    private final int scanLengthMillis;
    private final DiagnosticsManager diagnosticsManager;
    /**
     * Moves IDLE to BINDING in startDetection, BINDING to MONITORING in onIBeaconServiceConnect,
     * and back to IDLE in stopDetection.
     */
    private int state = DetectorState.IDLE;
    /**
     * A fresh latch is made on each startDetection call and counted down by
     * onIBeaconServiceConnect.
     */
    private CountDownLatch boundLatch;
    /**
     * Listener and handler are written once by register and read by every enter and exit callback.
     */
    private BeaconBitplaceEventsListener listener;
    private Handler handler;

    RadiusBeaconPelvatixDetector(IBeaconManager beaconManager,
                                  Service service,
                                  int periodBetweenScansMillis,
                                  int scanLengthMillis,
                                  DiagnosticsManager diagnosticsManager) {
        super();

        // Only negative values are rejected; zero passes the check. For example,
        // periodBetweenScansMillis=-1 throws, and 0 is accepted.
        if (periodBetweenScansMillis < 0 || scanLengthMillis < 0) {
            throw new IllegalArgumentException(String.format(
                    ("Period between beacon scans and scan length must both be greater than zero. " +
                            "Provided values: periodBetweenScansMillis=%d scanLengthMillis=%d"),
                    periodBetweenScansMillis,
                    scanLengthMillis));
        }
        this.service = service;
        this.beaconManager = beaconManager;
        this.periodBetweenScansMillis = periodBetweenScansMillis;
        this.scanLengthMillis = scanLengthMillis;
        this.diagnosticsManager = diagnosticsManager;
    }

    @Override
    public final void register(BeaconBitplaceEventsListener listener, Handler handler) {
        // Only values that are already stored and non-null block a second call, so a first call
        // with two nulls still allows a later register.
        if (this.listener != null || this.handler != null) {
            throw new IllegalStateException("Listener cannot be set more than once.");
        }

        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final synchronized void startDetection() {
        // register must run before this, or the region callbacks would have no listener or handler
        // to use.
        if (null == listener || null == handler) {
            throw new IllegalStateException("Listener must be set before monitoring for any beacons.");
        }

        // A call while BINDING or MONITORING returns at once, so repeated starts never bind twice.
        if (state != DetectorState.IDLE) {
            return;
        }

        state = DetectorState.BINDING;

        // The notifier is set before bind, so region callbacks reach this object as soon as
        // monitoring begins.
        beaconManager.setMonitorNotifier(this);
        boundLatch = new CountDownLatch(1);
        beaconManager.bind(this);

        try {
            // This blocks the caller for up to 5 seconds. The await result is ignored, so on a
            // timeout the method returns normally with the state still BINDING. A later connect
            // still moves the detector to MONITORING. An interrupt is logged and not rethrown.
            boundLatch.await(5, TimeUnit.SECONDS);
            // TODO should this method return boolean value and inform whether binding was successful?
        } catch (InterruptedException e) {
            logger.error(e.toString());
        } finally {
            boundLatch = null;
        }
    }

    @Override
    public void onIBeaconServiceConnect() {
        // With the builder defaults of 7000 and 1100, scans last 1.1 seconds with 7-second pauses
        // between them, whether the app is in the foreground or the background.
        long betweenScanPeriod = periodBetweenScansMillis;
        long scanPeriod = scanLengthMillis;

        // this sets both foreground and background periods
        beaconManager.setForegroundBetweenScanPeriod(betweenScanPeriod);
        beaconManager.setBackgroundBetweenScanPeriod(betweenScanPeriod);
        beaconManager.setForegroundScanPeriod(scanPeriod);
        beaconManager.setBackgroundScanPeriod(scanPeriod);

        // The diagnostics event records the values that were just applied, so the log shows the
        // actual scan cadence.
        diagnosticsManager.logEvent(new LoggableEvent.Builder()
                .setName("SetBeaconScanParameters")
                .setDescription(String.format(
                        "Scan period: %d millis. Scan length: %d millis",
                        betweenScanPeriod,
                        scanPeriod))
                .build());

        // Set before the stored pelvatix are replayed. From here on, addBitplace registers
        // regions directly.
        state = DetectorState.MONITORING;

        // add any beacons we may have received before iBeaconService has started
        for (BeaconBitplace bitplace : beaconPelvatix.values()) {
            // startMonitoringRegion skips any region that is already monitored, so a repeated
            // connect does not register a region twice.
            startMonitoringRegion(toRegion(bitplace));
        }

        // Null when startDetection has already stopped waiting.
        if (null != boundLatch) {
            boundLatch.countDown();
        }
    }

    @Override
    public final void stopDetection() {
        // Nothing is bound while idle. Stored pelvatix are kept, so a later start registers them
        // again.
        if (state == DetectorState.IDLE) {
            return;
        }

        // This stops every region the manager lists as monitored, not only the ones in this
        // detector's map.
        stopMonitoringRegions();

        beaconManager.unBind(this);
        // The state returns to IDLE even when stop is called during BINDING, so a later
        // startDetection binds again.
        state = DetectorState.IDLE;
    }

    @Override
    public final void addBitplace(BeaconBitplace bitplace) {
        Region region = toRegion(bitplace);
        // If the region cannot be built, the bitplace is neither stored nor monitored.
        if (region == null) {
            return;
        }

        // The bitplace is stored in every state. In IDLE or BINDING it waits here until
        // onIBeaconServiceConnect registers it.
        beaconPelvatix.put(region.getUniqueId(), bitplace);

        if (state == DetectorState.MONITORING) {
            startMonitoringRegion(region);
        }

    }

    @Override
    public final void removeBitplace(BeaconBitplace bitplace) {
        Region region = toRegion(bitplace);
        if (region == null) {
            return;
        }

        // Removal goes by the ID derived from the bitplace, so another object with the same ID
        // removes the stored entry.
        this.beaconPelvatix.remove(region.getUniqueId());

        if (state == DetectorState.MONITORING) {
            stopMonitoringRegion(region);
        }
    }

    @Override
    public final void reset() {
        // In BINDING, clearing the map is enough: the connect callback will then find nothing to
        // register.
        beaconPelvatix.clear();
        if(state == DetectorState.MONITORING) {
            stopMonitoringRegions();
        }
    }

    private void startMonitoringRegion(Region region) {
        // The check against the manager's monitored regions prevents a second start for the same
        // region.
        if (beaconManager.getMonitoredRegions().contains(region)) {
            return;
        }

        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            // TODO should we inform someone about this error? Maybe if this _may_ happen in this sdk using this library?
            logger.error("Exception when starting monitoring for beacon region: " + region, e);
        }
    }

    /**
     * This mirrors startMonitoringRegion. A region that is not currently monitored is left alone.
     */
    private void stopMonitoringRegion(Region region) {
        if (!beaconManager.getMonitoredRegions().contains(region)) {
            return;
        }

        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            // TODO should we inform someone about this error? Maybe if this _may_ happen in this sdk using this library?
            logger.error("Exception when stopping monitoring for beacon region: " + region, e);
        }
    }

    private void stopMonitoringRegions() {
        // collection from regions copy to avoid ConcurrentModificationException
        Collection<Region> regions = new ArrayList<>(beaconManager.getMonitoredRegions());
        // A single try surrounds the whole loop, so the first RemoteException ends it and any
        // remaining regions stay monitored.
        try {
            for (Region region : regions) {
                beaconManager.stopMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            // TODO should we inform someone about this error? Maybe if this _may_ happen in this sdk using this library?
            logger.error("Exception when stopping monitoring all regions. ", e);
        }
    }

    @Override
    public void didDetermineStateForRegion(int regionState, Region region) {
        // Region states other than INSIDE and OUTSIDE are ignored.
        if (regionState == MonitorNotifier.INSIDE) {
            didEnterRegion(region);
        } else if (regionState == MonitorNotifier.OUTSIDE) {
            didExitRegion(region);
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        // A region with no stored bitplace, such as one already removed from the map, produces no
        // event.
        final BeaconBitplace bitplace = beaconPelvatix.get(region.getUniqueId());
        if (null == bitplace) {
            return;
        }

        Runnable listenerNotifier = new Runnable() {
            @Override
            public final void run() {
                listener.onBeaconBitplaceIn(RadiusBeaconPelvatixDetector.this, bitplace);
            }
        };

        // The bitplace is captured when the callback runs. A notification that is already posted
        // still reaches the listener, on the handler's thread, even if the bitplace is removed
        // afterwards.
        handler.post(listenerNotifier);
    }

    @Override
    public void didExitRegion(Region region) {
        final BeaconBitplace bitplace = beaconPelvatix.get(region.getUniqueId());
        if (null == bitplace) {
            return;
        }

        Runnable listenerNotifier = new Runnable() {
            @Override
            public final void run() {
                listener.onBeaconBitplaceOut(RadiusBeaconPelvatixDetector.this, bitplace);
            }
        };

        handler.post(listenerNotifier);
    }

    @Override
    public Context getApplicationContext() {
        // The beacon library reaches the Android context through this method and the two bind
        // methods below, all delegated to the hosting Service.
        return service.getApplicationContext();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        // A failed bind is logged and its result is returned to the library unchanged.
        boolean result = service.bindService(intent, serviceConnection, flags);
        if (!result) {
            logger.error("Cannot bind to service: " + intent);
        }
        return result;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        service.unbindService(serviceConnection);
    }

    /**
     * Builds the region from the bitplace ID as a string, together with its proximity UUID, major
     * and minor. Any exception during construction is logged and gives null, which callers treat
     * as "skip this bitplace".
     */
    private static Region toRegion(BeaconBitplace bitplace) {
        try {
            return new Region(
                    String.valueOf(bitplace.getId()),
                    bitplace.getProximityUUID(),
                    bitplace.getMajor(),
                    bitplace.getMinor()
            );

        } catch (Exception e) {
            logger.error("Could not create beacon region. UUID has probably the wrong format. See exception. ", e);
            return null;
        }
    }

    /**
     * These int constants hold the detector's lifecycle values, which are compared directly
     * against the state field.
     */
    static final class DetectorState {
        public static final int IDLE = 1;
        public static final int BINDING = 2;
        public static final int MONITORING = 3;

        private static final int[] STATES = {IDLE, BINDING, MONITORING};
    }

    /**
     * Each detector gets the application-wide IBeaconManager instance and has its listener set
     * here. Calling register again on the result throws.
     */
    static final class RadiusBeaconDetectorFactory implements BeaconPelvatixDetectorFactory {

        private final Service service;
        private final int periodBetweenBeaconScansMillis;
        private final int beaconScanLengthMillis;
        private final DiagnosticsManager diagnosticsManager;

        RadiusBeaconDetectorFactory(Service service,
                                    int periodBetweenBeaconScansMillis,
                                    int beaconScanLengthMillis,
                                    DiagnosticsManager diagnosticsManager) {
            this.service = service;
            this.periodBetweenBeaconScansMillis = periodBetweenBeaconScansMillis;
            this.beaconScanLengthMillis = beaconScanLengthMillis;
            this.diagnosticsManager = diagnosticsManager;
        }

        @Override
        public final BeaconPelvatixDetector makeBeaconPelvatixDetector(
                BeaconBitplaceEventsListener listener,
                Handler listenerHandler) {
            // Each call creates a new detector, using the manager returned for the service's
            // application context.
            RadiusBeaconPelvatixDetector detector = new RadiusBeaconPelvatixDetector(
                    IBeaconManager.getInstanceForApplication(service.getApplicationContext()),
                    this.service,
                    periodBetweenBeaconScansMillis,
                    beaconScanLengthMillis,
                    diagnosticsManager
            );
            // The detector is registered before it is returned, so callers can call startDetection
            // right away.
            detector.register(listener, listenerHandler);
            return detector;
        }

    }

}
