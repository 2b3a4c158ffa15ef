/*
 * Writes a TrackingRegionRegistrationEvent as two rows in one transaction and reads it back. The
 * common fields go to logged_event. The region goes to tracking_region_registration_event, keyed
 * by the new logged_event row id, and TrackingRegionEventDatabaseAdapterHelper supplies both the
 * column list and the values. loadEvent reverses this by first reading the common fields, whose id
 * then selects the detail row.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;

/**
 * Stores a TrackingRegionRegistrationEvent as a logged_event row plus a
 * tracking_region_registration_event row with the region columns of
 * TrackingRegionEventDatabaseAdapterHelper.
 */
public class TrackingRegionRegistrationEventDatabaseAdapter extends LoggableEventDatabaseAdapter {
    private static final Logger logger = DiagnosticsManager.getTextLogger(TrackingRegionRegistrationEventDatabaseAdapter.class);

    @Override
    final String getTableCreateSql() {
        // event_id holds the logged_event row id, and the helper's columns follow it. The create
        // SQL and putValues must name the same columns, or the detail insert fails.
        return "CREATE TABLE tracking_region_registration_event (event_id INTEGER, "
                + TrackingRegionEventDatabaseAdapterHelper.getColumnDefinitions() + ");";
    }

    @Override
    final String getTableDropSql() {
        return "DROP TABLE IF EXISTS tracking_region_registration_event";
    }

    @Override
    final void storeEvent(LoggableEvent event, SQLiteDatabase database) {
        // isAssignableFrom also accepts subclasses. Any other event type is logged and skipped,
        // and no row is written.
        if (!TrackingRegionRegistrationEvent.class.isAssignableFrom(event.getClass())) {
            logger.error(String.format("Cannot store %s as a TrackingRegionRegistrationEvent", event));
            return;
        }

        // One transaction, so either both rows are written or neither.
        database.beginTransaction();
        try {
            // insert returns -1 on failure. Returning before setTransactionSuccessful makes
            // endTransaction roll everything back.
            long eventId = database.insert("logged_event", null, getContentValuesForEvent(event));
            if (eventId == -1) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            // The cast is safe here because of the type check at the top.
            TrackingRegionEventDatabaseAdapterHelper.fromTrackingRegion(((TrackingRegionRegistrationEvent) event).getTrackingRegion()).putValues(values);

            if (database.insert("tracking_region_registration_event", null, values) == -1) {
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
        TrackingRegionRegistrationEvent.Builder loadedEventBuilder = new TrackingRegionRegistrationEvent.Builder();
        // Fills the common fields and returns the logged_event id, which is the event_id of the
        // detail row.
        long eventId = super.fillBuilderValuesFromCursor(loadedEventBuilder, reader);

        // The limit "1" reads at most one detail row even if several share this event_id.
        Cursor detailCursor = database.query("tracking_region_registration_event", null, "event_id=?", new String[]{String.valueOf(eventId)}, null, null, null, "1");
        try {
            // With no detail row, the event has no region.
            if (detailCursor.moveToFirst()) {
                loadedEventBuilder.setTrackingRegion(TrackingRegionEventDatabaseAdapterHelper.fromCursor(detailCursor).getTrackingRegion());
            }
        }
        finally {
            // Closed in finally, so the cursor is released even when the region cannot be read.
            detailCursor.close();
        }
        return loadedEventBuilder.build();
    }
}
