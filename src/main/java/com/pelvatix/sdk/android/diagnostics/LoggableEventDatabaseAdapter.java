/*
 * Maps a LoggableEvent to and from its logged_event row. DiagnosticsDatabaseHelper calls
 * storeEvent and loadEvent with its databases and reads the create and drop SQL when it builds the
 * schema. Subclasses reuse getContentValuesForEvent and fillBuilderValuesFromCursor for the base
 * columns, and the _id that the fill method returns is the key for their detail rows. Location
 * data makes the round trip field by field, and optional fields the location lacks are stored as
 * NULL.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.Date;

/**
 * Stores and loads plain LoggableEvents as one logged_event row. Subclasses add a detail table
 * whose event_id refers to the row's _id. DiagnosticsDatabaseHelper creates logged_event itself,
 * so this base adapter has no table of its own (null create and drop SQL).
 */
public class LoggableEventDatabaseAdapter {

    String getTableCreateSql() {
        return null;
    }

    String getTableDropSql() {
        return null;
    }

    void storeEvent(LoggableEvent event, SQLiteDatabase database) {
        // The row id that insert returns is not kept, so the base adapter writes only the
        // logged_event row.
        database.insert("logged_event", null, getContentValuesForEvent(event));
    }

    LoggableEvent loadEvent(Cursor reader, SQLiteDatabase database) {
        // Only the base columns are read; this version does not use the database argument.
        LoggableEvent.Builder builder = new LoggableEvent.Builder();
        fillBuilderValuesFromCursor(builder, reader);
        return builder.build();
    }

    /**
     * The logged_event row of the event. Location values the location does not have stay NULL.
     */
    ContentValues getContentValuesForEvent(LoggableEvent event) {
        ContentValues values = new ContentValues();
        values.put("type", event.getType());
        values.put("name", event.getName());
        // Stored as milliseconds since the epoch through Date.getTime, and read back with new
        // Date(long).
        values.put("timestamp", event.getTimestamp().getTime());
        values.put("description", event.getDescription());
        Location location = event.getLocation();
        // Without a location, all eight location columns stay NULL, which
        // fillBuilderValuesFromCursor reads back as no location.
        if (location != null) {
            values.put("location_provider", location.getProvider());
            values.put("location_time", location.getTime());
            values.put("location_latitude", location.getLatitude());
            values.put("location_longitude", location.getLongitude());
            // The has flags decide what is stored, so an accuracy that was set to 0 is stored as 0
            // while an unset one stays NULL, and the round trip keeps the difference.
            if (location.hasAccuracy()) values.put("location_accuracy", location.getAccuracy());
            if (location.hasAltitude()) values.put("location_altitude", location.getAltitude());
            if (location.hasBearing()) values.put("location_bearing", location.getBearing());
            if (location.hasSpeed()) values.put("location_speed", location.getSpeed());
        }
        return values;
    }

    /**
     * Sets the base fields from the current logged_event row and returns its _id.
     */
    long fillBuilderValuesFromCursor(LoggableEvent.Builder builder, Cursor cursor) {
        builder.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        builder.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))));
        builder.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        int latitudeCol = cursor.getColumnIndexOrThrow("location_latitude");
        // Whether a location exists is decided by latitude alone, because the store writes
        // latitude whenever it writes a location.
        if (!cursor.isNull(latitudeCol)) {
            // Provider, time and longitude are read without NULL checks because they are always
            // written together with latitude.
            Location location = new Location(cursor.getString(cursor.getColumnIndexOrThrow("location_provider")));
            location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("location_time")));
            location.setLatitude(cursor.getDouble(latitudeCol));
            location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("location_longitude")));
            // Each optional field is set only when its column is not NULL, so the rebuilt
            // location's has flags match the stored ones.
            int col = cursor.getColumnIndexOrThrow("location_accuracy");
            if (!cursor.isNull(col)) location.setAccuracy(cursor.getFloat(col));
            col = cursor.getColumnIndexOrThrow("location_altitude");
            if (!cursor.isNull(col)) location.setAltitude(cursor.getDouble(col));
            col = cursor.getColumnIndexOrThrow("location_bearing");
            if (!cursor.isNull(col)) location.setBearing(cursor.getFloat(col));
            col = cursor.getColumnIndexOrThrow("location_speed");
            if (!cursor.isNull(col)) location.setSpeed(cursor.getFloat(col));
            builder.setLocation(location);
        }
        // Returned so a subclass can find its detail row by event_id.
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }
}
