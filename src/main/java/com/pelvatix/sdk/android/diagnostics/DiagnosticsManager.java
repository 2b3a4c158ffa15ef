/*
 * Process-wide entry point for diagnostics. instance creates a single manager on its first call: a
 * ConcreteDiagnosticsManager if enableEventLogging ran earlier, a NoOpDiagnosticsManager
 * otherwise. Every later call returns that same manager. Subclasses supply storage, reading and
 * upload, while the base adds markers and holds the build number, release ID and session token
 * that uploads send.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.Context;
import android.database.Cursor;

import org.slf4j.Logger;

public abstract class DiagnosticsManager {

    public static final boolean TEXT_LOG_ENABLED = false;
    public static final String DIAGNOSTICS_LOG_UPDATED = "com.pelvatix.sdk.android.diagnostics.DIAGNOSTICS_LOG_UPDATED";

    private static boolean loggingEnabled = false;

    /**
     * Must run before the first instance call; once a manager exists it returns false and the
     * choice is fixed. It locks the class object, the same lock instance uses.
     */
    public static synchronized boolean enableEventLogging() {
        if (instance != null) {
            return false;
        }
        loggingEnabled = true;
        return true;
    }

    public static Logger getTextLogger(Class c) {
        return new ProductionLogger();
    }

    protected static final String EVENTS_UPLOAD_ENDPOINT_URL = "https://monitor.eventlog.example/log";

    private static DiagnosticsManager instance = null;

    /**
     * The context matters only when this first call creates the concrete manager; contexts passed
     * later are ignored.
     */
    public static DiagnosticsManager instance(Context context) {
        synchronized (DiagnosticsManager.class) {
            if (instance == null) {
                instance = loggingEnabled ? new ConcreteDiagnosticsManager(context) : new NoOpDiagnosticsManager();
            }
            return instance;
        }
    }

    protected long sdkBuildNumber;
    protected String uaReleaseID;
    protected String sessionAccessToken;

    protected DiagnosticsManager() {
        super();
    }

    public void insertMarker() {
        insertMarker("----------");
    }

    public void insertMarker(String description) {
        // A marker is a plain event named Marker; the no-op manager drops it.
        logEvent(new LoggableEvent.Builder().setName("Marker").setDescription(description).build());
    }

    public void setSDKBuildNumber(long sdkBuildNumber) {
        this.sdkBuildNumber = sdkBuildNumber;
    }

    public void setUAReleaseID(String uaReleaseID) {
        this.uaReleaseID = uaReleaseID;
    }

    public void setSessionAccessToken(String sessionAccessToken) {
        this.sessionAccessToken = sessionAccessToken;
    }

    public abstract boolean isEventLoggingEnabled();

    public abstract void logEvent(LoggableEvent event);

    public abstract Cursor getEventListCursor();

    public abstract LoggableEvent eventFromCursor(Cursor cursor);

    public EventLogUploader getEventLogUploader(Context context, EventLogUploader.UploadStateListener listener) {
        return getEventLogUploader(context, EVENTS_UPLOAD_ENDPOINT_URL, listener);
    }

    public abstract EventLogUploader getEventLogUploader(Context context, String uploadEndpointUrlString, EventLogUploader.UploadStateListener listener);
}
