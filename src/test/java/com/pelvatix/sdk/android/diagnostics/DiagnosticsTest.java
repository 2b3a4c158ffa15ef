/*
 * Checks the diagnostics event log: every event class survives storage, upload sends new events
 * and advances a watermark in shared preferences, and a loader reloads when an event is logged.
 * `setUp` swaps the process-wide manager for a fresh one with event logging on, and `tearDown`
 * puts the old one back. Events are compared by their serialized JSON, so a field dropped on write
 * or missed on read shows up as a string mismatch. The upload test reads the watermark straight
 * from the uploader's preferences.
 */
package com.pelvatix.sdk.android.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;

import com.pelvatix.backend.BackendServer;
import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.CacheTrackingRegion;
import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private Context context;
    private DiagnosticsManager manager;
    private Field instanceField;
    private Object previousInstance;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The manager is process-wide and fixed by the first instance() call, which another test
        // of this sandbox may have made; start from no instance and put the old one back after.
        instanceField = DiagnosticsManager.class.getDeclaredField("instance");
        instanceField.setAccessible(true);
        previousInstance = instanceField.get(null);
        instanceField.set(null, null);
        // Logging is switched on before `instance()` builds the new manager, and the manager then
        // reports it enabled.
        assertTrue(DiagnosticsManager.enableEventLogging());
        manager = DiagnosticsManager.instance(context);
        assertTrue(manager.isEventLoggingEnabled());
    }

    @After
    public void tearDown() throws Exception {
        // Restores whatever manager the sandbox held before, even if that was none.
        instanceField.set(null, previousInstance);
    }

    private static List<LoggableEvent> eventsOfEveryType() {
        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        location.setAccuracy(12.5f);
        location.setTime(1500000000123L);
        // Every settable field of the geo bitplace is filled, so the round trip covers all of
        // them.
        Bitplace geo = new Bitplace().setId(7).setName("Geo").setForeignId("g-7").setLatitude(52.52).setLongitude(13.4).setRadius(100).setTagIds(new long[] {3, 4}).setRetrievedDetailLevel("full");
        Bitplace beacon = new BeaconBitplace().setProximityUUID("f7826da6").setMajor(1).setMinor(2).setId(8).setRadius(Double.NaN);
        TrackingRegion region = new TrackingRegion(UpdateRegionBitplace.asUpdateRegionPelvatix(Collections.singletonList(geo)),
                UpdateRegionBitplace.asUpdateRegionPelvatix(Collections.singletonList(beacon)), 52.5, 13.4, 800);
        // The distance is set on the region's geo entry before the cache region is built from the
        // same list.
        region.getGeoPelvatix().get(0).setDistance(42.5);
        // The cache adapter keeps the retrieval time in whole seconds and no cache id.
        CacheTrackingRegion cached = new CacheTrackingRegion(region.getGeoPelvatix(), region.getBeaconPelvatix(), 52.5, 13.4, 800, 0L);
        cached.setDateRetrieved(new Date(1500000000000L));
        // One event of each class. The last one has the pause-monitoring name, which the upload
        // test shows is not sent.
        return Arrays.asList(
                new LoggableEvent.Builder().setName("Marker").setLocation(location).setDescription("plain").build(),
                new TrackingEvent.Builder().setBitplaceId(7).setTrackingEventType(BitplaceEvent.EventType.BitplaceIN).setLocation(location).build(),
                new TrackingReportingEvent.Builder().setRequestURL("http://h/tm/bitplaceEvent").setRequestText("{\"data\":{}}").setResponseText("{}").setResponseStatusCode(200).build(),
                new RegisterUAEvent.Builder().setRequestURL("http://h/uam/registerUa").setRequestText("{}").setResponseText("{\"status\":\"x\"}").setResponseStatusCode(401).build(),
                new TrackingRegionBackendRetrievalEvent.Builder().setRequestURL("http://h/tm/updateTrackingRegion").setResponseStatusCode(500).setDescription("failed").build(),
                new PushMessageReceptionEvent.Builder().setPushMessage(new PelvatixPushMessage(1, "m-1", 7, "g-7", "hello")).build(),
                new TrackingRegionCacheRetrievalEvent.Builder().setCacheTrackingRegion(cached).setLocation(location).build(),
                new TrackingRegionRegistrationEvent.Builder().setTrackingRegion(region).setDescription("registering").build(),
                new LoggableEvent.Builder().setName(LoggableEvent.NAME_PAUSE_MONITORING).build());
    }

    private static String json(LoggableEvent event) {
        // Serialized to a string so events compare field by field without relying on `equals`.
        return event.createSerializer().toJsonObject().toString();
    }

    @Test
    public void everyEventTypeIsStoredAndReadBackWhole() {
        List<LoggableEvent> events = eventsOfEveryType();
        for (LoggableEvent event : events) {
            manager.logEvent(event);
        }
        List<LoggableEvent> loaded = new ArrayList<>();
        // The cursor is closed by try-with-resources even if reading fails.
        try (Cursor cursor = manager.getEventListCursor()) {
            while (cursor.moveToNext()) {
                loaded.add(manager.eventFromCursor(cursor));
            }
        }
        // Only the last rows are compared, since the table may already hold earlier events; rows
        // come back oldest first.
        loaded = loaded.subList(loaded.size() - events.size(), loaded.size());
        for (int i = 0; i < events.size(); i++) {
            assertEquals(events.get(i).getClass(), loaded.get(i).getClass());
            // Each serializer writes all of its event's fields.
            assertEquals(json(events.get(i)), json(loaded.get(i)));
        }
        // Index 7 is the TrackingRegionRegistrationEvent in `eventsOfEveryType`.
        TrackingRegion region = ((TrackingRegionRegistrationEvent) loaded.get(7)).getTrackingRegion();
        assertEquals(Integer.valueOf(2), ((BeaconBitplace) region.getBeaconPelvatix().get(0).getBitplace()).getMinor());
        assertEquals(4L, region.getGeoPelvatix().get(0).getBitplace().getTagIds()[1]);
    }

    private int upload(String url) {
        EventLogUploader.UploadStateListener listener = new EventLogUploader.UploadStateListener() {
            @Override
            public void onLogUploadingProgressUpdate(Float progress) {}

            @Override
            public void onLogUploadingFinished(Integer responseCode) {}
        };
        // `doInBackground` is called directly, so the upload runs on the test thread and returns
        // its status, -1 on failure.
        return manager.getEventLogUploader(context, url, listener).doInBackground();
    }

    private long watermark() {
        // Timestamp of the last uploaded entry, 0 when nothing has been uploaded.
        return context.getSharedPreferences("BP_DIAGNOSTICS_UPLOADER_PREFERENCES", Context.MODE_PRIVATE).getLong("BP_LAST_UPLOADED_LOG_ENTRY_TIMESTAMP", 0L);
    }

    @Test
    public void uploadPostsTheNewEventsAndMovesTheWatermarkOnlyOn200() throws Exception {
        List<LoggableEvent> events = eventsOfEveryType();
        for (LoggableEvent event : events) {
            manager.logEvent(event);
        }
        BackendServer backend = BackendServer.start(0);
        try {
            // Any path but the log endpoint answers 400 to an array body.
            assertEquals(-1, upload(backend.getBaseUrl() + "notTheLog"));
            // A failed upload leaves the watermark at 0.
            assertEquals(0L, watermark());

            assertEquals(200, upload(backend.getLogUrl()));
            // The last event is read but not sent (an ignored name); the watermark still passes it.
            assertEquals(events.get(events.size() - 1).getTimestamp().getTime(), watermark());
            JSONArray body = backend.getLogUploads().get(0);
            // All events but the last; they sit at the end of the body, after any older rows.
            int sent = events.size() - 1;
            for (int i = 0; i < sent; i++) {
                assertEquals(json(events.get(i)), body.getJSONObject(body.length() - sent + i).toString());
            }

            assertEquals(200, upload(backend.getLogUrl()));
            // With the watermark past every event, the next upload sends an empty array.
            assertEquals(0, backend.getLogUploads().get(1).length());
        } finally {
            backend.stop();
        }
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper so the loader's results are
        // delivered.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never became true.
        assertTrue(condition.call());
    }

    @Test
    public void loaderReloadsWhenAnEventIsLogged() throws Exception {
        LogListLoader loader = new LogListLoader(context, manager);
        final List<Integer> counts = new ArrayList<>();
        // Records the cursor's row count for each delivered load.
        loader.registerListener(0, (l, cursor) -> counts.add(cursor.getCount()));
        loader.startLoading();
        idleUntil(() -> counts.size() == 1);

        manager.insertMarker("new");
        idleUntil(() -> counts.size() == 2);
        // A reload after one marker has exactly one more row than the first load.
        assertEquals(counts.get(0) + 1, (int) counts.get(1));
        // Resetting stops the loader so later logging no longer reaches it.
        loader.reset();
    }
}
