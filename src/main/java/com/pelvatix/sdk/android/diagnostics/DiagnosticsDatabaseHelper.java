/*
 * Owns the diagnostics SQLite database and routes each event to the LoggableEventDatabaseAdapter
 * registered for its type. The static adapter map is used by schema creation, storing and reading
 * alike. onCreate and onUpgrade ask every adapter for its table SQL, and storeEvent and readEvent
 * look up the adapter by the event's type string. Reading takes two steps: queryEventsSince
 * returns a cursor over logged_event, and readEvent turns the cursor's current row into a whole
 * event.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * SQLite database of the event log: one logged_event row per event, plus the detail tables of the
 * event database adapters, which are keyed by event type name. Set the adapters before the first
 * getInstance call.
 */
public class DiagnosticsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pelvatix_diagnostics.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Static and shared by every caller; each type that is stored or read needs an entry here,
     * because get returns null for a missing type.
     */
    private static Map<String, LoggableEventDatabaseAdapter> eventDatabaseAdapters;
    private static DiagnosticsDatabaseHelper instance;

    static void setEventDatabaseAdapters(Map<String, LoggableEventDatabaseAdapter> adapters) {
        eventDatabaseAdapters = adapters;
    }

    /**
     * synchronized so that concurrent first calls create only one helper; the helper keeps the
     * application context, not the one passed in.
     */
    static synchronized DiagnosticsDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DiagnosticsDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DiagnosticsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file is first created. Each adapter with a detail table adds its
     * CREATE statement; adapters that return null are skipped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE logged_event (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type TEXT, " +
                "name TEXT, " +
                "timestamp INTEGER, " +
                "description TEXT, " +
                "location_provider TEXT, " +
                "location_time INTEGER, " +
                "location_latitude REAL, " +
                "location_longitude REAL, " +
                "location_accuracy REAL, " +
                "location_altitude REAL, " +
                "location_bearing REAL, " +
                "location_speed REAL" +
                ");");
        for (LoggableEventDatabaseAdapter adapter : eventDatabaseAdapters.values()) {
            if (adapter.getTableCreateSql() != null) {
                db.execSQL(adapter.getTableCreateSql());
            }
        }
    }

    /**
     * Drops every table and recreates the schema, so stored events are lost on any version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS logged_event");
        for (LoggableEventDatabaseAdapter adapter : eventDatabaseAdapters.values()) {
            if (adapter.getTableDropSql() != null) {
                db.execSQL(adapter.getTableDropSql());
            }
        }
        onCreate(db);
    }

    /**
     * The adapter of the event's type writes its rows, each in its own transaction.
     */
    void storeEvent(LoggableEvent event) {
        eventDatabaseAdapters.get(event.getType()).storeEvent(event, getWritableDatabase());
    }

    /**
     * All logged_event rows newer than the timestamp (ms), oldest first. The caller closes it.
     */
    Cursor queryEventsSince(long timestamp) {
        // The comparison timestamp>? is strict, so since 1000 skips an event stamped exactly 1000.
        // Ordering by _id after timestamp keeps events with equal timestamps in insertion order.
        return getReadableDatabase().query("logged_event", null, "timestamp>?", new String[]{String.valueOf(timestamp)}, null, null, "timestamp, _id");
    }

    /**
     * The whole event at the cursor's current logged_event row, loaded by the adapter of its type.
     */
    LoggableEvent readEvent(Cursor cursor) {
        // The type column chooses the adapter, which may read its own detail rows through the
        // readable database.
        String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        return eventDatabaseAdapters.get(type).loadEvent(cursor, getReadableDatabase());
    }
}
