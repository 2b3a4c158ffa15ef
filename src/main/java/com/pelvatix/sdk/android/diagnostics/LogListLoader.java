/*
 * Loads the diagnostics event list as a Cursor off the main thread and reloads it whenever the
 * manager broadcasts DIAGNOSTICS_LOG_UPDATED. It keeps the last cursor it delivered and hands it
 * out again on restart. It closes any cursor it replaces, receives after a reset, or sees
 * cancelled. The broadcast receiver is registered on the first start and removed on reset.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import org.slf4j.Logger;

public class LogListLoader extends AsyncTaskLoader<Cursor> {

    Logger logger = DiagnosticsManager.getTextLogger(LogListLoader.class);

    private DiagnosticsManager diagnosticsManager;
    private Cursor cursor;
    private BroadcastReceiver logUpdatedReceiver;

    public LogListLoader(Context context, DiagnosticsManager diagnosticsManager) {
        super(context);
        this.diagnosticsManager = diagnosticsManager;
    }

    @Override
    public Cursor loadInBackground() {
        logger.debug("Querying events");
        return diagnosticsManager.getEventListCursor();
    }

    @Override
    public void deliverResult(Cursor cursor) {
        logger.debug("deliverResult invoked");

        if (isReset()) {
            // An async query came in while the loader is reset
            closeCursor(cursor);
            return;
        }

        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, and not when
        // onStartLoading redelivers the same cursor.
        if (oldCursor != null && oldCursor != cursor) {
            closeCursor(oldCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        logger.debug("onStartLoading invoked");

        if (cursor != null) {
            deliverResult(cursor);
        }

        if (logUpdatedReceiver == null) {
            logger.debug("Registering observer");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            logUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    logger.debug("Content changed broadcast received");
                    // Loader's onContentChanged reloads at once if the loader is started;
                    // otherwise it flags the change for the next start.
                    onContentChanged();
                }
            };
            localBroadcastManager.registerReceiver(logUpdatedReceiver, new IntentFilter(DiagnosticsManager.DIAGNOSTICS_LOG_UPDATED));
        }

        // Reloads when a change arrived while stopped or when nothing has been loaded yet;
        // otherwise the cached cursor delivered above is enough.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        logger.debug("onStopLoading invoked");
        cancelLoad();
    }

    @Override
    protected void onReset() {
        logger.debug("onReset invoked");
        onStopLoading();

        if (cursor != null) {
            closeCursor(cursor);
            cursor = null;
        }

        logger.debug("Unregistering observer");
        // Removes the receiver so broadcasts stop reaching a reset loader; the next start
        // registers a fresh one.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(logUpdatedReceiver);
        logUpdatedReceiver = null;
    }

    @Override
    public void onCanceled(Cursor cursor) {
        logger.debug("onCanceled invoked");
        super.onCanceled(cursor);
        // A result that arrives after cancellation is never delivered, so it is closed here.
        closeCursor(cursor);
    }

    private void closeCursor(Cursor cursor) {
        logger.debug("Closing cursor");
        if (cursor != null) {
            cursor.close();
        }
    }
}
