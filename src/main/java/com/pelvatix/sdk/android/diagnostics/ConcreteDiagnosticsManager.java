/*
 * Diagnostics manager used when event logging is on: events are stored through
 * DiagnosticsDatabaseHelper and each write is announced with a local broadcast. The constructor
 * registers one database adapter per event type name, then obtains the broadcast manager and the
 * helper. Reads return cursors over the stored events, and uploads are handed to an
 * EventLogUploader that shares the same helper.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ConcreteDiagnosticsManager extends DiagnosticsManager {

    private static Logger logger = DiagnosticsManager.getTextLogger(ConcreteDiagnosticsManager.class);

    private LocalBroadcastManager localBroadcastManager;
    private DiagnosticsDatabaseHelper databaseHelper;

    protected ConcreteDiagnosticsManager(Context context) {
        super();
        Map eventDatabaseAdapters = new HashMap(6);
        {
            eventDatabaseAdapters.put("LoggableEvent", new LoggableEventDatabaseAdapter());
            eventDatabaseAdapters.put("TrackingEvent", new TrackingEventDatabaseAdapter());
            eventDatabaseAdapters.put("TrackingReportingEvent", new TrackingReportingEventDatabaseAdapter());
            eventDatabaseAdapters.put("TrackingRegionUpdateEvent", new TrackingRegionBackendRetrievalEventDatabaseAdapter());
            eventDatabaseAdapters.put("PushMessageReceptionEvent", new PushMessageReceptionEventDatabaseAdapter());
            eventDatabaseAdapters.put("RegisterUAEvent", new RegisterUAEventDatabaseAdapter());
            eventDatabaseAdapters.put("TrackingRegionCacheRetrievalEvent", new TrackingRegionCacheRetrievalEventDatabaseAdapter());
            eventDatabaseAdapters.put("TrackingRegionRegistrationEvent", new TrackingRegionRegistrationEventDatabaseAdapter());
        }
        DiagnosticsDatabaseHelper.setEventDatabaseAdapters(eventDatabaseAdapters);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        databaseHelper = DiagnosticsDatabaseHelper.getInstance(context);
    }

    @Override
    public boolean isEventLoggingEnabled() { return true; }

    @Override
    public void logEvent(LoggableEvent event) {
        // Stores before broadcasting, so a LogListLoader that reloads on DIAGNOSTICS_LOG_UPDATED
        // finds the new row.
        databaseHelper.storeEvent(event);

        localBroadcastManager.sendBroadcast(new Intent(DiagnosticsManager.DIAGNOSTICS_LOG_UPDATED));
    }

    @Override
    public Cursor getEventListCursor() {
        // A start timestamp of 0 asks for every event since the epoch, that is, the whole log.
        return databaseHelper.queryEventsSince(0L);
    }

    @Override
    public LoggableEvent eventFromCursor(Cursor cursor) {
        return databaseHelper.readEvent(cursor);
    }

    @Override
    public EventLogUploader getEventLogUploader(Context context, String uploadEndpointUrlString, EventLogUploader.UploadStateListener listener) {
        // A malformed URL is logged and yields null, so callers must handle a null uploader. The
        // build number, release ID and token are read at this point, so later setter calls don't
        // change an uploader already created.
        URL uploadEndpoint;
        try {
            uploadEndpoint = new URL(uploadEndpointUrlString);
        } catch (MalformedURLException murle) {
            logger.error("Malformed EVENTS_UPLOAD_ENDPOINT_URL: " + uploadEndpointUrlString, murle);
            return null;
        }
        return new EventLogUploader(context, uploadEndpoint, databaseHelper, sdkBuildNumber, uaReleaseID, sessionAccessToken, listener);
    }
}
