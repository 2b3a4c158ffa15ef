/*
 * Persists UA registration events as a logged_event row plus a register_ua_event row, linked by
 * event_id and written in one transaction. All columns other than event_id come from
 * BackendCommunicationEventData, which fills the ContentValues on store and reads the detail
 * cursor on load. The adapter itself handles the table name, the id link and the transaction.
 * loadEvent gets the id from the base class's cursor reading, and if no detail row exists it
 * returns an event built from the shared fields alone.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;

public class RegisterUAEventDatabaseAdapter extends LoggableEventDatabaseAdapter {
    private static final Logger logger = DiagnosticsManager.getTextLogger(RegisterUAEventDatabaseAdapter.class);

    @Override
    final String getTableCreateSql() {
        // These column names must agree with the keys BackendCommunicationEventData writes in
        // toContentValues and reads in fromCursor, since both the insert and the load depend on
        // them.
        return
                new StringBuilder("CREATE TABLE register_ua_event (")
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
        return "DROP TABLE IF EXISTS register_ua_event";
    }

    @Override
    final void storeEvent(LoggableEvent event, SQLiteDatabase database) {
        // Events of other types are logged and skipped before any transaction begins.
        if (!RegisterUAEvent.class.isAssignableFrom(event.getClass())) {
            logger.error(String.format("Cannot store %s as a RegisterUAEvent", event));
            return;
        }

        RegisterUAEvent requestEvent = (RegisterUAEvent) event;

        database.beginTransaction();
        try {
            // A result of -1 means the insert failed; returning without setTransactionSuccessful
            // makes endTransaction roll back.
            long eventId = database.insert("logged_event", null, getContentValuesForEvent(event));
            if (eventId == -1) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("event_id", eventId);

            BackendCommunicationEventData eventData = BackendCommunicationEventData.fromEvent(requestEvent);
            eventData.toContentValues(values);

            // A failed detail insert rolls back the logged_event row as well, so the two tables
            // stay paired.
            long detailRowId = database.insert("register_ua_event", null, values);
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
        RegisterUAEvent.Builder loadedEventBuilder = new RegisterUAEvent.Builder();
        long eventId = super.fillBuilderValuesFromCursor(loadedEventBuilder, reader);

        // At most one detail row is fetched for the event id returned by the base class.
        Cursor detailCursor = database.query("register_ua_event", null, "event_id=?", new String[]{String.valueOf(eventId)}, null, null, null, "1");
        if (!detailCursor.moveToFirst()) {
            detailCursor.close();
            return loadedEventBuilder.build();
        }

        // fromCursor reads the current row, so it has to run after the successful moveToFirst
        // above.
        BackendCommunicationEventData eventData = BackendCommunicationEventData.fromCursor(detailCursor);
        eventData.applyToBuilder(loadedEventBuilder);

        detailCursor.close();

        return loadedEventBuilder.build();
    }
}
