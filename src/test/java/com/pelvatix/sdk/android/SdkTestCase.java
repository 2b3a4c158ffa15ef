/*
 * Every SDK test runs against a fresh application, a backend replacement on its own port, and a
 * host that runs the services the SDK starts. `setUpSdk` clears the singletons before anything can
 * reach them, starts the backend, and only then points the SDK's base URL at it. `startSdk` and
 * `await` drive the host until a `Result` handler has fired. The handler keeps the status code and
 * value that the tests assert on, with 0 for success and -1 for failure.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvatix.backend.BackendServer;
import com.pelvatix.example.AndroidHost;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsDatabaseHelper;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the job tests: a fresh application with the SDK's singletons cleared (they outlive a
 * test in the shared sandbox), the backend replacement on a free port, the SDK pointed at it, and
 * the host that runs the services the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected static final String CUSTOMER_ID = "demo-customer";
    protected static final String CUSTOMER_SECRET = "demo-secret";

    protected Application application;
    protected BackendServer backend;
    protected AndroidHost host;

    @Before
    public void setUpSdk() throws Exception {
        // Cleared before the application and the host are obtained, so no singleton keeps a
        // context or database from an earlier test.
        clearStatic(PelvatixPreferenceStore.class, "instance");
        clearStatic(PelvatixDatabaseOpenHelper.class, "instance");
        clearStatic(DiagnosticsManager.class, "instance");
        clearStatic(DiagnosticsDatabaseHelper.class, "instance");
        application = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; the URL actually used is read back with
        // `getBaseUrl`.
        backend = BackendServer.start(0);
        host = new AndroidHost(application);
        // Has to happen before any start: StartTest shows the base URL can no longer be changed
        // once registered.
        BaseAPIURLSetInterface.setAlternativeBaseAPIURL(application, backend.getBaseUrl());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts the SDK with the seed's customer and waits for its registration. */
    protected PelvatixSDK startSdk() {
        Result<Void> started = new Result<>();
        PelvatixSDK sdk = PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0", started);
        // Status 0 means the start and its registration succeeded.
        assertEquals(0, await(started).code);
        return sdk;
    }

    /** Runs the host until the handler has been called, and hands it back. */
    protected <T> Result<T> await(Result<T> result) {
        // No timeout of its own; a handler that never runs is left to `host.runUntil`.
        host.runUntil(() -> result.done);
        return result;
    }

    protected static void clearStatic(Class<?> owner, String name) throws Exception {
        // `getDeclaredField` throws NoSuchFieldException when the owner has no field of that name,
        // which fails setup.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The field is static, so the target object is null; storing null drops the held
        // singleton.
        field.set(null, null);
    }

    /** A completion handler that keeps what it was called with. */
    protected static final class Result<T> implements PelvatixOperationCompletionHandler<T> {
        /**
         * Volatile because the handler may run on a thread other than the one polling `done`.
         */
        public volatile boolean done;
        public volatile int code;
        public volatile T value;

        @Override
        public void onOperationComplete(int statusCode, T result) {
            code = statusCode;
            value = result;
            // `done` is written last, so a reader that sees it true also sees `code` and `value`.
            done = true;
        }
    }
}
