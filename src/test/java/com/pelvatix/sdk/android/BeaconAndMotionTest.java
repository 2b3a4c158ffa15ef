/*
 * Robolectric tests of beacon monitoring and motion detection, driven through PelvatixSDK and
 * PelvatixService. setUpDevice gives each test a new IBeaconManager, a network provider only, and
 * a list that collects every broadcast BitplaceEvent. The tests feed location fixes, beacon region
 * states and activity recognition intents. They then wait with host.runUntil for monitored
 * regions, backend reports, broadcasts or monitor states to reach the expected values.
 * startMonitoring must run first, since it sets the Bluetooth LE feature before the SDK starts.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.pelvatix.sdk.android.MotionStateDetector.MotionState;
import com.pelvatix.sdk.android.PelvatixMonitor.MonitoringState;
import com.pelvatix.sdk.android.broadcast.BitplaceEventsBroadcastReceiver;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Jobs 13 (beacon monitoring) and 14 (motion detection). */
public class BeaconAndMotionTest extends SdkTestCase {

    /** An activity type other than STILL and TILTING, e.g. walking. */
    private static final int OTHER_ACTIVITY = 7;

    /**
     * Taken after the singleton is cleared, so each test sees only its own monitored regions.
     */
    private IBeaconManager beacons;
    private LocationManager locationManager;
    /**
     * Filled by the broadcast handler registered in setUpDevice, in arrival order.
     */
    private final List<BitplaceEvent> events = new ArrayList<>();
    /**
     * Counts the fixes given by locate, so that each one gets a later elapsed time.
     */
    private int fixes;

    /**
     * Runs before every test, so no state is carried between them.
     */
    @Before
    public void setUpDevice() throws Exception {
        // The beacon stand-in is a singleton that would outlive the test in the shared sandbox.
        clearStatic(IBeaconManager.class, "instance");
        beacons = IBeaconManager.getInstanceForApplication(application);
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // One provider only: with a second one the monitor also starts its GPS path, whose
        // GpsStatus listener Robolectric refuses above API 30.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Each BitplaceEvent broadcast is appended to events.
        BitplaceEventsBroadcastReceiver.registerWithHandler(application, events::add);
    }

    @Test
    public void beaconsOfTheTrackingRegionGiveInAndOutEvents() {
        // Geo and beacon modes together, with Bluetooth LE present.
        PelvatixSDK sdk = startMonitoring(true, MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX
                | MonitoringPreferences.MONITORING_MODE_BEACON_PELVATIX);
        // Between the seeded beacons 201 and 202, outside every geo bitplace.
        locate(52.5222, 13.4085);
        // Both beacon regions of the tracking region are monitored only once the fix has been
        // handled.
        host.runUntil(() -> beacons.getMonitoredRegions().size() == 2);
        // monitoredIds sorts the ids, so the order of registration does not matter.
        assertEquals("[201, 202]", monitoredIds());

        // From this sequence three reports survive: IN 201, OUT 201 and IN 202, which is why the
        // next wait is for three backend events.
        report("201", MonitorNotifier.INSIDE);
        report("201", MonitorNotifier.INSIDE); // repeated IN: dropped
        report("202", MonitorNotifier.OUTSIDE); // OUT without IN: dropped
        report("201", MonitorNotifier.OUTSIDE);
        report("202", MonitorNotifier.INSIDE);
        // Waits for the three reports before stopping, so the stop sees 202 still inside.
        host.runUntil(() -> backend.getBitplaceEvents().size() == 3);
        sdk.stopMonitoringPelvatix();
        // Stopping adds the fourth event, OUT 202, both as a broadcast and as a backend report.
        host.runUntil(() -> !sdk.isPelvatixMonitoringActive() && events.size() == 4);

        // Stopping leaves the beacon that is still in.
        String expected = "[BitplaceIN 201, BitplaceOUT 201, BitplaceIN 202, BitplaceOUT 202]";
        // The backend report of OUT 202 can arrive after the broadcast, so it is waited for
        // separately.
        host.runUntil(() -> backend.getBitplaceEvents().size() == 4);
        List<String> reported = new ArrayList<>();
        for (JSONObject event : backend.getBitplaceEvents()) {
            // Formats each report like the broadcast list below, so both can be compared with the
            // same expected string.
            reported.add(event.optString("eventType") + " " + event.optString("id"));
        }
        assertEquals(expected, reported.toString());
        List<String> broadcast = new ArrayList<>();
        for (BitplaceEvent event : events) {
            broadcast.add(event.getEventType() + " " + event.getBitplaceId());
        }
        assertEquals(expected, broadcast.toString());
        // Stopping also removes every beacon region from monitoring.
        assertTrue(beacons.getMonitoredRegions().isEmpty());
    }

