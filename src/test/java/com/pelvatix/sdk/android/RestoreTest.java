/*
 * Checks that geo tracking survives the death of its process. Each test starts tracking, then
 * imitates a new process by forgetting the preference-store and database singletons and building a
 * new host. It then restarts the service in one of two ways: a boot broadcast, or firing the alarm
 * that task removal scheduled. `restore` requires the first started service intent to carry the
 * RESTORE action before the host runs the services. So whatever the new service does can only come
 * from stored state, never from objects left in memory.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvatix.example.AndroidHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class RestoreTest extends SdkTestCase {

    /**
     * Returns only once the monitor reports STARTED, so the fixes sent afterwards reach a running
     * monitor.
     */
    PelvatixSDK startTracking() {
        PelvatixSDK sdk = startSdk();
        sdk.setMonitoringPreferences(new MonitoringPreferences.Builder()
                .setMonitoringMode(MonitoringPreferences.MONITORING_MODE_GEO_PELVATIX)
                .setGeoPelvatixMonitoringMethod(MonitoringPreferences.MONITORING_METHOD_GOOGLE_MOBILE_SERVICES_LOCATION_TRACKING)
                .build());
        sdk.startMonitoringPelvatix();
        awaitTracking();
        return sdk;
    }

    void awaitTracking() {
        // Asks the service held by the current host, so after `newProcess` this waits for the
        // restored service, not the old one.
        host.runUntil(() -> host.service(PelvatixService.class).monitor.getMonitoringState() == PelvatixMonitor.MonitoringState.STARTED);
    }

    void fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        // Sends the location as the extra that a fused location update carries, by starting the
        // service with it directly.
        application.startService(new Intent(application, PelvatixService.class)
                .putExtra("com.google.android.location.LOCATION", location));
    }

    /** The process is gone: its services and singletons with it; stored state stays. */
    void newProcess() throws Exception {
        // Only these two are cleared; the diagnostics singletons that `setUpSdk` also clears are
        // kept across the simulated restart.
        clearStatic(PelvatixPreferenceStore.class, "instance");
        clearStatic(PelvatixDatabaseOpenHelper.class, "instance");
        host = new AndroidHost(application);
    }

    /** What the trigger starts is RESTORE, which brings the service up. */
    void restore(Runnable trigger) {
        trigger.run();
        // Idling the main looper lets the boot receiver or the alarm's pending intent run and call
        // `startService`; without it no started service would be queued yet.
        shadowOf(Looper.getMainLooper()).idle();
        // `peek` leaves the intent queued, so `runServices` below still starts it.
        assertEquals(PelvatixService.Action.RESTORE.fullName(), shadowOf(application).peekNextStartedService().getAction());
        host.runServices();
    }

    void boot() {
        restore(() -> application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void afterBootTrackingThatWasActiveRestartsWithTheBitplacesItWasIn() throws Exception {
        startTracking();
        fix(52.521918, 13.413215);
        // Waits for both the BitplaceIN reaching the backend and the current bitplace being
        // written locally; only the stored row outlives the process.
        host.runUntil(() -> backend.getBitplaceEvents().size() == 1
                && !PelvatixDatabaseOpenHelper.instance(application).getCurrentPelvatix().isEmpty());

        newProcess();
        boot();
        awaitTracking();
        // 290 m north, out of Alexanderplatz (101), which the new process knows it was in
        fix(52.5245, 13.4132);
        // A second event can only be an exit if the restored monitor read the stored current
        // bitplace.
        host.runUntil(() -> backend.getBitplaceEvents().size() == 2);
        assertEquals("BitplaceOUT", backend.getBitplaceEvents().get(1).getString("eventType"));
        assertEquals("101", backend.getBitplaceEvents().get(1).getString("id"));
    }

    @Test
    public void removedTaskSetsAnAlarmThatRestoresTrackingAndStoppedTrackingStaysStoppedAfterBoot() throws Exception {
        PelvatixSDK sdk = startTracking();
        // Called directly, as the platform does when the app's task is removed.
        host.service(PelvatixService.class).onTaskRemoved(new Intent());

        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Due exactly 2000 ms from now on the elapsed-realtime clock; ELAPSED_REALTIME does not
        // wake the device.
        assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.triggerAtTime);
        // The pending intent targets `PelvatixService` itself, which `restore` then sees as a
        // RESTORE start.
        assertEquals(PelvatixService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        newProcess();
        restore(() -> {
            try {
                // `send` throws CanceledException for a cancelled pending intent; it is turned
                // into a test failure.
                alarm.operation.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        });
        awaitTracking();

        // The stop must be kept in storage, since the next boot runs in a new process with nothing
        // in memory.
        sdk.stopMonitoringPelvatix();
        host.runUntil(() -> !sdk.isPelvatixMonitoringActive());
        newProcess();
        boot();
        // The boot still starts RESTORE, as `restore` asserts, but the monitor stays STOPPED.
        assertEquals(PelvatixMonitor.MonitoringState.STOPPED, host.service(PelvatixService.class).monitor.getMonitoringState());
        assertFalse(sdk.isPelvatixMonitoringActive());
    }
}
