/*
 * Stores tracking events as a logged_event row plus a tracking_event row holding the bitplace id
 * and the event type as text. storeEvent writes both rows in one transaction, so either both exist
 * or neither does. loadEvent delegates to readTrackingEvent, which gets the event id from the base
 * class's cursor reading and queries the detail row for it. It then parses the stored type text
 * back into the enum.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvatix.sdk.android.datatypes.BitplaceEvent;

import org.slf4j.Logger;

public class TrackingEventDatabaseAdapter extends LoggableEventDatabaseAdapter {
    private static final Logger logger = DiagnosticsManager.getTextLogger(TrackingEventDatabaseAdapter.class);

    @Override
    final String getTableCreateSql() {
        // tracking_event_type holds the enum's toString text, and loading parses it with
        // Enum.valueOf, which matches constant names; the type therefore round-trips only while
        // toString returns the constant name, and otherwise it loads as null.
        return
                "CREATE TABLE tracking_event (" +
                        "event_id INTEGER, " +
                        "bitplace_id INTEGER, " +
                        "tracking_event_type TEXT" +
                        ");";
    }

    @Override
    final String getTableDropSql() {
        return "DROP TABLE IF EXISTS tracking_event";
    }

    @Override
    final void storeEvent(final LoggableEvent event, final SQLiteDatabase database) {
        if (!TrackingEvent.class.isAssignableFrom(event.getClass())) {
            logger.error(String.format("Cannot store %s as a TrackingEvent", event));
            return;
        }

        database.beginTransaction();

        try {
            long eventId = database.insert("logged_event", null, getContentValuesForEvent(event));
            if (eventId == -1) {
                return;
            }

            // The capacity of 3 covers the most columns this map can receive.
            ContentValues trackEventValues = new ContentValues(3);
            trackEventValues.put("event_id", eventId);
            trackEventValues.put("bitplace_id", ((TrackingEvent) event).getBitplaceId());
            BitplaceEvent.EventType eventType = ((TrackingEvent) event).getTrackingEventType();
            // A null type leaves the column out of the insert, so the stored value is SQL NULL.
            if (eventType != null) {
                trackEventValues.put("tracking_event_type", eventType.toString());
            }

            // If the detail insert fails, returning before setTransactionSuccessful also rolls
            // back the logged_event row.
            long trackEventId = database.insert("tracking_event", null, trackEventValues);
            if (trackEventId == -1) {
                return;
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    private TrackingEvent readTrackingEvent(Cursor reader, SQLiteDatabase database) {
        TrackingEvent.Builder trackingEventBuilder = new TrackingEvent.Builder();
        long eventId = super.fillBuilderValuesFromCursor(trackingEventBuilder, reader);

        // At most one detail row is read; without one, the event keeps only the shared fields.
        Cursor trackingEventReader = database.query("tracking_event", null, "event_id=?", new String[]{String.valueOf(eventId)}, null, null, null, "1");
        if (!trackingEventReader.moveToFirst()) {
            trackingEventReader.close();
            return trackingEventBuilder.build();
        }

        int bitplaceIdCol = trackingEventReader.getColumnIndex("bitplace_id");
        int eventTypeCol = trackingEventReader.getColumnIndex("tracking_event_type");

        trackingEventBuilder.setBitplaceId(trackingEventReader.getLong(bitplaceIdCol));

        BitplaceEvent.EventType eventType;
        // Whether the column is NULL or holds a name EventType lacks, any exception is caught and
        // the type is set to null, so one bad row does not stop loading.
        try {
            String eventTypeStr = trackingEventReader.getString(eventTypeCol);
            eventType = Enum.valueOf(BitplaceEvent.EventType.class, eventTypeStr);
        }
        catch (Exception ignored) {
            eventType = null;
        }
        trackingEventBuilder.setTrackingEventType(eventType);

        trackingEventReader.close();

        return trackingEventBuilder.build();
    }

    /**
     * Only delegates, so the actual reading logic sits in readTrackingEvent.
     */
    @Override
    final LoggableEvent loadEvent(final Cursor reader, final SQLiteDatabase database) {
        return readTrackingEvent(reader, database);
    }
}