    @Test
    public void beaconsLeftBehindByANewRegionAreDroppedUnlessInside() {
        // Beacons only: the location comes from Play services, the geo slot does nothing.
        startMonitoring(true, MonitoringPreferences.MONITORING_MODE_BEACON_PELVATIX);
        // Gives the running service, whose monitor fields are read directly.
        PelvatixService service = host.service(PelvatixService.class);
        // A set lastKnownLocationProvider shows that monitoring has started in beacon-only mode.
        host.runUntil(() -> service.monitor.lastKnownLocationProvider != null);
        assertTrue(service.monitor.geoMonitor instanceof NoOpPelvatixMonitor);
        // The fix goes to the service as an intent extra, as Play services would send it, not
        // through the location manager.
        playServicesLocation(52.5222, 13.4085);
        host.runUntil(() -> beacons.getMonitoredRegions().size() == 2);
        report("201", MonitorNotifier.INSIDE);
        // One broadcast: IN 201.
        host.runUntil(() -> events.size() == 1);

        // Far from both beacons: the new region has none; 202 goes, 201 stays while inside.
        playServicesLocation(52.50, 13.30);
        // Only 201 remains, because it is still inside; 202 is dropped with the old region.
        host.runUntil(() -> beacons.getMonitoredRegions().size() == 1);
        assertEquals("[201]", monitoredIds());
        report("201", MonitorNotifier.OUTSIDE);
        // OUT 201 is the second event, both broadcast and reported.
        host.runUntil(() -> events.size() == 2 && backend.getBitplaceEvents().size() == 2);
        assertEquals(BitplaceEvent.EventType.BitplaceOUT, events.get(1).getEventType());
        assertEquals(201, events.get(1).getBitplaceId());
    }

