/*
 * Stores cache-retrieval events as a logged_event row plus a tracking_region_cache_retrieval_event
 * row, written in one transaction. The detail row holds the region columns produced by
 * TrackingRegionEventDatabaseAdapterHelper and the cache retrieval time in whole seconds.
 * loadEvent lets the base class read the shared fields and return the event id, then queries the
 * detail row by that id. From it, the helper's TrackingRegion and the stored timestamp rebuild a
 * CacheTrackingRegion.
 */
package com.pelvatix.sdk.android.diagnostics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvatix.sdk.android.datatypes.CacheTrackingRegion;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class TrackingRegionCacheRetrievalEventDatabaseAdapter extends LoggableEventDatabaseAdapter {
    private static final Logger logger = DiagnosticsManager.getTextLogger(TrackingRegionCacheRetrievalEventDatabaseAdapter.class);

    @Override
    final String getTableCreateSql() {
        // The region columns are whatever the helper's getColumnDefinitions returns, and the same
        // helper's putValues and fromCursor map the rows, so schema and mapping change together.
        return
                new StringBuilder("CREATE TABLE tracking_region_cache_retrieval_event (")
                        .append("event_id INTEGER, ")
                        .append("cache_update_timestamp TIMESTAMP, ")
                        .append(TrackingRegionEventDatabaseAdapterHelper.getColumnDefinitions())
                        .append(");")
                        .toString();
    }

    @Override
    final String getTableDropSql() {
        return "DROP TABLE IF EXISTS tracking_region_cache_retrieval_event";
    }

    @Override
    final void storeEvent(LoggableEvent event, SQLiteDatabase database) {
        if (!TrackingRegionCacheRetrievalEvent.class.isAssignableFrom(event.getClass())) {
            logger.error(String.format("Cannot store %s as a TrackingRegionCacheRetrievalEvent", event));
            return;
        }

        TrackingRegionCacheRetrievalEvent cacheEvent = (TrackingRegionCacheRetrievalEvent) event;

        database.beginTransaction();
        try {
            long eventId = database.insert("logged_event", null, getContentValuesForEvent(cacheEvent));
            if (eventId == -1) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            // Dividing down to seconds drops the milliseconds, so 1234567 ms is stored as 1234. A
            // null region or null retrieval date throws here, inside the try, and the finally
            // block then rolls back the logged_event insert.
            long cacheTimestampInSeconds = TimeUnit.MILLISECONDS.toSeconds(cacheEvent.getRetrievedTrackingRegion().getDateRetrieved().getTime());
            values.put("cache_update_timestamp", cacheTimestampInSeconds);

            TrackingRegionEventDatabaseAdapterHelper regionHelper = TrackingRegionEventDatabaseAdapterHelper.fromTrackingRegion(cacheEvent.getRetrievedTrackingRegion());
            // The helper adds the region's own column values to the same ContentValues that
            // already carry event_id and the timestamp.
            regionHelper.putValues(values);

            // A failed detail insert returns before setTransactionSuccessful, so the shared row is
            // rolled back as well.
            long detailRowId = database.insert("tracking_region_cache_retrieval_event", null, values);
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
        TrackingRegionCacheRetrievalEvent.Builder loadedEventBuilder = new TrackingRegionCacheRetrievalEvent.Builder();
        long eventId = super.fillBuilderValuesFromCursor(loadedEventBuilder, reader);

        // The limit "1" fetches at most one detail row for the id.
        Cursor detailCursor = database.query("tracking_region_cache_retrieval_event", null, "event_id=?", new String[]{String.valueOf(eventId)}, null, null, null, "1");
        // Without a detail row, the event is built with no cache region set.
        if (!detailCursor.moveToFirst()) {
            detailCursor.close();
            return loadedEventBuilder.build();
        }

        // The helper reads the current row, so it relies on the successful moveToFirst above.
        TrackingRegionEventDatabaseAdapterHelper regionHelper = TrackingRegionEventDatabaseAdapterHelper.fromCursor(detailCursor);
        TrackingRegion region = regionHelper.getTrackingRegion();

        //the cache timestamp
        long cacheUpdateTimestampInSeconds = detailCursor.getLong(detailCursor.getColumnIndex("cache_update_timestamp"));
        // The TIMESTAMP column holds plain integer seconds, so 1234 comes back as 1234000 ms; any
        // sub-second part lost on store stays lost.
        long cacheUpdateTimestampInMilliseconds = TimeUnit.SECONDS.toMillis(cacheUpdateTimestampInSeconds);
        Date cacheUpdateDate = new Date(cacheUpdateTimestampInMilliseconds);
        // The region fields are copied from the helper's TrackingRegion into a new
        // CacheTrackingRegion, and the retrieval date is applied afterward through
        // setDateRetrieved.
        CacheTrackingRegion cache = new CacheTrackingRegion(
                region.getGeoPelvatix(),
                region.getBeaconPelvatix(),
                region.getLatitude(),
                region.getLongitude(),
                region.getRadius(),
                0L);
        cache.setDateRetrieved(cacheUpdateDate);

        loadedEventBuilder.setCacheTrackingRegion(cache);

        // The cursor is closed only after the timestamp and region columns have all been read.
        detailCursor.close();

        return loadedEventBuilder.build();
    }
}
