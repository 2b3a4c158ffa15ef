/*
 * Drives the SDK's geo and beacon monitoring with simulated fixes and checks the resulting IN/OUT
 * events and tracking regions. Fixes come either from Robolectric's location manager or as service
 * intents shaped like Play services location updates. Events are checked twice: once at the test
 * backend and once through the app-side BitplaceEvents receiver. Regions are collected from the
 * TRACKING_REGION_UPDATED local broadcast. registerReceivers runs before each test, registering
 * both receivers and enabling the GPS and network providers. fix() keeps one elapsed-realtime
 * counter, so every location it builds is three minutes newer than the last. The remaining tests
 * isolate pieces: the region cache, coordinator stop/start queueing, the region manager,
 * mock-location policies and the event detector's radius rule.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvatix.backend.BackendServer;
import com.pelvatix.sdk.android.broadcast.BitplaceEventsBroadcastReceiver;
import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.BitplaceType;
import com.pelvatix.sdk.android.datatypes.CacheTrackingRegion;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.rest.UpdateTrackingRegionRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GeoMonitoringTest extends SdkTestCase {

    // Alexanderplatz (101), 290 m north of it (in no bitplace), Hackescher Markt (104) 750 m west,
    // Brandenburger Tor (105) 2.4 km west, beyond a region around Alexanderplatz.
    static final double[] ALEX = {52.521918, 13.413215}, NORTH = {52.5245, 13.4132}, HACKE = {52.5226, 13.4022},
            GATE = {52.516275, 13.377704};

    /**
     * Synchronized lists, because receiver callbacks append to them while runUntil conditions and
     * assertions read their sizes and contents.
     */
    final List<BitplaceEvent> events = Collections.synchronizedList(new ArrayList<>());
    final List<TrackingRegion> regions = Collections.synchronizedList(new ArrayList<>());
    BitplaceEventsBroadcastReceiver eventReceiver;
    /**
     * Keeps each broadcast's TrackingRegion extra, so regions.size() counts the regions the
     * service has published, whether fetched or served from the cache.
     */
    final BroadcastReceiver regionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            regions.add(intent.getParcelableExtra(PelvatixService.Extra.TRACKING_REGION.fullName()));
        }
    };
    LocationManager locationManager;
    /**
     * Running clock for fix(); it starts at zero for each test instance and grows by 180 s per
     * fix.
     */
    long elapsedNanos;

    @Before
    public void registerReceivers() {
        // The handler is events::add, so the app-side list keeps events in the order the
        // broadcasts arrive, which described() relies on.
        eventReceiver = BitplaceEventsBroadcastReceiver.registerWithHandler(application, events::add);
        LocalBroadcastManager.getInstance(application).registerReceiver(regionReceiver,
                new IntentFilter(PelvatixService.BroadcastAction.TRACKING_REGION_UPDATED.fullName()));
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // With both providers enabled the monitor can register listeners; several tests then wait
        // for a NETWORK listener before simulating a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void unregisterReceivers() {
        eventReceiver.unregister(application);
        LocalBroadcastManager.getInstance(application).unregisterReceiver(regionReceiver);
    }

    /** A fix three minutes after the previous one, so the location manager hands it on. */
    Location fix(String provider, double[] at, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The compound assignment both advances the field and returns the new value: the first fix
        // gets 180_000_000_000 ns, the second 360_000_000_000 ns, so each fix is strictly newer
        // than the one before.
        location.setElapsedRealtimeNanos(elapsedNanos += 180_000_000_000L);
        return location;
    }

    PelvatixSDK startMonitoring(MonitoringPreferences.Builder preferences) {
        // Preferences are set before startMonitoringPelvatix so the monitor starts in the chosen
        // mode. The final wait ensures the coordinator has chosen a location provider before any
        // test feeds it fixes.
        PelvatixSDK sdk = startSdk();
        sdk.setMonitoringPreferences(preferences.build());
        sdk.startMonitoringPelvatix();
        host.runUntil(() -> host.service(PelvatixService.class).monitor.lastKnownLocationProvider != null);
        return sdk;
    }

    void simulate(double[] at) {
        // Every simulated fix is a network fix with 20 m accuracy, well inside the accuracy limits
        // the Play services tests probe.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, at, 20));
    }

    void playServicesFix(double[] at, float accuracy, boolean markedMock) {
        // Delivers the fix straight to PelvatixService under the Play services fused-location
        // extra keys, with the mock flag as its "mockLocation" extra, rather than through the
        // location manager.
        application.startService(new Intent(application, PelvatixService.class)
                .putExtra("com.google.android.location.LOCATION", fix("fused", at, accuracy))
                .putExtra("mockLocation", markedMock));
    }

    /**
     * Formats backend JSON events (eventType and id) and BitplaceEvent objects the same way, so
     * both sources compare against one string. Each entry ends in ", ", the last one included,
     * e.g. "BitplaceIN 101, BitplaceOUT 101, "; an empty list gives "".
     */
    static String described(List<?> events) throws Exception {
        StringBuilder out = new StringBuilder();
        for (Object event : events) {
            out.append(event instanceof JSONObject
                    ? ((JSONObject) event).getString("eventType") + " " + ((JSONObject) event).getString("id")
                    : ((BitplaceEvent) event).getEventType() + " " + ((BitplaceEvent) event).getBitplaceId()).append(", ");
        }
        return out.toString();
    }

    @Test
    public void locationManagerFixesGiveInAndOutEventsToTheBackendAndTheApp() throws Exception {
        PelvatixSDK sdk = startMonitoring(new MonitoringPreferences.Builder()
                .setMonitoringMode(MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX));
        assertTrue(sdk.isPelvatixMonitoringActive());
        // Without a registered NETWORK listener the simulated fix would reach nobody and the wait
        // below would never end.
        host.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        simulate(ALEX);
        // The first fix at Alexanderplatz yields one IN (101) and the first region.
        host.runUntil(() -> backend.getBitplaceEvents().size() == 1 && regions.size() == 1);
        // The region served by the test backend around Alexanderplatz holds four geo bitplaces and
        // no beacons.
        assertEquals(4, regions.get(0).getGeoPelvatix().size());
        assertEquals(0, regions.get(0).getBeaconPelvatix().size());
        // 750 m away leaves the region's safe part: a new region is fetched
        simulate(HACKE);
        // Two more events (OUT 101, IN 104) make three, and the new region makes two.
        host.runUntil(() -> backend.getBitplaceEvents().size() == 3 && regions.size() == 2);
        // Stopping tracking closes the bitplace still entered, so OUT 104 arrives as the fourth
        // event.
        sdk.stopLocationTracking();
        host.runUntil(() -> backend.getBitplaceEvents().size() == 4 && !sdk.isLocationTrackingActive());

        String expected = "BitplaceIN 101, BitplaceOUT 101, BitplaceIN 104, BitplaceOUT 104, ";
        assertEquals(expected, described(backend.getBitplaceEvents()));
        // The app-side broadcasts are awaited separately because they can trail the backend
        // reports.
        host.runUntil(() -> events.size() == 4);
        assertEquals(expected, described(events));
    }

    @Test
    public void failedReportIsKeptAndSentFirstAndRegionsComeFromTheCacheUntilTheyExpire() throws Exception {
        PelvatixSDK sdk = startMonitoring(new MonitoringPreferences.Builder()
                .setMonitoringMode(MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX));
        host.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        PelvatixDatabaseOpenHelper database = PelvatixDatabaseOpenHelper.instance(application);
        simulate(ALEX);
        host.runUntil(() -> backend.getBitplaceEvents().size() == 1 && regions.size() == 1);

        // The port is kept so the backend can later restart at the same base URL the SDK already
        // uses.
        int port = URI.create(backend.getBaseUrl()).getPort();
        backend.stop();
        simulate(NORTH);
        // Going 290 m north leaves 101, but the OUT cannot be sent, so it is kept as the single
        // pending event.
        host.runUntil(() -> database.getPendingEvents().size() == 1);
        assertEquals("BitplaceOUT 101, ", described(Collections.singletonList(database.getPendingEvents().get(0).event)));
        // with the backend down the region still comes, from the cache
        sdk.invalidateCurrentTrackingRegion();
        host.runUntil(() -> regions.size() == 2);

        // back up, with its sessions forgotten: the kept OUT goes first, after re-registration
        backend = BackendServer.start(port);
        // Re-entering 101 produces an IN; the backend must receive the pending OUT before it, and
        // the pending table must end up empty.
        simulate(ALEX);
        host.runUntil(() -> backend.getBitplaceEvents().size() == 2);
        assertEquals("BitplaceOUT 101, BitplaceIN 101, ", described(backend.getBitplaceEvents()));
        assertTrue(database.getPendingEvents().isEmpty());

        // So far only the region fetched at the first fix has been cached.
        assertEquals(1, DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "tracking_region"));
        // Moving retrieved back by one full expiration interval ages the cached row past its
        // expiry, so the next lookup treats it as stale.
        database.getWritableDatabase().execSQL("UPDATE tracking_region SET retrieved = retrieved - ?",
                new Object[] {PelvatixDatabaseOpenHelper.cachedTrackingRegionExpirationIntervalSeconds});
        sdk.invalidateCurrentTrackingRegion();
        // an expired region is fetched again from the backend, which caches the new one
        host.runUntil(() -> regions.size() == 3
                && DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "tracking_region") == 2);
    }

    @Test
    public void cacheServesTheLargestRegionAndOfEqualOnesTheNearest() {
        PelvatixDatabaseOpenHelper database = PelvatixDatabaseOpenHelper.instance(application);
        // Two equal 1000 m regions. The query point 52.5219 is about 122 m from the first centre
        // (0.0011° × 111195) and about 11 m from the second, so the nearer second one wins.
        database.saveTrackingRegion(new CacheTrackingRegion(52.5230, 13.4132, 1000, 0, null), BitplaceType.ALL_TYPES);
        database.saveTrackingRegion(new CacheTrackingRegion(52.5220, 13.4132, 1000, 0, null), BitplaceType.ALL_TYPES);
        assertEquals(52.5220, database.findTrackingRegion(52.5219, 13.4132, BitplaceType.ALL_TYPES).getLatitude(), 1e-9);
        // The 2000 m region centred at 52.5300 is about 900 m from the query point, farther than
        // both others, yet it is returned because the larger radius takes precedence.
        database.saveTrackingRegion(new CacheTrackingRegion(52.5300, 13.4132, 2000, 0, null), BitplaceType.ALL_TYPES);
        assertEquals(2000, database.findTrackingRegion(52.5219, 13.4132, BitplaceType.ALL_TYPES).getRadius(), 0);
    }

    @Test
    public void aStartQueuedBehindAStopGetsNewMonitorsAndPausingWithoutMonitorsIsIgnored() {
        PelvatixSDK sdk = startSdk();
        MonitoringCoordinator coordinator = host.service(PelvatixService.class).monitor;
        // Pause and resume come before any monitor exists; the test expects them to be ignored
        // rather than to fail.
        coordinator.pauseMonitoring();
        coordinator.resumeMonitoring();
        sdk.setMonitoringPreferences(new MonitoringPreferences.Builder()
                .setMonitoringMode(MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX).build());
        sdk.startMonitoringPelvatix();
        host.runUntil(() -> coordinator.getMonitoringState() == PelvatixMonitor.MonitoringState.STARTED);

        // The old monitor stops, and its cleanup is asked for, before the queued start runs.
        PelvatixMonitor stopping = coordinator.geoMonitor;
        AtomicBoolean settled = new AtomicBoolean();
        coordinator.stopMonitoring();
        // Posted before startMonitoring is called, this task holds the coordinator's handler until
        // the old monitor reports STOPPED, plus 200 ms more. That way the old monitor's cleanup
        // gets its turn before the start can take effect.
        coordinator.handler.post(() -> {
            try {
                while (stopping.getMonitoringState() != PelvatixMonitor.MonitoringState.STOPPED) {
                    Thread.sleep(10);
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The inner post sets settled only after the work already queued on the handler has
            // run, so the wait on settled covers the queued start.
            coordinator.handler.post(() -> settled.set(true));
        });
        coordinator.startMonitoring();
        host.runUntil(settled::get);
        host.runUntil(() -> coordinator.getMonitoringState() == PelvatixMonitor.MonitoringState.STARTED);
        // A fresh monitor proves the queued start did not reuse the stopped one.
        assertNotSame(stopping, coordinator.geoMonitor);
    }

    @Test
    public void bitplaceTypesChangedDuringAFetchAreFetchedWhenItEndsAndTheLocationHeaderKeepsItsDecimalPoint() {
        List<Integer> requestedTypes = new ArrayList<>();
        List<PelvatixMonitor.TrackingRegionFetcher.TrackingRegionFetchResultReceiver> fetches = new ArrayList<>();
        // The stub fetcher only records the requested types and keeps each result receiver, so no
        // fetch completes until the test invokes a receiver by hand.
        TrackingRegionManager manager = new TrackingRegionManager((location, radius, types, receiver) -> {
            requestedTypes.add(types);
            fetches.add(receiver);
        }, DiagnosticsManager.instance(application));
        // Setting the location starts the first fetch, which asks for ALL_TYPES.
        manager.setCurrentLocation(fix("gps", ALEX, 20));
        // The types change while that fetch is still outstanding.
        manager.setBitplaceTypes(BitplaceType.GEO_BITPLACE);
        // Completing the first fetch causes a second request with GEO_BITPLACE, and the region for
        // the outdated types is not kept as current.
        fetches.get(0).onTrackingRegionFetched(new TrackingRegion(new ArrayList<>(), new ArrayList<>(), ALEX[0], ALEX[1], 800));
        assertEquals(Arrays.asList(BitplaceType.ALL_TYPES, BitplaceType.GEO_BITPLACE), requestedTypes);
        assertNull(manager.getCurrentTrackingRegion());

        Locale locale = Locale.getDefault();
        // The German locale formats decimals with a comma; the header must still read "52.500000,
        // 13.400000", with points and six decimals.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("52.500000, 13.400000", new UpdateTrackingRegionRequest(backend.getBaseUrl(), 52.5, 13.4, 800,
                    BitplaceType.ALL_TYPES).getExtraHeaders().get("X-BP-LOC"));
        } finally {
            // Restored in finally so the changed default locale cannot leak into later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void playServicesLocationIntentsGiveTheSameEvents() throws Exception {
        PelvatixSDK sdk = startMonitoring(new MonitoringPreferences.Builder()
                .setMonitoringMode(MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX)
                .setGeoPelvatixMonitoringMethod(MonitoringPreferences.MONITORING_METHOD_GOOGLE_MOBILE_SERVICES_LOCATION_TRACKING));
        PelvatixService service = host.service(PelvatixService.class);
        host.runUntil(() -> service.monitor.getMonitoringState() == PelvatixMonitor.MonitoringState.STARTED);

        // dropped: accuracy not below 125 m, and a fix Play services marks as mock (default policy)
        playServicesFix(ALEX, 125, false);
        playServicesFix(ALEX, 20, true);
        // At 124 m, just under the limit, this fix is accepted and enters the Brandenburger Tor
        // (105).
        playServicesFix(GATE, 124, false);
        host.runUntil(() -> backend.getBitplaceEvents().size() == 1);
        // The last known location is the gate, which shows that both Alexanderplatz fixes were
        // discarded; otherwise an IN 101 would also have been reported.
        assertEquals(GATE[0], service.monitor.getLastKnownLocation().getLatitude(), 0);
        sdk.stopMonitoringPelvatix();
        // Stopping monitoring closes 105 with an OUT, the second backend event.
        host.runUntil(() -> backend.getBitplaceEvents().size() == 2 && !sdk.isPelvatixMonitoringActive());
        assertEquals("BitplaceIN 105, BitplaceOUT 105, ", described(backend.getBitplaceEvents()));
        host.runUntil(() -> events.size() == 2);
    }

    @Test
    public void withoutGeoMonitorThePlayServicesFollowerFeedsTheTrackingRegion() {
        startMonitoring(new MonitoringPreferences.Builder()
                .setMonitoringMode(MonitoringPreferences.MONITORING_MODE_BEACON_PELVATIX));
        PelvatixService service = host.service(PelvatixService.class);
        // In beacon mode the coordinator's location source is the Play services follower rather
        // than a geo monitor.
        assertTrue(service.monitor.lastKnownLocationProvider instanceof GmsLocationFollower);

        // the follower takes fixes below 350 m accuracy
        playServicesFix(NORTH, 350, false);
        // 350 m is rejected and 349 m accepted, so only one region is published, centred on
        // Alexanderplatz.
        playServicesFix(ALEX, 349, false);
        host.runUntil(() -> regions.size() == 1);
        assertEquals(ALEX[0], service.monitor.getLastKnownLocation().getLatitude(), 0);
        assertEquals(ALEX[0], regions.get(0).getLatitude(), 0);
        assertEquals(0, regions.get(0).getGeoPelvatix().size());
        // Only beacon 201 appears, because beacon mode asks for no geo bitplaces.
        assertEquals(201, regions.get(0).getBeaconPelvatix().get(0).getBitplace().getId());
    }

    @Test
    public void mockLocationPolicyFlagsFilterMarkedFixesAndAllFixesWhileMockLocationsAreAllowed() {
        LocationValidatorFactory factory = new LocationValidatorFactory(application);
        Intent plain = new Intent(), marked = new Intent().putExtra("mockLocation", true);
        // Without the setting, as on newer devices, mock locations count as not allowed.
        Settings.Secure.putString(application.getContentResolver(), "mock_location", null);
        assertTrue(factory.createLocationValidator(new MonitoringPreferences.Builder().setMockLocationsPolicy(2).build())
                .acceptIntent(plain));
        // Each row holds, for one policy: plain and marked intents while mock locations are
        // allowed ("1"), then plain and marked intents while they are not ("0").
        boolean[][] accepted = new boolean[4][];
        for (int policy = 0; policy < 4; policy++) {
            LocationValidator validator = factory.createLocationValidator(
                    new MonitoringPreferences.Builder().setMockLocationsPolicy(policy).build());
            Settings.Secure.putString(application.getContentResolver(), "mock_location", "1");
            boolean plainWhileAllowed = validator.acceptIntent(plain);
            boolean markedWhileAllowed = validator.acceptIntent(marked);
            Settings.Secure.putString(application.getContentResolver(), "mock_location", "0");
            accepted[policy] = new boolean[] {plainWhileAllowed, markedWhileAllowed, validator.acceptIntent(plain),
                    validator.acceptIntent(marked)};
        }
        // Policy 0 accepts everything. Policy 1 rejects marked fixes. Policy 2 rejects every fix
        // while mock locations are allowed. Policy 3 rejects every fix while they are allowed, and
        // marked fixes otherwise.
        assertEquals(Arrays.toString(new boolean[] {true, true, true, true}), Arrays.toString(accepted[0]));
        assertEquals(Arrays.toString(new boolean[] {true, false, true, false}), Arrays.toString(accepted[1]));
        assertEquals(Arrays.toString(new boolean[] {false, false, true, true}), Arrays.toString(accepted[2]));
        assertEquals(Arrays.toString(new boolean[] {false, false, true, false}), Arrays.toString(accepted[3]));
    }

    @Test
    public void eventDetectorReportsInWithinRadiusAndOutBeyondRadiusPlusAccuracyMargin() throws Exception {
        // Ids 1 and 2 are geo bitplaces; id 3 is a beacon at the same spot as 1. place() gives all
        // three a 100 m radius.
        Bitplace alex = place(new Bitplace(), 1, ALEX), hacke = place(new Bitplace(), 2, HACKE);
        Bitplace beacon = place(new BeaconBitplace(), 3, ALEX);
        TrackingRegion region = new TrackingRegion(Arrays.asList(new UpdateRegionBitplace(alex), new UpdateRegionBitplace(hacke),
                new UpdateRegionBitplace(beacon)), new ArrayList<>(), ALEX[0], ALEX[1], 800);
        // at the centre: IN for the geo bitplace, none for the beacon
        assertEquals("BitplaceIN 1, ", detect(region, 20, 0, Collections.emptySet()));
        // The fixes below are evaluated as if bitplace 1 and the beacon had already been entered.
        Collection<Bitplace> inside = Arrays.asList(alex, beacon);
        // radius 100 m plus 2.5 x accuracy: 130 m away stays in at 20 m accuracy, 170 m goes out
        assertEquals("", detect(region, 20, 130, inside));
        assertEquals("BitplaceOUT 1, ", detect(region, 20, 170, inside));
        // no accuracy counts as 50 m, so 200 m away stays in
        assertEquals("", detect(region, 0, 200, inside));
        // OUT events come before IN events
        assertEquals("BitplaceOUT 1, BitplaceIN 2, ", new DetectorRun(region, fix("gps", HACKE, 20), inside).events);
    }

    static Bitplace place(Bitplace bitplace, long id, double[] at) {
        bitplace.setId(id);
        bitplace.setLatitude(at[0]);
        bitplace.setLongitude(at[1]);
        bitplace.setRadius(100);
        return bitplace;
    }

    /** Events for a fix the given number of metres north of Alexanderplatz. */
    String detect(TrackingRegion region, float accuracy, double metresNorth, Collection<Bitplace> inside) throws Exception {
        // 111195 is the metres in one degree of latitude on a 6371 km sphere, so 130 m north adds
        // about 0.00117° to the latitude.
        return new DetectorRun(region, fix("gps", new double[] {ALEX[0] + metresNorth / 111195, ALEX[1]}, accuracy), inside).events;
    }

    static final class DetectorRun {
        final String events;

        DetectorRun(TrackingRegion region, Location location, Collection<Bitplace> inside) throws Exception {
            // Runs the detector directly on one fix, region and set of entered bitplaces, with no
            // cell attributes, outside any service.
            BitplaceEventDetector detector = new BitplaceEventDetector(location, region, inside,
                    new BitplaceEventFactory(new EmptyCellAttributesProvider()));
            // Copied into a list because described() takes a List.
            events = described(new ArrayList<>(detector.getPendingEvents()));
        }
    }
}