    @Test
    public void withoutBluetoothLeNoBeaconIsMonitored() {
        List<TrackingRegion> regions = new ArrayList<>();
        // Collects every tracking region the service broadcasts on update.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                regions.add(intent.getParcelableExtra(PelvatixService.Extra.TRACKING_REGION.fullName()));
            }
        }, new IntentFilter(PelvatixService.BroadcastAction.TRACKING_REGION_UPDATED.fullName()));
        // Bluetooth LE is off while both modes are asked for.
        startMonitoring(false, MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX
                | MonitoringPreferences.MONITORING_MODE_BEACON_PELVATIX);
        locate(52.5222, 13.4085);
        // Waits for the first broadcast region, which also shows that the geo path handled the
        // fix.
        host.runUntil(() -> !regions.isEmpty());

        // The region still lists its two beacon bitplaces; only their monitoring is skipped.
        assertEquals(2, regions.get(0).getBeaconPelvatix().size());
        PelvatixService service = host.service(PelvatixService.class);
        assertTrue(service.monitor.beaconMonitor instanceof NoOpPelvatixMonitor);
        assertEquals(MonitoringState.STARTED, service.monitor.geoMonitor.getMonitoringState());
        assertTrue(beacons.getMonitoredRegions().isEmpty());
        // False here, where report expects true for a monitored region.
        assertFalse(beacons.reportRegionState(new Region("201", null, null, null), MonitorNotifier.INSIDE));
    }

    @Test
    public void stillPausesAndMovingResumesTheMonitors() throws Exception {
        startMonitoring(true, MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX
                | MonitoringPreferences.MONITORING_MODE_BEACON_PELVATIX);
        locate(52.5222, 13.4085);
        host.runUntil(() -> beacons.getMonitoredRegions().size() == 2);
        PelvatixService service = host.service(PelvatixService.class);
        // The cast holds only when the service uses the Play services detector.
        GmsMotionStateDetector detector = (GmsMotionStateDetector) service.monitor.motionStateDetector;

        // Within a minute of the detector's start, results are ignored.
        detectActivities(DetectedActivity.STILL, 90);
        assertEquals(MotionState.MOVING, detector.motionState);

        // Back-dating the start by 61 s puts it past the first minute.
        startedSecondsAgo(detector, 61);
        detectActivities(DetectedActivity.STILL, 90);
        // STILL at 90 is above the 80 needed while moving, so the monitor pauses.
        host.runUntil(() -> service.monitor.getMonitoringState() == MonitoringState.PAUSED);
        // Pausing removes the location listener and all beacon regions.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(beacons.getMonitoredRegions().isEmpty());

        // Another activity at 60 is above the 35 needed while not moving, so the monitors resume.
        detectActivities(OTHER_ACTIVITY, 60);
        // Resuming restores both beacon regions and exactly one location listener.
        host.runUntil(() -> service.monitor.getMonitoringState() == MonitoringState.STARTED
                && beacons.getMonitoredRegions().size() == 2
                && shadowOf(locationManager).getLocationUpdateListeners().size() == 1);
    }

    @Test
    public void motionStateFollowsTheConfidenceThresholds() throws Exception {
        List<MotionState> changes = new ArrayList<>();
        // Built directly on the main looper, outside the service, so its states can be checked
        // step by step.
        GmsMotionStateDetector detector = new GmsMotionStateDetector(
                new MotionStateDetector.MotionStateDetectorListener() {
                    @Override
                    public void onMotionStateChange(MotionState motionState) {
                        changes.add(motionState);
                    }

                    @Override
                    public void onError() {
                        // Records null, so an error would show up in the list checked at the end.
                        changes.add(null);
                    }
                }, Looper.getMainLooper(), application, null, 30, DiagnosticsManager.instance(application));

        // Before start results are consumed but ignored; intents without a result are left alone.
        assertEquals(MotionState.MOVING, feed(detector, DetectedActivity.STILL, 90));
        // An intent without an activity result is not handled.
        assertFalse(detector.handleIntent(new Intent(application, PelvatixService.class)));
        detector.start();
        // Past the first minute, so the results below count.
        startedSecondsAgo(detector, 61);

        // While moving, STILL needs 80 and any other activity at 30 keeps moving.
        assertEquals(MotionState.MOVING, feed(detector, DetectedActivity.STILL, 79));
        // The other activity at 30 keeps it moving even though STILL is at 90.
        assertEquals(MotionState.MOVING, feed(detector, DetectedActivity.STILL, 90, OTHER_ACTIVITY, 30));
        assertEquals(MotionState.MOVING, feed(detector, DetectedActivity.TILTING, 90));
        // 80 is enough: the first change, to NOT_MOVING.
        assertEquals(MotionState.NOT_MOVING, feed(detector, DetectedActivity.STILL, 80));
        // While not moving, STILL at 70 or TILTING keeps it, another activity needs 35.
        assertEquals(MotionState.NOT_MOVING, feed(detector, DetectedActivity.STILL, 70));
        assertEquals(MotionState.NOT_MOVING, feed(detector, DetectedActivity.TILTING, 90));
        // 34 is one below the 35 another activity needs while not moving.
        assertEquals(MotionState.NOT_MOVING, feed(detector, DetectedActivity.STILL, 90, OTHER_ACTIVITY, 34));
        // At 35 the state goes back to MOVING although STILL is at 90.
        assertEquals(MotionState.MOVING, feed(detector, DetectedActivity.STILL, 90, OTHER_ACTIVITY, 35));
        assertEquals(MotionState.NOT_MOVING, feed(detector, DetectedActivity.STILL, 85));
        // STILL at 69 is below the 70 that keeps not moving, so it moves again.
        assertEquals(MotionState.MOVING, feed(detector, DetectedActivity.STILL, 69));
        // The listener hears only real changes: four of them, no repeats and no errors.
        assertEquals(Arrays.asList(MotionState.NOT_MOVING, MotionState.MOVING, MotionState.NOT_MOVING,
                MotionState.MOVING), changes);
    }

    /**
     * Sets Bluetooth LE before startSdk, so the SDK sees the feature from the start.
     */
    private PelvatixSDK startMonitoring(boolean bluetoothLe, int mode) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        PelvatixSDK sdk = startSdk();
        sdk.setMonitoringPreferences(new MonitoringPreferences.Builder().setMonitoringMode(mode).build());
        sdk.startMonitoringPelvatix();
        // Only the geo mode adds a location listener. In beacon-only mode the location comes from
        // Play services, so there is nothing to wait for.
        if ((mode & MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX) != 0) {
            host.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        }
        return sdk;
    }

    /** A fix from the location manager; each one 31 s after the last, past its 30 s minimum. */
    private void locate(double latitude, double longitude) {
        Location location = location(latitude, longitude);
        // ++fixes counts first, so the fixes get 31 s, 62 s, 93 s and so on.
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(31L * ++fixes));
        shadowOf(locationManager).simulateLocation(location);
    }

    private void playServicesLocation(double latitude, double longitude) {
        // Sends the fix under this extra key in an intent to the service.
        application.startService(new Intent(application, PelvatixService.class)
                .putExtra("com.google.android.location.LOCATION", location(latitude, longitude)));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy of 20 m and the current time, so the fix is recent and precise.
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void report(String bitplaceId, int state) {
        // Asserts that the beacon manager accepted the state, which it does for a monitored
        // region.
        assertTrue(beacons.reportRegionState(new Region(bitplaceId, null, null, null), state));
    }

    private String monitoredIds() {
        // Sorted as strings, so the result does not depend on the order of the regions.
        TreeSet<String> ids = new TreeSet<>();
        for (Region region : beacons.getMonitoredRegions()) {
            ids.add(region.getUniqueId());
        }
        return ids.toString();
    }

    /** Delivers an activity recognition result (type, confidence pairs) to the service. */
    private void detectActivities(int... typesAndConfidences) {
        application.startService(activityIntent(typesAndConfidences));
        // Runs the started service, so it handles the intent before the caller checks.
        host.runServices();
    }

    private MotionState feed(GmsMotionStateDetector detector, int... typesAndConfidences) {
        assertTrue(detector.handleIntent(activityIntent(typesAndConfidences)));
        // Idles the main looper to run the posted work, so motionState and the listener are up to
        // date.
        shadowOf(Looper.getMainLooper()).idle();
        return detector.motionState;
    }

    private Intent activityIntent(int... typesAndConfidences) {
        List<DetectedActivity> activities = new ArrayList<>();
        // The arguments must come in pairs; an odd count makes the i + 1 index run past the end.
        for (int i = 0; i < typesAndConfidences.length; i += 2) {
            activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
        }
        return new Intent(application, PelvatixService.class)
                .putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(activities));
    }

    /** Moves the detector's start back, as if it had been running that long. */
    private static void startedSecondsAgo(GmsMotionStateDetector detector, int seconds) throws Exception {
        // Reached by reflection, so renaming lastUpdateTime makes this throw NoSuchFieldException.
        Field started = GmsMotionStateDetector.class.getDeclaredField("lastUpdateTime");
        started.setAccessible(true);
        started.setLong(detector, System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(seconds));
    }
}
