/*
 * Plays the part of the Android system that Robolectric leaves out, for the example and the tests.
 * runServices takes every intent the application has queued to start a service and delivers it to
 * one ServiceController per class name. After each delivery it idles the main looper so that work
 * posted by the service runs. runUntil repeats that round with a short sleep until a condition
 * holds or ten seconds pass, which gives the SDK's own threads time to work between rounds. The
 * controller map and the start id counter live as long as the host, so each service is created
 * only once.
 */
package com.pelvatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part that Robolectric leaves out, and no more: every intent the SDK starts
 * a service with is delivered to that service, built once, and the main looper is idled while the
 * SDK's own threads work. The example and the tests share it.
 */
public final class AndroidHost {

    private final Application application;
    /**
     * Keyed by the component's class name, so later intents for the same class reach the same
     * service instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AndroidHost(Application application) {
        this.application = application;
    }

    /** Delivers the started-service intents waiting now and idles the main looper. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // The flags are 0, and ++startId numbers the deliveries 1, 2, 3 and so on across all
            // services.
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This final idle also runs looper work when no intent was waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until the condition holds; fails after ten seconds. */
    public void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the SDK did not finish in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The service of that class, built and created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(serviceClass.getName()).get();
    }

    private ServiceController<? extends Service> service(String className) {
        // computeIfAbsent builds and creates the service only on the first lookup of a name; an
        // unknown class name surfaces as IllegalStateException.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
