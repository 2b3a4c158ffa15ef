/*
 * Writes a TrackingRegion into the shared region columns of a detail row and rebuilds it from one.
 * Adapters put getColumnDefinitions into their CREATE statement. When storing they call
 * fromTrackingRegion and then putValues; when loading they call fromCursor and then
 * getTrackingRegion. The geo and beacon bitplace lists are converted by
 * TrackingRegionEventJSONSerializerHelper, with false passed to fromJSONArray for the geo list and
 * true for the beacon list.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvatix.sdk.android.datatypes.TrackingRegion;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The region columns shared by the detail tables of tracking region events: centre, radius and
 * the two bitplace lists as JSON text.
 */
final class TrackingRegionEventDatabaseAdapterHelper {

    private final TrackingRegion trackingRegion;

    private TrackingRegionEventDatabaseAdapterHelper(TrackingRegion trackingRegion) {
        this.trackingRegion = trackingRegion;
    }

    /**
     * Returns only the five column definitions, with no key and no separator at either end, so a
     * caller splices them into its own CREATE TABLE text.
     */
    static String getColumnDefinitions() {
        return "latitude REAL, longitude REAL, radius REAL, geo_pelvatix TEXT, beacon_pelvatix TEXT";
    }

    static TrackingRegionEventDatabaseAdapterHelper fromTrackingRegion(TrackingRegion region) {
        return new TrackingRegionEventDatabaseAdapterHelper(region);
    }

    /**
     * Both list columns hold the JSON text that putValues wrote; text that does not parse is
     * raised as IllegalStateException instead of the checked JSONException.
     */
    static TrackingRegionEventDatabaseAdapterHelper fromCursor(Cursor cursor) {
        try {
            return new TrackingRegionEventDatabaseAdapterHelper(new TrackingRegion(
                    TrackingRegionEventJSONSerializerHelper.fromJSONArray(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("geo_pelvatix"))), false),
                    TrackingRegionEventJSONSerializerHelper.fromJSONArray(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("beacon_pelvatix"))), true),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("radius"))));
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable stored tracking region", e);
        }
    }

    /**
     * Adds to the caller's values, so the region columns share one ContentValues with the
     * adapter's other detail columns.
     */
    void putValues(ContentValues values) {
        values.put("latitude", trackingRegion.getLatitude());
        values.put("longitude", trackingRegion.getLongitude());
        values.put("radius", trackingRegion.getRadius());
        try {
            values.put("geo_pelvatix", TrackingRegionEventJSONSerializerHelper.toJSONArray(trackingRegion.getGeoPelvatix()).toString());
            values.put("beacon_pelvatix", TrackingRegionEventJSONSerializerHelper.toJSONArray(trackingRegion.getBeaconPelvatix()).toString());
        } catch (JSONException e) {
            throw new IllegalStateException("Tracking region cannot be written as JSON", e);
        }
    }

    TrackingRegion getTrackingRegion() {
        return trackingRegion;
    }
}
