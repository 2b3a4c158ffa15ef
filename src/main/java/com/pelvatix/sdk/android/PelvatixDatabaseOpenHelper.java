/*
 * Keeps a local SQLite cache of bitplaces, their tags, tracking regions and the links between
 * them, plus queued events and sender IDs, and runs every read and write as a task on one
 * background thread. Write methods post a task and return at once. Read methods post a task, then
 * block the caller on a CountDownLatch until that task has filled a result collection. The queue
 * thread runs tasks one at a time in post order, so a read sees every write posted before it. When
 * the queue drains, registered Disposable listeners are disposed on the main thread, and
 * purgeDatabase removes rows past the same cutoffs the reads apply.
 */
package com.pelvatix.sdk.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.CacheTrackingRegion;
import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class PelvatixDatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Pairs an event rebuilt from a row with that row's _id, which is the key deleteEvent deletes
     * by.
     */
    final static class PendingEvent { BitplaceEvent event; long id; }

    /**
     * Runs database operations on a background thread and notifies the listeners
     * on the main thread once no operations are pending.
     */
    static final class OperationQueue {

        /**
         * Guards pendingCount. post holds it while enqueuing, and the trailing decrement task
         * holds it while it decrements.
         */
        private final Object lock = new Object();
        /**
         * Number of posted operations whose trailing decrement task has not yet run; zero means
         * the queue has drained.
         */
        private int pendingCount = 0;
        /**
         * Bound to a single HandlerThread's looper, so tasks run one at a time in the order they
         * were posted.
         */
        private final Handler handler;
        /**
         * Held through weak references so registering does not keep a listener alive. Cleared
         * references are pruned when the queue drains or in removeListener. Every access
         * synchronizes on the collection itself.
         */
        final Collection<WeakReference<Disposable>> listeners = new ArrayList<WeakReference<Disposable>>(1);
        private OperationQueue() {
            // Started before the Handler is built; HandlerThread.getLooper waits until the
            // thread's looper is ready.
            HandlerThread thread = new HandlerThread("DatabaseOperationsHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        /**
         * Each operation is enqueued together with a decrement task while the lock is held, so no
         * other post can slip between the pair. Example: two posts raise the count to 2; it falls
         * to 1 after the first operation and to 0 after the second, and only then are listeners
         * notified.
         */
        final void post(final Runnable operation) {
            synchronized (lock) {
                // Incremented before enqueuing, so isIdle turns false as soon as post is called,
                // not when the task starts.
                pendingCount++;
                handler.post(operation);
                // Runs right after the operation on the same thread, so the count drops only once
                // the operation has finished.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        synchronized (lock) {
                            pendingCount--;

                            // Notifies only when the count reaches zero. While operations keep
                            // arriving the count stays above zero and no notification is sent.
                            if (pendingCount == 0 && !listeners.isEmpty()) {
                                // Cleared references are collected here and removed after the
                                // loop, because removing from a collection during a for-each over
                                // it throws ConcurrentModificationException.
                                final Collection<WeakReference<Disposable>> staleRefs = new ArrayList<WeakReference<Disposable>>(listeners.size());

                                synchronized (listeners) {
                                    // Listeners are disposed on the main looper, not on the queue
                                    // thread. By the time this runs, new operations may already be
                                    // pending, so isIdle can be false again when dispose is
                                    // called.
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (listeners) {
                                                for (WeakReference<Disposable> ref : listeners) {
                                                    // A null referent means the listener was garbage
                                                    // collected, so its reference is dropped rather than
                                                    // called.
                                                    Disposable listener = ref.get();
                                                    if (listener == null) {
                                                        staleRefs.add(ref);
                                                    } else {
                                                        listener.dispose();
                                                    }
                                                }

                                                for (WeakReference<Disposable> ref : staleRefs) {
                                                    listeners.remove(ref);
                                                }
                                            }
                                        }

                                    });
                                }
                            }

                        }
                    }
                });
            }
        }

        /**
         * Read under the same lock as the increments and decrements, so it sees a consistent
         * count.
         */
        final boolean isIdle() {
            synchronized (lock) {
                return pendingCount == 0;
            }
        }

        /**
         * Adding the same listener twice stores two references, and dispose is then called twice
         * per drain.
         */
        final void addListener(Disposable listener) {
            synchronized (listeners) {
                listeners.add(new WeakReference<Disposable>(listener));
            }
        }

        /**
         * Removes every reference whose referent equals the given listener, along with any already
         * cleared, in two passes to avoid modifying the collection while iterating it.
         */
        final void removeListener(Disposable listener) {
            synchronized (listeners) {
                final Collection<WeakReference<Disposable>> listenersToRemove = new ArrayList<WeakReference<Disposable>>(listeners.size());
                for (WeakReference<Disposable> ref : listeners) {
                    Disposable databaseListener = ref.get();
                    if (databaseListener == null || databaseListener.equals(listener)) {
                        listenersToRemove.add(ref);
                    }
                }

                for (WeakReference<Disposable> ref : listenersToRemove) {
                    listeners.remove(ref);
                }
            }
        }
    }

    /**
     * File name passed to SQLiteOpenHelper; the database is opened lazily, on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    protected static final String DATABASE_NAME = "Pelvatix";

    /**
     * When the stored version differs, SQLiteOpenHelper calls onUpgrade, which here drops and
     * recreates every table. Raising this value therefore discards all cached bitplaces, regions,
     * queued events and sender IDs.
     */
    protected static final int DATABASE_VERSION = 11;

    /**
     * Table names. pelvatixInRegion spells two of them in lower case, which works because SQLite
     * matches table names case-insensitively.
     */
    protected static final String BITPLACE_TABLE = "Bitplace";
    protected static final String CURRENTLY_IN_BITPLACE_TABLE = "CurrentlyInBitplace";
    protected static final String PENDING_EVENT_TABLE = "PendingBitplaceEvent";
    protected static final String TRACKING_REGION_TABLE = "tracking_region";
    protected static final String BITPLACE_TRACKING_REGION_TABLE = "bitplace_tracking_region";
    protected static final String TAG_BITPLACE_TABLE = "tag_bitplace";
    protected static final String USER_GCM_SENDER_ID_TABLE = "user_gcm_sender_id";

    /**
     * BITPLACE TABLE
     */
    public static final String _ID = "_id";
    /**
     * Shared by the bitplace, currently-in and pending event tables, and by name with the link
     * table, which the joins depend on.
     */
    public static final String BITPLACE_ID = "bitplace_id";
    public static final String EVENT_TYPE = "event_type";
    public static final String BITPLACE_NAME = "name";
    public static final String BITPLACE_DESCRIPTION = "description";
    public static final String BITPLACE_ADDRESS = "address";
    public static final String BITPLACE_FOREIGN_ID = "foreign_id";
    public static final String BITPLACE_LATITUDE = "latitude";
    public static final String BITPLACE_LONGITUDE = "longitude";
    public static final String BITPLACE_RADIUS = "radius";
    public static final String USER_AGENT_CONTEXT = "user_agent_context";
    public static final String BITPLACE_STATUS = "status";
    public static final String BITPLACE_URL = "url";
    public static final String BITPLACE_MODIFIED_TIMESTAMP = "modified";
    public static final String BITPLACE_IMAGE_ID = "image_id";
    /**
     * getBitplace returns a row only when this column equals FULL. Rows written with any other
     * level are still cached, but that lookup skips them.
     */
    public static final String BITPLACE_RETRIEVED_DETAIL_LEVEL = "retrieved_detail_level";
    /**
     * Stored as 1 for beacon bitplaces. bitplaceFromCursor builds a BeaconBitplace only when it
     * reads exactly 1.
     */
    public static final String BITPLACE_IS_BEACON = "is_beacon";
    public static final String BEACON_UUID = "beacon_uuid";
    public static final String BEACON_MAJOR = "beacon_major";
    public static final String BEACON_MINOR = "beacon_minor";

    /**
     * EVENT TABLE
     */
    public static final String DISTANCE = "distance";
    public static final String EVENT_TRACKING_MODE = "tracking_mode";
    public static final String EVENT_LATITUDE = "event_latitude";
    public static final String EVENT_LONGITUDE = "event_longitude";
    /**
     * Epoch seconds. Both getPendingEvents and the purge compare it against eventCutoffSeconds.
     */
    public static final String EVENT_TIMESTAMP = "event_timestamp";

    /**
     * TRACKING REGION TABLE
     */
    public static final String TRACKING_REGION_ID = "tracking_region_id";
    public static final String TR_CENTER_LATITUDE = "center_latitude";
    public static final String TR_CENTER_LONGITUDE = "center_longitude";
    /**
     * Same column name as BITPLACE_RADIUS, but in the tracking region table. findTrackingRegion
     * compares it with distances in meters.
     */
    public static final String TR_RADIUS = "radius";
    /**
     * A cached region is reused only for a request whose types value is exactly equal to this one.
     */
    public static final String TR_BITPLACE_TYPES = "bitplace_types";
    /**
     * Epoch seconds written by saveTrackingRegion, and compared against regionCutoffSeconds both
     * in lookups and in purging.
     */
    public static final String TR_RETRIEVED_TIMESTAMP = "retrieved";

    /**
     * BITPLACE TRACKING REGION
     */
    public static final String BP_TR_ID = "id";
    /**
     * Must stay equal to BITPLACE_ID. pelvatixInRegion joins with USING (bitplace_id), and
     * purgeDatabase uses a NATURAL join; both match on this shared name.
     */
    public static final String BP_TR_BITPLACE_ID = "bitplace_id";
    public static final String BP_TR_TRACKING_REGION_ID = "tracking_region_id";

    /**
     * TAGS BITPLACE TABLE
     */
    public static final String TAG_BP_ID = "id";
    public static final String TAG_BP_TAG_ID = "tag_id";
    public static final String TAG_BP_BITPLACE_ID = "bitplace_id";

    /**
     * USER GCM SENDER ID TABLE
     */
    public static final String GCM_SENDER_ID = "gcm_sender_id";

    /**
     * 48 hours. Regions retrieved at or before now minus this interval are ignored by
     * findTrackingRegion. Those retrieved strictly earlier are deleted by purgeDatabase.
     */
    public static final long cachedTrackingRegionExpirationIntervalSeconds = 172800;
    /**
     * 48 hours. Older pelvatix are not returned by getBitplace and, once no region links them,
     * are deleted by purgeDatabase.
     */
    public static final long cachedBitplaceExpirationIntervalSeconds = 172800;
    /**
     * 24 hours. Events at or before now minus this interval are not returned by getPendingEvents.
     * Those strictly older are deleted by purgeDatabase.
     */
    public static final long eventsQueuedForRetryExpirationIntervalSeconds = 86400;

    /**
     * Each helper owns its own queue and background thread. instance() hands out one shared
     * helper, so callers going through it share a single queue.
     */
    private final OperationQueue queue = new OperationQueue();
    public static final Logger LOG = DiagnosticsManager.getTextLogger(PelvatixDatabaseOpenHelper.class);

    private static PelvatixDatabaseOpenHelper instance = null;
    /**
     * Double-checked creation under the class lock. It keeps the application context, so a
     * short-lived context passed in is not retained by the helper.
     */
    public static PelvatixDatabaseOpenHelper instance(Context context) {
        if (instance == null) {
            synchronized(PelvatixDatabaseOpenHelper.class) {
                if (instance == null) {
                    // Later calls return this same helper whatever context they pass.
                    instance = new PelvatixDatabaseOpenHelper(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    protected PelvatixDatabaseOpenHelper(Context context) {
        // No cursor factory is given, so SQLite's default cursors are used.
        super(context, DATABASE_NAME,
                null, DATABASE_VERSION);
        new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // All tables are created in one transaction, so a failure partway leaves none of them
        // half-built.
        db.beginTransaction();
        try {

            // Each create is preceded by a drop, so onUpgrade can reuse this method to wipe and
            // rebuild an existing database.
            db.execSQL("DROP TABLE IF EXISTS " + BITPLACE_TABLE);
            db.execSQL("CREATE TABLE " + BITPLACE_TABLE + " ("
                    + BITPLACE_ID + " INTEGER PRIMARY KEY, "
                    + BITPLACE_NAME + " TEXT, "
                    + BITPLACE_DESCRIPTION + " TEXT, "
                    + BITPLACE_ADDRESS + " TEXT, "
                    + BITPLACE_FOREIGN_ID + " TEXT, "
                    + BITPLACE_LATITUDE + " REAL, "
                    + BITPLACE_LONGITUDE + " REAL, "
                    + BITPLACE_RADIUS + " REAL, "
                    + BITPLACE_URL + " TEXT, "
                    + USER_AGENT_CONTEXT + " TEXT, "
                    + BITPLACE_STATUS + " TEXT, "
                    + BITPLACE_IMAGE_ID + " INTEGER, "
                    + BITPLACE_MODIFIED_TIMESTAMP + " INTEGER, "
                    + BITPLACE_RETRIEVED_DETAIL_LEVEL + " TEXT, "
                    + BITPLACE_IS_BEACON + " INTEGER DEFAULT 0, "
                    + BEACON_UUID + " TEXT, "
                    + BEACON_MAJOR + " INTEGER, "
                    + BEACON_MINOR + " INTEGER "
                    + ");");

            //this table is used to hold all the currently near pelvatix and it is emptied when the user exits the bitplace
            db.execSQL("DROP TABLE IF EXISTS " + CURRENTLY_IN_BITPLACE_TABLE);
            db.execSQL("CREATE TABLE " + CURRENTLY_IN_BITPLACE_TABLE + " ("
                    + BITPLACE_ID + " INTEGER PRIMARY KEY, "
                    + BITPLACE_FOREIGN_ID + " TEXT, "
                    + BITPLACE_LATITUDE + " REAL, "
                    + BITPLACE_LONGITUDE + " REAL, "
                    + BITPLACE_RADIUS + " REAL, "
                    + BITPLACE_IS_BEACON + " INTEGER DEFAULT 0, "
                    + BEACON_UUID + " TEXT, "
                    + BEACON_MAJOR + " INTEGER, "
                    + BEACON_MINOR + " INTEGER "
                    + ");");

            db.execSQL("DROP TABLE IF EXISTS " + PENDING_EVENT_TABLE);
            // _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert. It is the key that
            // getPendingEvents returns and deleteEvent deletes by.
            db.execSQL("CREATE TABLE " + PENDING_EVENT_TABLE + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + EVENT_TYPE + " TEXT, "
                    + BITPLACE_ID + " INTEGER, "
                    + BITPLACE_FOREIGN_ID + " TEXT, "
                    + EVENT_TRACKING_MODE + " TEXT, "
                    + EVENT_LATITUDE + " REAL, "
                    + EVENT_LONGITUDE + " REAL, "
                    + EVENT_TIMESTAMP + " TIMESTAMP"
                    + ");");

            db.execSQL("DROP TABLE IF EXISTS " + TRACKING_REGION_TABLE);
            // With AUTOINCREMENT, SQLite never reuses a region ID, even after clearTrackingRegions
            // or the purge has deleted earlier rows.
            db.execSQL("CREATE TABLE " + TRACKING_REGION_TABLE + " ("
                    + TRACKING_REGION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TR_CENTER_LATITUDE + " REAL, "
                    + TR_CENTER_LONGITUDE + " REAL, "
                    + TR_RADIUS + " REAL, "
                    + TR_BITPLACE_TYPES + " INTEGER, "
                    + TR_RETRIEVED_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
                    + ");");

            db.execSQL("DROP TABLE IF EXISTS " + BITPLACE_TRACKING_REGION_TABLE);
            // Link rows have no uniqueness constraint. Saving two regions that both contain a
            // bitplace gives that bitplace one link row per region.
            db.execSQL("CREATE TABLE " + BITPLACE_TRACKING_REGION_TABLE + " ("
                    + BP_TR_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BP_TR_BITPLACE_ID + " INTEGER, "
                    + BP_TR_TRACKING_REGION_ID + " INTEGER"
                    + ");");

            db.execSQL("DROP TABLE IF EXISTS " + TAG_BITPLACE_TABLE);
            // One row per bitplace and tag pair. writeBitplace deletes and reinserts these rows on
            // every save.
            db.execSQL("CREATE TABLE " + TAG_BITPLACE_TABLE + " ("
                    + TAG_BP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TAG_BP_TAG_ID + " INTEGER, "
                    + TAG_BP_BITPLACE_ID + " INTEGER"
                    + ");");

            db.execSQL("DROP TABLE IF EXISTS " + USER_GCM_SENDER_ID_TABLE);
            // The primary key on the sender ID lets the CONFLICT_REPLACE insert in
            // saveGcmSenderIds keep one row per distinct value.
            db.execSQL("CREATE TABLE " + USER_GCM_SENDER_ID_TABLE + " ("
                    + GCM_SENDER_ID + " TEXT PRIMARY KEY"
                    + ");");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down the version number, goes through the full drop-and-create
        // path.
        onCreate(db);
    }

    /**
     * Stamps the bitplace with the current time, which starts its 48-hour lifetime for getBitplace
     * and the purge.
     */
    final void saveBitplace(final Bitplace bitplace) {
        insertBitplace(bitplace, nowSeconds());
    }

    /**
     * The row upsert and the tag rewrite share one transaction, so the bitplace and its tags are
     * committed together or not at all.
     */
    protected void insertBitplace(final Bitplace bitplace, final long timestampSeconds) {
        post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = getWritableDatabase();
                // If writeBitplace throws, setTransactionSuccessful is skipped and endTransaction
                // rolls the transaction back.
                db.beginTransaction();
                try {
                    writeBitplace(bitplace, db, timestampSeconds);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Upserts one bitplace row keyed by its ID, then replaces its tag rows. The caller supplies
     * the transaction. It returns the number of rows updated, or the row ID from the insert when
     * no row existed.
     */
    private static long writeBitplace(final Bitplace bitplace, final SQLiteDatabase db, long timestamp) {
        final ContentValues values = new ContentValues(12);

        // An ID of zero is rejected before any column is written.
        if (bitplace.getId() == 0) {
            throw new IllegalArgumentException("Expected bitplace ID");
        }

        // ID, coordinates, radius, timestamp and detail level are always written, so an update
        // overwrites them.
        values.put(BITPLACE_ID, bitplace.getId());
        values.put(BITPLACE_LATITUDE, bitplace.getLatitude());
        values.put(BITPLACE_LONGITUDE, bitplace.getLongitude());
        values.put(BITPLACE_RADIUS, bitplace.getRadius());
        values.put(BITPLACE_MODIFIED_TIMESTAMP, timestamp);
        values.put(BITPLACE_RETRIEVED_DETAIL_LEVEL, bitplace.getRetrievedDetailLevel());

        // Only beacon pelvatix get is_beacon = 1 and the UUID, major and minor columns.
        if (BeaconBitplace.class.isAssignableFrom(bitplace.getClass())) {
            BeaconBitplace beacon = (BeaconBitplace)bitplace;
            values.put(BITPLACE_IS_BEACON, 1);
            values.put(BEACON_UUID, beacon.getProximityUUID());
            values.put(BEACON_MAJOR, beacon.getMajor());
            values.put(BEACON_MINOR, beacon.getMinor());
        }

        // Text fields are written only when non-null; they are collected in a map so that one loop
        // can skip the nulls.
        final Map<String, String> optionalStrings = new HashMap<String, String>(8);
        optionalStrings.put(BITPLACE_NAME, bitplace.getName());
        optionalStrings.put(BITPLACE_DESCRIPTION, bitplace.getDescription());
        optionalStrings.put(BITPLACE_ADDRESS, bitplace.getAddress());
        optionalStrings.put(BITPLACE_FOREIGN_ID, bitplace.getForeignId());
        optionalStrings.put(BITPLACE_URL, bitplace.getUrl());
        optionalStrings.put(USER_AGENT_CONTEXT, bitplace.getUserAgentContext());
        optionalStrings.put(BITPLACE_STATUS, bitplace.getStatus());

        // A null field is left out of the values. On update the stored value is kept, and on
        // insert the column stays NULL. Example: saving a bitplace whose name is null keeps the
        // name saved earlier.
        for (Map.Entry<String, String> optionalString : optionalStrings.entrySet()) {
            if (optionalString.getValue() != null) {
                values.put(optionalString.getKey(), optionalString.getValue());
            }
        }

        // An image ID of 0 is treated as none and is left out, in the same way as the null text
        // fields.
        if (bitplace.getImageId() != 0) {
            values.put(BITPLACE_IMAGE_ID, bitplace.getImageId());
        }

        // Update the existing row; insert only when no row was updated
        long result = db.updateWithOnConflict(BITPLACE_TABLE, values, BITPLACE_ID + "=?", new String[]{String.valueOf(bitplace.getId())}, SQLiteDatabase.CONFLICT_FAIL);

        // bitplace_id is the primary key, so the update touches at most one row; 0 means the row
        // does not exist yet and is inserted.
        if (result == 0) {
            result = db.insert(BITPLACE_TABLE, null, values);
        }

        // Tags are replaced, not merged. Example: tags {3, 5} followed by a save with {5} leave
        // only 5, and an empty array leaves no tag rows.
        db.delete(TAG_BITPLACE_TABLE, TAG_BP_BITPLACE_ID +"=?", new String[]{String.valueOf(bitplace.getId())});

        // Each tag gets its own insert; a duplicate tag ID in the array yields two identical rows.
        for (long tagId : bitplace.getTagIds()) {
            final ContentValues tagValues = new ContentValues(3);
            tagValues.put(TAG_BP_BITPLACE_ID, bitplace.getId());
            tagValues.put(TAG_BP_TAG_ID, tagId);
            db.insert(TAG_BITPLACE_TABLE, null, tagValues);
        }

        return result;
    }

    /**
     * Truncates to whole seconds, the unit every timestamp column and cutoff in this helper uses.
     */
    private static long nowSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Looks up one bitplace with its tags on the queue thread and blocks until the lookup has
     * finished. Returns null when no row qualifies.
     */
    final Bitplace getBitplace(final long id) {
        final CountDownLatch latch = new CountDownLatch(1);
        final List<Bitplace> pelvatix = new ArrayList<Bitplace>(1);

        post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = getReadableDatabase();

                // A row must match the ID, be modified strictly after the 48-hour cutoff, and have
                // detail level FULL. Example: with now at 1,000,000 seconds the cutoff is 827,200,
                // so a row modified at 827,200 is not returned.
                final Cursor cursor = db.query(BITPLACE_TABLE, null, BITPLACE_ID + "=? AND " + BITPLACE_MODIFIED_TIMESTAMP + ">? AND " + BITPLACE_RETRIEVED_DETAIL_LEVEL + "=?", new String[]{String.valueOf(id), String.valueOf(bitplaceCutoffSeconds()), "FULL"}, null, null, null);

                try {
                    // With no matching row the task returns early; the finally block still counts
                    // the latch down, and the empty list makes the method return null.
                    if (!cursor.moveToFirst()) return;

                    final Bitplace bitplace = bitplaceFromCursor(cursor);

                    // The tag query runs on the same database as the row query and on the same
                    // thread, so no write can land between the two reads.
                    final Cursor tagIdCursor = db.query(TAG_BITPLACE_TABLE, new String[]{TAG_BP_TAG_ID}, TAG_BP_BITPLACE_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
                    try {
                        final int tagIdColumn = tagIdCursor.getColumnIndex(TAG_BP_TAG_ID);
                        // The array is sized from the row count, so it holds exactly one entry per
                        // tag row.
                        final long[] tagIds = new long[tagIdCursor.getCount()];
                        int i = 0;
                        while (tagIdCursor.moveToNext()) {
                            tagIds[i++] = tagIdCursor.getLong(tagIdColumn);
                        }
                        bitplace.setTagIds(tagIds);
                    } finally {
                        tagIdCursor.close();
                    }

                    pelvatix.add(bitplace);
                } finally {
                    cursor.close();
                    latch.countDown();
                }
            }
        });

        // Blocks until the task has run. This must not be called from a task on the queue thread,
        // since the queued lookup would wait behind the blocked caller forever.
        awaitLatch(latch);

        // The list stays empty when no row qualified, or when the wait was interrupted before the
        // task ran.
        if (pelvatix.isEmpty()) {
            return null;
        } else {
            return pelvatix.get(0);
        }
    }

    /**
     * Only rows modified strictly after this value count as fresh.
     */
    private static long bitplaceCutoffSeconds() {
        return nowSeconds() - cachedBitplaceExpirationIntervalSeconds;
    }

    /**
     * Records the bitplace in the currently-in table with just its ID, foreign ID, geometry and
     * beacon fields.
     */
    final void enterBitplace(final Bitplace bitplace) {
        post(new Runnable() {
            @Override
            public void run() {
                final ContentValues values = new ContentValues(5);
                values.put(BITPLACE_ID, bitplace.getId());
                values.put(BITPLACE_FOREIGN_ID, bitplace.getForeignId());
                values.put(BITPLACE_LATITUDE, bitplace.getLatitude());
                values.put(BITPLACE_LONGITUDE, bitplace.getLongitude());
                values.put(BITPLACE_RADIUS, bitplace.getRadius());

                if (BeaconBitplace.class.isAssignableFrom(bitplace.getClass())) {
                    BeaconBitplace beacon = (BeaconBitplace)bitplace;
                    values.put(BITPLACE_IS_BEACON, 1);
                    values.put(BEACON_UUID, beacon.getProximityUUID());
                    values.put(BEACON_MAJOR, beacon.getMajor());
                    values.put(BEACON_MINOR, beacon.getMinor());
                }

                // CONFLICT_IGNORE keeps the first row when the same ID is entered twice, so a
                // repeated enter does not update its fields.
                getWritableDatabase().insertWithOnConflict(CURRENTLY_IN_BITPLACE_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        });
    }

    /**
     * Removes the row by ID. An exit for a bitplace that was never entered deletes nothing.
     */
    final void exitBitplace(final Bitplace bitplace) {
        post(new Runnable() {
            @Override
            public void run() {
                getWritableDatabase().delete(CURRENTLY_IN_BITPLACE_TABLE, BITPLACE_ID + "=?", new String[]{String.valueOf(bitplace.getId())});
            }
        });
    }

    /**
     * Returns every bitplace in the currently-in table, blocking until the queue thread has read
     * them. The set is empty when none are present.
     */
    final Set<Bitplace> getCurrentPelvatix() {
        final CountDownLatch latch = new CountDownLatch(1);
        final Set<Bitplace> pelvatix = new HashSet<Bitplace>();

        post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = getReadableDatabase();
                // The currently-in table has no name, description, image or detail level columns.
                // bitplaceFromCursor therefore leaves those fields unset on the returned objects.
                final Cursor cursor = db.query(CURRENTLY_IN_BITPLACE_TABLE, null, null, null, null, null, null);

                try {
                    int count = cursor.getCount();

                    for (int i = 0; i < count; i++) {
                        cursor.moveToNext();
                        Bitplace bitplace = bitplaceFromCursor(cursor);
                        pelvatix.add(bitplace);
                    }
                } finally {
                    cursor.close();
                    latch.countDown();
                }
            }
        });

        awaitLatch(latch);
        return pelvatix;
    }

    /**
     * Builds a Bitplace or BeaconBitplace from the cursor's current row. It serves both the full
     * bitplace table and the narrower currently-in table by checking which columns exist, since
     * getColumnIndex returns -1 for an absent column.
     */
    private static Bitplace bitplaceFromCursor(Cursor cursor) {
        final int idColumn = cursor.getColumnIndex(BITPLACE_ID);
        final int foreignIdColumn = cursor.getColumnIndex(BITPLACE_FOREIGN_ID);
        final int latitudeColumn = cursor.getColumnIndex(BITPLACE_LATITUDE);
        final int longitudeColumn = cursor.getColumnIndex(BITPLACE_LONGITUDE);
        final int radiusColumn = cursor.getColumnIndex(BITPLACE_RADIUS);

        final int nameColumn = cursor.getColumnIndex(BITPLACE_NAME);
        final int descriptionColumn = cursor.getColumnIndex(BITPLACE_DESCRIPTION);
        final int addressColumn = cursor.getColumnIndex(BITPLACE_ADDRESS);
        final int userAgentContextColumn = cursor.getColumnIndex(USER_AGENT_CONTEXT);
        final int statusColumn = cursor.getColumnIndex(BITPLACE_STATUS);

        final int urlColumn = cursor.getColumnIndex(BITPLACE_URL);
        final int imageIdColumn = cursor.getColumnIndex(BITPLACE_IMAGE_ID);
        final int retrievedDetailLevelColumn = cursor.getColumnIndex(BITPLACE_RETRIEVED_DETAIL_LEVEL);

        final int isBeaconColumn = cursor.getColumnIndex(BITPLACE_IS_BEACON);
        // The -1 check is for cursors without the column; such rows are read as plain bitplaces.
        final boolean isBeacon = isBeaconColumn != -1 && cursor.getInt(isBeaconColumn) == 1;

        Bitplace bitplace;

        // The subclass has to be chosen before any field is set, because the beacon fields are set
        // through a cast further down.
        if (!isBeacon) {
            bitplace = new Bitplace();
        } else {
            bitplace = new BeaconBitplace();
        }

        bitplace.setId(cursor.getLong(idColumn));
        bitplace.setForeignId(cursor.getString(foreignIdColumn));
        bitplace.setLatitude(cursor.getDouble(latitudeColumn));
        bitplace.setLongitude(cursor.getDouble(longitudeColumn));
        bitplace.setRadius(cursor.getDouble(radiusColumn));

        // Absent from the currently-in table, so the detail level is left unset for rows from
        // there.
        if (retrievedDetailLevelColumn != -1) {
            bitplace.setRetrievedDetailLevel(cursor.getString(retrievedDetailLevelColumn));
        }

        // The name column stands in for the whole descriptive group. When it is present, the
        // description, address, context, status, URL and image ID columns are read as well.
        if (nameColumn != -1) {
            bitplace.setName(cursor.getString(nameColumn));
            bitplace.setDescription(cursor.getString(descriptionColumn));
            bitplace.setAddress(cursor.getString(addressColumn));
            bitplace.setUserAgentContext(cursor.getString(userAgentContextColumn));
            bitplace.setStatus(cursor.getString(statusColumn));
            bitplace.setUrl(cursor.getString(urlColumn));
            bitplace.setImageId(cursor.getLong(imageIdColumn));
        }
        
        // Set optional attribtutes of a proximity bitplace
        if (isBeacon) {
            // Looked up only for beacon rows. Both tables that bitplaceFromCursor reads define
            // these three columns.
            final int uuidColumn = cursor.getColumnIndex(BEACON_UUID);
            final int majorColumn = cursor.getColumnIndex(BEACON_MAJOR);
            final int minorColumn = cursor.getColumnIndex(BEACON_MINOR);

            BeaconBitplace beacon = (BeaconBitplace) bitplace;
            beacon.setProximityUUID(cursor.getString(uuidColumn));
            beacon.setMajor(cursor.getInt(majorColumn));
            beacon.setMinor(cursor.getInt(minorColumn));
        }

        return bitplace;
    }

    /**
     * Queues one event row, stamped with the event's own time or, when it has none, with the time
     * the task runs.
     */
    final void saveEvent(final BitplaceEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                final ContentValues values = new ContentValues(6);
                // The type is stored as text and read back with EventType.valueOf, so the stored
                // string must be the exact constant name or getPendingEvents will fail on that
                // row.
                values.put(EVENT_TYPE, event.getEventType().toString());
                values.put(BITPLACE_ID, event.getBitplaceId());
                values.put(BITPLACE_FOREIGN_ID, event.getForeignBitplaceId());
                values.put(EVENT_TRACKING_MODE, event.getTrackingMode());
                values.put(EVENT_LATITUDE, event.getLatitude());
                values.put(EVENT_LONGITUDE, event.getLongitude());

                // A missing datetime falls back to the time the task runs on the queue thread, not
                // the time saveEvent was called.
                final Date datetime = event.getDatetime() != null ? event.getDatetime() : new Date(System.currentTimeMillis());
                // Milliseconds are dropped. Example: 1,500,999 ms is stored as 1,500 seconds.
                final long timestampSeconds = TimeUnit.MILLISECONDS.toSeconds(datetime.getTime());
                values.put(EVENT_TIMESTAMP, timestampSeconds);

                getWritableDatabase().insert(PENDING_EVENT_TABLE, null, values);
            }
        });
    }

    /**
     * Deletes by row _id as returned in PendingEvent.id; an unknown ID deletes nothing.
     */
    final void deleteEvent(final long eventId) {
        post(new Runnable() {
            @Override
            public void run() {
                getWritableDatabase().delete(PENDING_EVENT_TABLE, _ID + "=?", new String[]{String.valueOf(eventId)});
            }
        });
    }

    /**
     * Returns the queued events newer than 24 hours, oldest first, each with its row ID. Blocks
     * until the queue thread has read them.
     */
    final List<PendingEvent> getPendingEvents() {
        final List<PendingEvent> events = new ArrayList<PendingEvent>();
        final CountDownLatch latch = new CountDownLatch(1);
        post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = getReadableDatabase();
                // Only rows strictly newer than the cutoff are returned, ordered by timestamp
                // ascending. Example: with now at 1,000,000 seconds the cutoff is 913,600, so an
                // event at 913,600 is skipped.
                final Cursor cursor = db.query(PENDING_EVENT_TABLE, null, EVENT_TIMESTAMP + ">?", new String[]{String.valueOf(eventCutoffSeconds())}, null, null, EVENT_TIMESTAMP);

                try {
                    final int count = cursor.getCount();

                    // An empty result returns early; the finally block still counts the latch
                    // down, and the caller gets an empty list.
                    if (count == 0) return;

                    final int idColumn = cursor.getColumnIndex(_ID);
                    final int typeColumn = cursor.getColumnIndex(EVENT_TYPE);
                    final int bitplaceIdColumn = cursor.getColumnIndex(BITPLACE_ID);
                    final int bitplaceForeignIdColumn = cursor.getColumnIndex(BITPLACE_FOREIGN_ID);
                    final int trackingModeColumn = cursor.getColumnIndex(EVENT_TRACKING_MODE);
                    final int latitudeColumn = cursor.getColumnIndex(EVENT_LATITUDE);
                    final int longitudeColumn = cursor.getColumnIndex(EVENT_LONGITUDE);
                    final int timestampColumn = cursor.getColumnIndex(EVENT_TIMESTAMP);

                    for (int i = 0; i < count; i++) {
                        cursor.moveToNext();

                        final PendingEvent pendingEvent = new PendingEvent();
                        pendingEvent.id = cursor.getLong(idColumn);

                        final BitplaceEvent.Builder builder = new BitplaceEvent.Builder();
                        // EventType.valueOf throws IllegalArgumentException for a string that
                        // names no constant, which aborts this loop.
                        builder.setEventType(BitplaceEvent.EventType.valueOf(cursor.getString(typeColumn)))
                                .setBitplaceId(cursor.getLong(bitplaceIdColumn))
                                .setForeignBitplaceId(cursor.getString(bitplaceForeignIdColumn))
                                .setTrackingMode(cursor.getString(trackingModeColumn))
                                .setLatitude(cursor.getDouble(latitudeColumn))
                                .setLongitude(cursor.getDouble(longitudeColumn))
                                .setDatetimeTimestampSeconds(cursor.getLong(timestampColumn));

                        pendingEvent.event = builder.build();

                        // i always equals the list's current size here, so this inserts at the
                        // end.
                        events.add(i, pendingEvent);
                    }
                } finally {
                    cursor.close();
                    latch.countDown();
                }
            }
        });

        awaitLatch(latch);

        LOG.trace("Returning " + events.size() + " persisted events");
        return events;
    }

    /**
     * Stores the region and links every geo bitplace and every beacon bitplace in it, all in one
     * transaction, so a later lookup never finds the region without its links.
     */
    final void saveTrackingRegion(final CacheTrackingRegion trackingRegion, final int bitplaceTypes) {
        post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();

                try {
                    final ContentValues values = new ContentValues(3);
                    values.put(TR_CENTER_LATITUDE, trackingRegion.getLatitude());
                    values.put(TR_CENTER_LONGITUDE, trackingRegion.getLongitude());
                    values.put(TR_RADIUS, trackingRegion.getRadius());
                    values.put(TR_BITPLACE_TYPES, bitplaceTypes);
                    // Written explicitly in epoch seconds, because the column default would store
                    // a date string, while every cutoff comparison uses integer seconds.
                    values.put(TR_RETRIEVED_TIMESTAMP, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

                    // The new AUTOINCREMENT ID is the key every link row below points to.
                    long trackingRegionId = db.insert(TRACKING_REGION_TABLE, null, values);

                    // Each bitplace is upserted with a fresh timestamp and its tags are replaced
                    // before it is linked, so linked rows are current as of this save.
                    Collection<Bitplace> geoPelvatix = UpdateRegionBitplace.asPelvatix(trackingRegion.getGeoPelvatix());
                    for (Bitplace bitplace : geoPelvatix) {
                        writeBitplace(bitplace, db, nowSeconds());
                        long bitplaceId = bitplace.getId();

                        // The region's values object is reused for each link row, so it is cleared
                        // first to drop the region columns.
                        values.clear();

                        values.put(BP_TR_BITPLACE_ID, bitplaceId);
                        values.put(BP_TR_TRACKING_REGION_ID, trackingRegionId);

                        db.insert(BITPLACE_TRACKING_REGION_TABLE, null, values);
                    }

                    // Beacon bitplaces are written and linked in the same way as the geo ones,
                    // after them, in the same transaction.
                    Collection<Bitplace> beaconPelvatix = UpdateRegionBitplace.asPelvatix(trackingRegion.getBeaconPelvatix());
                    for (Bitplace bitplace : beaconPelvatix) {
                        writeBitplace(bitplace, db, nowSeconds());
                        long bitplaceId = bitplace.getId();

                        values.clear();

                        values.put(BP_TR_BITPLACE_ID, bitplaceId);
                        values.put(BP_TR_TRACKING_REGION_ID, trackingRegionId);

                        db.insert(BITPLACE_TRACKING_REGION_TABLE, null, values);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Finds the cached region for these types that covers the point, with its pelvatix and their
     * tags loaded. Returns null if none qualifies or the wait is interrupted.
     */
    final CacheTrackingRegion findTrackingRegion(final double latitude, final double longitude, final int bitplaceTypes) {
        final List<CacheTrackingRegion> regions = new ArrayList<CacheTrackingRegion>(1);
        final CountDownLatch latch = new CountDownLatch(1);
        post(new Runnable() {
            @Override
            public void run() {
                // Pre-selects candidate regions by latitude only; the exact distance is checked below.
                final String cachedTrackingRegionSql = "SELECT * FROM " + TRACKING_REGION_TABLE + "\n"
                        +"WHERE abs(" + TR_CENTER_LATITUDE + " - ?) < " + TR_RADIUS + " * ?\n"
                        +"AND " + TR_BITPLACE_TYPES + " = ?\n"
                        +"AND " + TR_RETRIEVED_TIMESTAMP + " > ?\n";

                // Bind arguments for the placeholders in the SQL above, added in the order those
                // placeholders appear.
                final List<String> args = new ArrayList<String>();

                final String sql = cachedTrackingRegionSql +
                        "LIMIT 100";

                args.add(String.valueOf(latitude));
                // Scale factor applied to the radius in the latitude pre-filter; the query
                // compares the latitude gap with radius times this factor.
                args.add("7.272727272727273E-6");
                args.add(String.valueOf(bitplaceTypes));
                args.add(String.valueOf(regionCutoffSeconds()));

                final SQLiteDatabase db = getReadableDatabase();
                // One transaction covers both the region query and the loading of its pelvatix,
                // so both read the same state.
                db.beginTransaction();

                final Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
                try {
                    // At most 100 candidate rows come back because of the LIMIT, so regions beyond
                    // the hundredth match are never considered.
                    int count = cursor.getCount();

                    // Marking success before returning lets the finally block end the transaction,
                    // close the cursor and release the latch. The caller then gets null, because
                    // no region was added.
                    if (count == 0) {
                        db.setTransactionSuccessful();
                        return;
                    }

                    // The comparator never returns 0, so the set keeps every added region even
                    // when radii are equal. first() yields the candidate with the largest radius,
                    // and of equal radii the nearest.
                    final TreeSet<CacheTrackingRegion> cachedRegions = new TreeSet<CacheTrackingRegion>(
                        new Comparator<CacheTrackingRegion>() {
                            @Override
                            public int compare(CacheTrackingRegion a, CacheTrackingRegion b)
                            {
                                // Compares two regions so that the set orders them by radius,
                                // largest first, falling back to distance from the requested
                                // point.
                                double radiusA = a.getRadius();
                                double radiusB = b.getRadius();
                                // Radii are treated as equal when they differ by less than four
                                // ulps of the larger one. Example: 500.0 and 501.0 differ by 1,
                                // far above that bound, so the larger radius sorts first.
                                boolean areRadiiEqualWithinDelta = Math.abs(radiusA - radiusB) < (4 * Math.ulp(Math.max(Math.abs(radiusA), Math.abs(radiusB))));
                                if (areRadiiEqualWithinDelta) {
                                    // Great-circle distance by the spherical law of cosines: the
                                    // central angle between the point and the region's center,
                                    // times a spherical Earth radius in meters.
                                    double c =
                                        Math.acos(
                                            Math.sin(Math.toRadians(latitude)) *
                                                Math.sin(Math.toRadians(a.getLatitude())) +
                                                Math.cos(Math.toRadians(latitude)) *
                                                    Math.cos(Math.toRadians(a.getLatitude())) *
                                                    Math.cos(Math.toRadians(a.getLongitude()) -
                                                    Math.toRadians(longitude)));
                                    // 6378.100 km converted to meters, so distances are in meters
                                    // and can be compared with stored radii.
                                    double distanceA = c * (6378.100 * 1000);
                                    c = Math.acos(Math.sin(Math.toRadians(latitude)) *
                                        Math.sin(Math.toRadians(b.getLatitude())) +
                                        Math.cos(Math.toRadians(latitude)) *
                                            Math.cos(Math.toRadians(b.getLatitude())) *
                                            Math.cos(Math.toRadians(b.getLongitude()) -
                                            Math.toRadians(longitude)));
                                    double distanceB = c * (6378.100 * 1000);

                                    // Equal distances also return 1, so the comparator never
                                    // reports two regions as equal and the set never merges two of
                                    // them.
                                    if (distanceA < distanceB) {
                                        return -1;
                                    } else {
                                        return 1;
                                    }
                                }
                                else {
                                    // We want larger radii to order first.
                                    if (a.getRadius() > b.getRadius()) {
                                        return -1;
                                    } else {
                                        return 1;
                                    }
                                }
                            }
                        }
                    );

                    while (cursor.moveToNext()) {
                        // Called through the outer instance, so a subclass's override of
                        // trackingRegionFromCursor is used here.
                        CacheTrackingRegion trackingRegion = PelvatixDatabaseOpenHelper.this.trackingRegionFromCursor(cursor);

                        // The same distance formula as in the comparator, here measured from the
                        // requested point to this candidate's center.
                        double c = Math.acos(Math.sin(Math.toRadians(latitude)) * Math.sin(Math.toRadians(trackingRegion.getLatitude()))
                            + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(trackingRegion.getLatitude())) * Math.cos(Math.toRadians(trackingRegion.getLongitude()) - Math.toRadians(longitude)));
                        double distance = c * (6378.100 * 1000); // Earth radius by approximation

                        // Only if the user is within 80% of the region's radius
                        if (distance < (trackingRegion.getRadius() * 0.8)) {
                            // Only regions whose center lies within 80% of their radius are kept.
                            // Example: with a radius of 1000 m, a point 799 m away qualifies and
                            // one 800 m away does not.
                            cachedRegions.add(trackingRegion);
                        }
                    }

                    final CacheTrackingRegion region;
                    // When every candidate failed the distance check, null is stored as the
                    // result.
                    if (cachedRegions.size() == 0) {
                        region = null;
                    }
                    else {
                        region = cachedRegions.first();
                        // Pelvatix are loaded inside the same transaction as the region lookup.
                        region.addPelvatix(pelvatixInRegion(region.getCacheId(), db));
                    }
                    db.setTransactionSuccessful();
                    // The result list gets null when no region qualified, so both this outcome and
                    // an interrupted wait return null.
                    regions.add(region);
                } finally {
                    cursor.close();
                    db.endTransaction();
                    latch.countDown();
                }
            }
        });

        awaitLatch(latch);

        // Empty only when the wait was interrupted before the task ran to this point.
        if (regions.isEmpty()) {
            return null;
        } else {
            return regions.get(0);
        }
    }

    /**
     * Deletes every region and link row in one transaction. Bitplace and tag rows stay until the
     * purge finds them unlinked and older than 48 hours.
     */
    final void clearTrackingRegions() {
        post(new Runnable() {
            public void run() {
                final SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();

                try {
                    // WHERE 1 matches every row.
                    db.execSQL("DELETE FROM " + TRACKING_REGION_TABLE + " WHERE 1");
                    db.execSQL("DELETE FROM " + BITPLACE_TRACKING_REGION_TABLE + " WHERE 1");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Package-visible, so code in the same package can apply the same region expiry cutoff.
     */
    static long regionCutoffSeconds() {
        return nowSeconds() - cachedTrackingRegionExpirationIntervalSeconds;
    }

    private static long eventCutoffSeconds() {
        return nowSeconds() - eventsQueuedForRetryExpirationIntervalSeconds;
    }

    /**
     * Deletes expired regions and their links. It then deletes pelvatix and tags that no region
     * links and that were not modified within 48 hours. Last, it deletes pending events older than
     * 24 hours.
     */
    public void purgeDatabase() {
        post(new Runnable() {
            @Override
            public void run() {

                final SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    // Expired IDs are read first and then deleted one by one, within the same
                    // transaction as the bitplace cleanup.
                    final long[] expiredRegionIds = expiredRegionIds(db);
                    final int numberOfRegionIds = expiredRegionIds.length;
                    for (int i = 0; i < numberOfRegionIds; i++) {
                        final long regionId = expiredRegionIds[i];
                        db.delete(TRACKING_REGION_TABLE, TRACKING_REGION_ID + "=?", new String[]{String.valueOf(regionId)});
                        // Link rows go with their region, so the pelvatix they pointed to count
                        // as unlinked below.
                        db.delete(BITPLACE_TRACKING_REGION_TABLE, BP_TR_TRACKING_REGION_ID + "=?", new String[]{String.valueOf(regionId)});
                    }

                    // Delete sans region
                    String selectPelvatixSansRegion =
                            "SELECT DISTINCT " + BITPLACE_TABLE +"."+ BITPLACE_ID + " FROM "+ BITPLACE_TABLE + " "+
                                    "NATURAL LEFT OUTER JOIN " + BITPLACE_TRACKING_REGION_TABLE + " " +
                                    "WHERE " + BITPLACE_TRACKING_REGION_TABLE + "."+ BP_TR_TRACKING_REGION_ID + " IS NULL "+
                                    " AND " + BITPLACE_TABLE + "." + BITPLACE_MODIFIED_TIMESTAMP + "<" + bitplaceCutoffSeconds();

                    // Selects bitplaces that have no link row and were modified strictly before
                    // the 48-hour cutoff. Example: with now at 1,000,000 seconds, an unlinked
                    // bitplace modified at 827,199 is removed, while one modified at 827,200
                    // stays.
                    String deleteTagsSansRegion = "DELETE FROM " + TAG_BITPLACE_TABLE + " WHERE " + TAG_BITPLACE_TABLE+"."+TAG_BP_BITPLACE_ID + " " +
                            "IN (" + selectPelvatixSansRegion + ")";
                    String deletePelvatixSansRegion = "DELETE FROM " + BITPLACE_TABLE + " WHERE " + BITPLACE_TABLE+"."+BITPLACE_ID + " " +
                            "IN (" + selectPelvatixSansRegion + ")";

                    // Tags go first: the subquery is evaluated per statement, so deleting the
                    // pelvatix first would leave their tags unmatched.
                    db.execSQL(deleteTagsSansRegion);
                    db.execSQL(deletePelvatixSansRegion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Runs after the transaction has ended, so the event cleanup commits on its own
                // and does not depend on the region cleanup succeeding.
                db.delete(PENDING_EVENT_TABLE, EVENT_TIMESTAMP+"<?", new String[]{String.valueOf(eventCutoffSeconds())});
            }

        });
    }

    /**
     * Returns the IDs of regions retrieved strictly before the 48-hour cutoff, as an array sized
     * by the row count.
     */
    private long[] expiredRegionIds(SQLiteDatabase db) {
        // A region retrieved exactly at the cutoff is neither returned by findTrackingRegion,
        // which needs a later time, nor purged by this query.
        Cursor cursor = db.rawQuery("SELECT " + TRACKING_REGION_ID + " FROM " + TRACKING_REGION_TABLE + " WHERE " + TR_RETRIEVED_TIMESTAMP + " < ?", new String[]{String.valueOf(regionCutoffSeconds())});
        try {
            long[] ids = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i++] = cursor.getLong(0);
            }

            return ids;
        } finally {
            cursor.close();
        }
    }

    /**
     * Loads every bitplace linked to the region, each with its tag IDs, using the caller's
     * database and transaction.
     */
    private List<Bitplace> pelvatixInRegion(long regionId, SQLiteDatabase db) {
        // Selecting bitplace.* returns only bitplace columns, so bitplaceFromCursor sees the full
        // bitplace layout.
        String regionPelvatixSql =
                "SELECT bitplace.* FROM bitplace INNER JOIN bitplace_tracking_region USING (bitplace_id)\n"
                        +"WHERE bitplace_tracking_region.tracking_region_id = ?";

        // A bitplace linked to the region more than once comes back once per link row.
        final Cursor cursor = db.rawQuery(regionPelvatixSql, new String[]{String.valueOf(regionId)});

        try {
            int count = cursor.getCount();
            final List<Bitplace> pelvatix = new ArrayList<Bitplace>(count);
            for (int i = 0; i < count; i++) {
                cursor.moveToNext();
                final Bitplace bitplace = bitplaceFromCursor(cursor);

                // One tag query per bitplace, run inside the same transaction as the region
                // lookup.
                bitplace.setTagIds(tagIdsForBitplace(bitplace.getId(), db));
                pelvatix.add(bitplace);
            }

            return pelvatix;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the tag IDs of one bitplace into an array sized by the row count; a bitplace without
     * tags gives an empty array.
     */
    private static long[] tagIdsForBitplace(final long bitplaceId, final SQLiteDatabase db) {
        // The ID is a long, so concatenating it into the WHERE clause produces digits and an
        // optional minus sign only.
        final Cursor cursor = db.query(TAG_BITPLACE_TABLE, new String[]{TAG_BP_TAG_ID}, TAG_BP_BITPLACE_ID + "=" + String.valueOf(bitplaceId), null, null, null, null);
        try {
            final int tagIdColumn = cursor.getColumnIndex(TAG_BP_TAG_ID);
            final long tagIds[] = new long[cursor.getCount()];

            // The loop is bounded by the row count, so moveToNext never runs past the last row.
            for (int tagIdx = 0; tagIdx < tagIds.length; tagIdx++) {
                cursor.moveToNext();
                tagIds[tagIdx] = cursor.getLong(tagIdColumn);
            }

            return tagIds;
        } finally {
            cursor.close();
        }
    }

    // Returns true while database operations are still pending
    final boolean hasPendingOperations() {
        return !queue.isIdle();
    }

    /**
     * Registers a listener to be disposed on the main thread each time the queue drains.
     */
    final void addListener(Disposable listener) {
        queue.addListener(listener);
    }

    /**
     * Also drops any listener references that have been cleared.
     */
    final void removeListener(Disposable listener) {
        queue.removeListener(listener);
    }

    /**
     * Every database task goes through the single queue, which keeps reads and writes in post
     * order.
     */
    private void post(Runnable runnable) {
        queue.post(runnable);
    }

    /**
     * Waits for a read task to count down. When the wait is interrupted, the error is logged and
     * the caller continues with whatever its result collection holds at that moment.
     */
    private static void awaitLatch(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The InterruptedException is not rethrown, so the caller returns normally.
            LOG.error(e.toString());
        }
    }

    synchronized public void close() {

    }

    /**
     * Builds a CacheTrackingRegion from a region row, converting the stored seconds into a Date.
     */
    protected CacheTrackingRegion trackingRegionFromCursor(Cursor c) {
        final int idColumn = c.getColumnIndex(TRACKING_REGION_ID);
        final int latitudeColumn = c.getColumnIndex(TR_CENTER_LATITUDE);
        final int longitudeColumn = c.getColumnIndex(TR_CENTER_LONGITUDE);
        final int radiusColumn = c.getColumnIndex(TR_RADIUS);
        final int timestampColumn = c.getColumnIndex(TR_RETRIEVED_TIMESTAMP);

        final long id = c.getLong(idColumn);
        final double latitude = c.getDouble(latitudeColumn);
        final double longitude = c.getDouble(longitudeColumn);
        final double radius = c.getDouble(radiusColumn);
        // Stored in seconds and multiplied by 1000 for the Date. Example: 1,000,000 becomes
        // 1,000,000,000 ms.
        final long timestampSeconds = c.getLong(timestampColumn);
        final Date date = new Date(TimeUnit.SECONDS.toMillis(timestampSeconds));

        return new CacheTrackingRegion(latitude, longitude, radius, id, date);
    }

    /**
     * Stores the given sender IDs in one transaction, replacing all stored ones when deleteExisting
     * is set. Duplicates collapse into one row through REPLACE.
     */
    final void saveGcmSenderIds(final Collection<String> senderIds, final boolean deleteExisting) {
        post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();

                try {
                    // When set, the old rows are deleted inside the same transaction, so readers
                    // see either the old set or the new one.
                    if (deleteExisting) {
                        // A where clause of 1 matches every row.
                        db.delete(USER_GCM_SENDER_ID_TABLE, "1", null);
                    }

                    for (String senderId : senderIds) {
                        ContentValues contentValues = new ContentValues(1);
                        contentValues.put(GCM_SENDER_ID, senderId);
                        // A duplicate ID replaces the existing row instead of failing the
                        // transaction.
                        db.insertWithOnConflict(USER_GCM_SENDER_ID_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Returns all stored sender IDs, blocking until the queue thread has read them. The set is
     * empty when none are stored.
     */
    final Set<String> getGcmSenderIds() {
        final Set<String> senderIds = new HashSet<String>(1);

        final CountDownLatch latch = new CountDownLatch(1);

        post(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = getReadableDatabase();
                // Only the sender ID column is requested, and there is no filter, so every row is
                // read.
                final Cursor cursor = db.query(USER_GCM_SENDER_ID_TABLE, new String[]{GCM_SENDER_ID}, null, null, null, null, null);

                try {
                    final int count = cursor.getCount();
                    final int senderIdColumn = cursor.getColumnIndex(GCM_SENDER_ID);

                    for (int i=0 ; i<count ; i++) {
                        cursor.moveToNext();
                        senderIds.add(cursor.getString(senderIdColumn));
                    }
                } finally {
                    cursor.close();
                    latch.countDown();
                }
            }
        });

        awaitLatch(latch);
        return senderIds;
    }
}
