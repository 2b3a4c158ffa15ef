/*
 * Saves push-message reception events to SQLite as two linked rows and reads them back. One row
 * goes into logged_event, filled by the base adapter's getContentValuesForEvent. The other goes
 * into push_message_reception_event, tied to it through event_id. storeEvent writes both rows
 * inside one transaction, so a failure on either insert leaves no row behind. loadEvent lets the
 * base class read the shared fields from the given cursor and return the event id, then looks up
 * the detail row for that id.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;

import org.slf4j.Logger;

public class PushMessageReceptionEventDatabaseAdapter extends LoggableEventDatabaseAdapter {
    private static final Logger logger = DiagnosticsManager.getTextLogger(PushMessageReceptionEventDatabaseAdapter.class);

    @Override
    final String getTableCreateSql() {
        // The table has no key or constraint; event_id is the only link to logged_event, and
        // loadEvent matches it by value.
        return
                "CREATE TABLE push_message_reception_event (" +
                        "event_id INTEGER, " +
                        "message_id INTEGER, " +
                        "message_foreign_id TEXT, " +
                        "bitplace_id INTEGER, " +
                        "bitplace_foreign_id TEXT, " +
                        "content TEXT" +
                        ");";
    }

    @Override
    final String getTableDropSql() {
        return "DROP TABLE IF EXISTS push_message_reception_event";
    }

    @Override
    final void storeEvent(final LoggableEvent event, final SQLiteDatabase database) {
        // isAssignableFrom also accepts subclasses; any other event type is only logged, and no
        // transaction is opened for it.
        if (!PushMessageReceptionEvent.class.isAssignableFrom(event.getClass())) {
            logger.error(String.format("Cannot store %s as a PushMessageReceptionEvent", event));
            return;
        }

        database.beginTransaction();

        try {
            // SQLiteDatabase.insert returns the new row id, or -1 on error; returning skips
            // setTransactionSuccessful, so the endTransaction call in finally rolls back.
            long eventId = database.insert("logged_event", null, getContentValuesForEvent(event));
            if (eventId == -1) {
                return;
            }
            // The initial capacity of 6 matches the six columns put below.
            ContentValues pushValues = new ContentValues(6);
            pushValues.put("event_id", eventId);

            PelvatixPushMessage pushMessage = ((PushMessageReceptionEvent) event).getPushMessage();
            pushValues.put("message_id", pushMessage.getMessageId());
            pushValues.put("message_foreign_id", pushMessage.getMessageForeignId());
            pushValues.put("bitplace_id", pushMessage.getBitplaceId());
            pushValues.put("bitplace_foreign_id", pushMessage.getBitplaceForeignId());
            pushValues.put("content", pushMessage.getContent());

            // If this insert fails, the early return also rolls back the logged_event row inserted
            // above, so this method never leaves a shared row without its detail row.
            long pushEventId = database.insert("push_message_reception_event", null, pushValues);
            if (pushEventId == -1) {
                return;
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    @Override
    final LoggableEvent loadEvent(final Cursor reader, final SQLiteDatabase database) {
        PushMessageReceptionEvent.Builder pushEventBuilder = new PushMessageReceptionEvent.Builder();
        long eventId = super.fillBuilderValuesFromCursor(pushEventBuilder, reader);

        // The limit "1" returns at most one detail row for the id taken from the base cursor.
        Cursor pushEventReader = database.query("push_message_reception_event", null, "event_id=?", new String[]{String.valueOf(eventId)}, null, null, null, "1");
        // With no detail row, the event is still built from the shared fields, and its push
        // message is left unset.
        if (!pushEventReader.moveToFirst()) {
            pushEventReader.close();
            return pushEventBuilder.build();
        }

        int colId = pushEventReader.getColumnIndex("message_id");
        int colForeignId = pushEventReader.getColumnIndex("message_foreign_id");
        int colBitplaceId = pushEventReader.getColumnIndex("bitplace_id");
        int colBitplaceForeignId = pushEventReader.getColumnIndex("bitplace_foreign_id");
        int colContent = pushEventReader.getColumnIndex("content");

        PelvatixPushMessage pushMessage = new PelvatixPushMessage(
                pushEventReader.getLong(colId),
                pushEventReader.getString(colForeignId),
                pushEventReader.getLong(colBitplaceId),
                pushEventReader.getString(colBitplaceForeignId),
                pushEventReader.getString(colContent));

        pushEventBuilder.setPushMessage(pushMessage);

        // The detail cursor is closed only after every column has been read into the message.
        pushEventReader.close();

        return pushEventBuilder.build();
    }
}
