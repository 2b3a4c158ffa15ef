/*
 * Runs one demonstration session of the SDK under Robolectric against a BackendServer started with
 * port argument 0. It configures the SDK as an app's onCreate would and starts it, then creates,
 * fetches and lists data. After that it drives location monitoring with a simulated fix and
 * uploads the diagnostics log. Every asynchronous SDK call gets its own Reply handler, and wait
 * pumps the shared AndroidHost until that Reply has fired, so each result is read only after its
 * job is done. Results are printed, not asserted; the only failure is the AssertionError that
 * AndroidHost raises when the ten-second limit passes.
 */
package com.pelvatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelvatix.backend.BackendServer;
import com.pelvatix.sdk.android.BaseAPIURLSetInterface;
import com.pelvatix.sdk.android.MonitoringPreferences;
import com.pelvatix.sdk.android.PelvatixOperationCompletionHandler;
import com.pelvatix.sdk.android.PelvatixSDK;
import com.pelvatix.sdk.android.broadcast.BitplaceEventsBroadcastReceiver;
import com.pelvatix.sdk.android.broadcast.PelvatixPushMessageBroadcastReceiver;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.PelvatixMessage;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plainest app that embeds the SDK, with Robolectric as its Android host. It starts the
 * backend replacement, points the SDK at it, starts the SDK as an app's onCreate does, runs a few
 * jobs and prints what comes back. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Assigned at the start of run; wait reads it, so wait must not be called before that
     * assignment.
     */
    private AndroidHost host;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        BackendServer backend = BackendServer.start(0);
        System.out.println("backend replacement at " + backend.getBaseUrl());

        // The app's onCreate.
        DiagnosticsManager.enableEventLogging();
        // Set before PelvatixSDK.start, so the start itself already uses the local backend's base
        // URL.
        BaseAPIURLSetInterface.setAlternativeBaseAPIURL(app, backend.getBaseUrl());
        List<BitplaceEvent> events = new ArrayList<>();
        // Both receivers are registered before anything is started, so broadcasts from the first
        // job on reach them; events collects the bitplace events that the monitoring step checks.
        BitplaceEventsBroadcastReceiver.registerWithHandler(app, events::add);
        PelvatixPushMessageBroadcastReceiver.registerWithHandler(app,
                message -> System.out.println("push message: " + message.getContent()));
        Reply<Void> started = new Reply<>();
        PelvatixSDK sdk = PelvatixSDK.start(app, "demo-customer", "demo-secret", "example-1.0", started);
        wait(started, "start");
        System.out.println("session " + sdk.getSessionState() + ", application token " + sdk.getApplicationToken()
                + ", registrations at the backend " + backend.getRegistrations().size());

        Bitplace cafe = new Bitplace().setName("Example cafe").setLatitude(52.5200).setLongitude(13.4050)
                .setRadius(50).setForeignId("cafe-1");
        Reply<Bitplace> created = new Reply<>();
        sdk.createBitplace(cafe, created);
        long id = wait(created, "createBitplace").getId();
        System.out.println("created bitplace id " + id);
        Reply<Bitplace> fetched = new Reply<>();
        sdk.fetchBitplace(id, fetched);
        System.out.println("fetched bitplace: " + wait(fetched, "fetchBitplace").getName());

        Reply<ArrayList<PelvatixMessage>> inbox = new Reply<>();
        sdk.getInboxMessages(inbox);
        for (PelvatixMessage message : wait(inbox, "getInboxMessages")) {
            System.out.println("inbox: " + message.getId() + " " + message.getTitle() + " " + message.getStatus());
        }

        // Monitoring with the location manager: the device reports a location inside bitplace 101.
        sdk.setMonitoringPreferences(new MonitoringPreferences.Builder()
                .setMonitoringMode(MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX).build());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        sdk.startMonitoringPelvatix();
        // The network provider is enabled first, and then the host is pumped until the SDK has
        // registered a listener on it, because simulateLocation only reaches listeners that are
        // already registered.
        host.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.521918);
        location.setLongitude(13.413215);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(3));
        shadowOf(locationManager).simulateLocation(location);
        // Waits for both sides, the local broadcast and the backend's record, so that the get(0)
        // calls below find an element.
        host.runUntil(() -> !events.isEmpty() && !backend.getBitplaceEvents().isEmpty());
        System.out.println("bitplace event broadcast: " + events.get(0).getEventType() + " " + events.get(0).getBitplaceId());
        System.out.println("bitplace events at the backend: " + backend.getBitplaceEvents());
        sdk.stopMonitoringPelvatix();
        // Stopping is asynchronous too, so the host is pumped until the SDK reports that
        // monitoring is off.
        host.runUntil(() -> !sdk.isPelvatixMonitoringActive());
        System.out.println("monitoring active: " + sdk.isPelvatixMonitoringActive());

        Reply<Integer> uploaded = new Reply<>();
        // The finish callback feeds a Reply and passes the response code as both status and
        // result, so wait can pump the host until the upload ends.
        DiagnosticsManager.instance(app).getEventLogUploader(app, backend.getLogUrl(),
                new com.pelvatix.sdk.android.diagnostics.EventLogUploader.UploadStateListener() {
                    public void onLogUploadingProgressUpdate(Float progress) {
                    }

                    public void onLogUploadingFinished(Integer responseCode) {
                        uploaded.onOperationComplete(responseCode, responseCode);
                    }
                }).execute();
        Integer answer = wait(uploaded, "upload");
        // The first upload the backend received; each element of the array is one serialized event
        // with a name key.
        JSONArray log = backend.getLogUploads().get(0);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < log.length(); i++) {
            names.append(' ').append(log.getJSONObject(i).getString("name"));
        }
        System.out.println("diagnostics upload answered " + answer + " with " + log.length()
                + " events:" + names);
        backend.stop();
    }

    /**
     * Pumps services and the main looper until the handler has fired, prints the status code and
     * returns the result; fails after AndroidHost's ten-second limit.
     */
    private <T> T wait(Reply<T> reply, String job) {
        host.runUntil(() -> reply.done);
        System.out.println(job + " -> result code " + reply.code);
        return reply.value;
    }

    /** The app's completion handler: keeps the result code and the object. */
    private static final class Reply<T> implements PelvatixOperationCompletionHandler<T> {
        /**
         * These fields are volatile because the handler may run on an SDK thread while runUntil
         * polls done on the test thread. done is written last, so a reader that sees true also
         * sees code and value.
         */
        volatile boolean done;
        volatile int code;
        volatile T value;

        @Override
        public void onOperationComplete(int statusCode, T result) {
            code = statusCode;
            value = result;
            done = true;
        }
    }
}
