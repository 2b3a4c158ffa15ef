/*
 * Persists tracking-region update events as a logged_event row plus a tracking_region_update_event
 * row, written in one transaction and linked by event_id. The request and response columns are
 * moved between event, ContentValues and cursor by BackendCommunicationEventData. The adapter
 * itself supplies the table name, the id link and the rollback behaviour. On load, the base class
 * reads the shared fields and returns the id; the detail row is then queried by it and applied to
 * the builder.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;

public class TrackingRegionBackendRetrievalEventDatabaseAdapter extends LoggableEventDatabaseAdapter {
    private static final Logger logger = DiagnosticsManager.getTextLogger(TrackingRegionBackendRetrievalEventDatabaseAdapter.class);

    @Override
    final String getTableCreateSql() {
        // These columns must match the keys BackendCommunicationEventData uses in toContentValues
        // and fromCursor, because both store and load depend on them.
        return
                new StringBuilder("CREATE TABLE tracking_region_update_event (")
                        .append("event_id INTEGER, ")
                        .append("request_url TEXT, ")
                        .append("request_text TEXT, ")
                        .append("response_text TEXT, ")
                        .append("response_status_code INTEGER")
                        .append(");")
                        .toString();
    }

    @Override
    final String getTableDropSql() {
        return "DROP TABLE IF EXISTS tracking_region_update_event";
    }

    @Override
    final void storeEvent(LoggableEvent event, SQLiteDatabase database) {
        // Other event types are logged and dropped without opening a transaction.
        if (!TrackingRegionBackendRetrievalEvent.class.isAssignableFrom(event.getClass())) {
            logger.error(String.format("Cannot store %s as a TrackingRegionBackendRetrievalEvent", event));
            return;
        }

        TrackingRegionBackendRetrievalEvent requestEvent = (TrackingRegionBackendRetrievalEvent) event;

        database.beginTransaction();
        try {
            // A result of -1 signals a failed insert; the return skips setTransactionSuccessful,
            // so endTransaction rolls back.
            long eventId = database.insert("logged_event", null, getContentValuesForEvent(event));
            if (eventId == -1) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("event_id", eventId);

            BackendCommunicationEventData eventData = BackendCommunicationEventData.fromEvent(requestEvent);
            eventData.toContentValues(values);

            // A failed detail insert rolls back the shared row too, so neither table keeps a
            // half-stored event.
            long detailRowId = database.insert("tracking_region_update_event", null, values);
            if (detailRowId == -1) {
                return;
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    @Override
    final LoggableEvent loadEvent(Cursor reader, SQLiteDatabase database) {
        TrackingRegionBackendRetrievalEvent.Builder loadedEventBuilder = new TrackingRegionBackendRetrievalEvent.Builder();
        long eventId = super.fillBuilderValuesFromCursor(loadedEventBuilder, reader);

        // Only the first matching detail row is fetched, because of the limit "1".
        Cursor detailCursor = database.query("tracking_region_update_event", null, "event_id=?", new String[]{String.valueOf(eventId)}, null, null, null, "1");
        // With no detail row, the returned event carries just the fields the base class read.
        if (!detailCursor.moveToFirst()) {
            detailCursor.close();
            return loadedEventBuilder.build();
        }

        // fromCursor reads from the current row, which moveToFirst has just positioned.
        BackendCommunicationEventData eventData = BackendCommunicationEventData.fromCursor(detailCursor);
        eventData.applyToBuilder(loadedEventBuilder);

        detailCursor.close();

        return loadedEventBuilder.build();
    }
}
