/*
 * Keeps every ping in one SQL table whose tbl column separates UPLOAD from PENDING, so moving a
 * ping is a delete plus an insert. All methods lock the cache object, so API threads and request
 * workers write one at a time, and after close each method returns its empty result (-1, 0, an
 * empty list or false) without touching the database.
 */
package app.pendinguploads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pings stored in an SQLite database, so that they outlive the process. Each ping is in one table:
 * UPLOAD while it is being sent for the first time, PENDING while it waits for the pending
 * uploader.
 */
class PingCache {
    /**
     * Values of the tbl column that count and query filter on.
     */
    static final int UPLOAD = 1;
    static final int PENDING = 2;

    private static final String DB_NAME = "app_pendinguploads.db";
    private static final String TABLE = "pings";

    private final SQLiteOpenHelper helper;
    private final SdkCore logger;
    /**
     * Once true, every method returns early without opening the database again.
     */
    private volatile boolean closed = false;

    PingCache(Context context, SdkCore logger) {
        this.logger = logger;
        // Schema version 1; SQLiteOpenHelper opens or creates the file on the first
        // getWritableDatabase or getReadableDatabase call, not here.
        this.helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id is AUTOINCREMENT, so ids only grow and are never reused, which lets query
                // break timestamp ties by insertion order.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " tbl INTEGER NOT NULL, processor INTEGER NOT NULL, type INTEGER NOT NULL,"
                        + " ts INTEGER NOT NULL, payload TEXT, category TEXT, label TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Stores a ping and returns its id, or -1 when it could not be stored.
     */
    synchronized long insert(int table, int processorId, int type, long timestamp, String payload,
                             String category, String label) {
        if (closed) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("tbl", table);
        values.put("processor", processorId);
        values.put("type", type);
        values.put("ts", timestamp);
        values.put("payload", payload);
        values.put("category", category);
        values.put("label", label);
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that value goes
        // back to the caller as well.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        logger.log('D', "Stored ping %d in table %d", id, table);
        return id;
    }

    /**
     * Number of pings waiting in the PENDING table.
     */
    synchronized int count() {
        if (closed) {
            return 0;
        }
        // queryNumEntries returns a long, narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE, "tbl = ?",
                new String[]{String.valueOf(PENDING)});
    }

    /**
     * Pings of a table in timestamp order. A negative processorId or type matches any, and a limit
     * of 0 or less returns all.
     */
    synchronized List<CachedPing> query(int table, int processorId, int type, int limit, boolean oldestFirst) {
        List<CachedPing> result = new ArrayList<CachedPing>();
        if (closed) {
            return result;
        }
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT _id, processor, type, ts, payload, category, label FROM "
                + TABLE + " WHERE tbl = ?");
        args.add(String.valueOf(table));
        // Filters are added only for non-negative ids, and every value is bound as an argument,
        // not written into the SQL text.
        if (processorId >= 0) {
            sql.append(" AND processor = ?");
            args.add(String.valueOf(processorId));
        }
        if (type >= 0) {
            sql.append(" AND type = ?");
            args.add(String.valueOf(type));
        }
        // Ties on ts fall back to _id, so pings stored in the same millisecond keep insertion
        // order in either direction.
        sql.append(oldestFirst ? " ORDER BY ts ASC, _id ASC" : " ORDER BY ts DESC, _id DESC");
        // Example: query(PENDING, -1, 7, 10, true) gives the ten oldest type 7 pings of any
        // processor.
        if (limit > 0) {
            sql.append(" LIMIT ?");
            args.add(String.valueOf(limit));
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                result.add(new CachedPing(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2),
                        cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
            }
        } finally {
            // Closed in finally, so a failed row read does not leave the cursor open.
            cursor.close();
        }
        return result;
    }

    synchronized boolean remove(int table, long pingId) {
        if (closed) {
            return false;
        }
        // Table and id must both match, so removing an id from UPLOAD after it moved to PENDING
        // deletes nothing and returns false.
        return helper.getWritableDatabase().delete(TABLE, "tbl = ? AND _id = ?",
                new String[]{String.valueOf(table), String.valueOf(pingId)}) > 0;
    }

    synchronized void close() {
        // Set before the helper closes; because close holds the lock, a running insert or query
        // finishes first, and later calls return early.
        closed = true;
        helper.close();
    }

    /**
     * One stored ping. Its payload is the ping URL, or for type 7 the JSON values its processor
     * builds the URL from.
     */
    static class CachedPing {
        private final long pingId;
        private final int processorId;
        private final int type;
        private final long timestamp;
        private final String payload;
        /**
         * category holds the HTTP method for EventSender pings and the metadata type for SdkCore
         * pings; label holds EventSender's extra or SdkCore's event name.
         */
        private final String category;
        private final String label;

        CachedPing(long pingId, int processorId, int type, long timestamp, String payload, String category, String label) {
            this.pingId = pingId;
            this.processorId = processorId;
            this.type = type;
            this.timestamp = timestamp;
            this.payload = payload;
            this.category = category;
            this.label = label;
        }

        long getPingId() {
            return pingId;
        }

        int getProcessorId() {
            return processorId;
        }

        String getPayload() {
            return payload;
        }

        int getType() {
            return type;
        }

        long getTimestamp() {
            return timestamp;
        }

        String getCategory() {
            return category;
        }

        String getLabel() {
            return label;
        }
    }
}
