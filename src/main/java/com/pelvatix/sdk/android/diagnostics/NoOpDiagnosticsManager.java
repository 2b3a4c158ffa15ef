/*
 * Manager used when event logging is off. logEvent discards events, isEventLoggingEnabled reports
 * false so callers can check first, and the read and upload methods throw
 * UnsupportedOperationException.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.Context;
import android.database.Cursor;

public class NoOpDiagnosticsManager extends DiagnosticsManager {

    @Override
    public boolean isEventLoggingEnabled() { return false; }

    @Override
    public void logEvent(LoggableEvent event) {}

    @Override
    public Cursor getEventListCursor() {
        throw createDisabledException();
    }

    @Override
    public LoggableEvent eventFromCursor(Cursor cursor) {
        throw createDisabledException();
    }

    @Override
    public EventLogUploader getEventLogUploader(Context context, String uploadEndpointUrlString, EventLogUploader.UploadStateListener listener) {
        throw createDisabledException();
    }

    /**
     * Builds a new exception on each call, so each throw carries its own stack trace.
     */
    private static RuntimeException createDisabledException() {
        return new UnsupportedOperationException("Diagnostics logging is disabled.");
    }
}
