/*
 * Keeps one SQLite row per recorded file path and maps each row to and from MediaEntity2 through
 * static methods. Every method goes through db(), which creates one shared helper on first use
 * from the application context. close() drops that helper, so the next call reopens the database.
 * Inserting a path that is already stored replaces its row. Reads come back newest first by
 * create_time. The ad id array is stored as one text column through LongArrayCodec and parsed back
 * on read.
 */
package com.zensavan.media.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zensavan.media.LongArrayCodec;
import com.zensavan.media.MediaEntity2;
import com.zensavan.util.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorder's database of recorded videos and images ("recorder_media.db", table "records"),
 * one row per file path.
 */
public class RecordRepository {
    private static final String TABLE = "records";
    /**
     * Null until the first db() call and again after close(); both methods lock on the class, so
     * only one helper exists at a time.
     */
    private static DbHelper sHelper;

    /**
     * Reads use the writable database as well, so one open connection serves every method.
     */
    private static synchronized SQLiteDatabase db() {
        if (sHelper == null) {
            sHelper = new DbHelper(AppContextHolder.getContext());
        }
        return sHelper.getWritableDatabase();
    }

    /** Closes the database; the next call opens it again. */
    public static synchronized void close() {
        if (sHelper != null) {
            sHelper.close();
            // Clearing the field makes the next db() build a fresh helper instead of reusing the
            // closed one.
            sHelper = null;
        }
    }

    public static long insertRecord(MediaEntity2 record) {
        ContentValues values = new ContentValues();
        values.put("path", record.getPath());
        values.put("create_time", record.getCreateTime());
        values.put("duration_ms", record.getDurationMs());
        // SQLite has no boolean type, so flags are stored as 1 or 0; query() reads any nonzero
        // value as true.
        values.put("watermark", record.isWatermark() ? 1 : 0);
        values.put("business_attribute", record.getBusinessAttribute());
        values.put("ad_set_id", record.getAdSetId());
        // A null array stays SQL NULL, so query() gives null back rather than an empty array.
        values.put("ad_ids", record.getAdIds() == null ? null : LongArrayCodec.joinLongArray(record.getAdIds()));
        values.put("ad_name", record.getAdName());
        values.put("ad_desc", record.getAdDesc());
        values.put("submitted_promote_url", record.isSubmittedPromoteUrl() ? 1 : 0);
        // Because path is UNIQUE, CONFLICT_REPLACE deletes the old row for the same path and
        // inserts a new one, which gets a new _id under AUTOINCREMENT. Returns the new row id, or
        // -1 on failure.
        return db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static int removeRecordByPath(String path) {
        // Returns the number of rows deleted, 0 when the path has no record.
        return db().delete(TABLE, "path=?", new String[]{path});
    }

    public static int deleteRecords(List<String> paths) {
        int count = 0;
        SQLiteDatabase db = db();
        // One transaction means either every delete commits or, if one throws, none does. An empty
        // list commits nothing and returns 0.
        db.beginTransaction();
        try {
            for (String path : paths) {
                count += db.delete(TABLE, "path=?", new String[]{path});
            }
            // Without this mark, endTransaction rolls every delete back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public static MediaEntity2 getRecordByPath(String path) {
        // Path is UNIQUE, so at most one row can match.
        List<MediaEntity2> list = query("path=?", new String[]{path});
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<MediaEntity2> getAllRecords() {
        return query(null, null);
    }

    private static List<MediaEntity2> query(String selection, String[] args) {
        List<MediaEntity2> result = new ArrayList<>();
        // A null selection returns all rows. Try-with-resources closes the cursor even when
        // getColumnIndexOrThrow throws for a missing column.
        try (Cursor c = db().query(TABLE, null, selection, args, null, null, "create_time DESC")) {
            while (c.moveToNext()) {
                MediaEntity2 record = new MediaEntity2();
                record.setRowId(c.getInt(c.getColumnIndexOrThrow("_id")));
                record.setPath(c.getString(c.getColumnIndexOrThrow("path")));
                record.setCreateTime(c.getLong(c.getColumnIndexOrThrow("create_time")));
                record.setDurationMs(c.getLong(c.getColumnIndexOrThrow("duration_ms")));
                record.setWatermark(c.getInt(c.getColumnIndexOrThrow("watermark")) != 0);
                record.setBusinessAttribute(c.getInt(c.getColumnIndexOrThrow("business_attribute")));
                record.setAdSetId(c.getLong(c.getColumnIndexOrThrow("ad_set_id")));
                String adIds = c.getString(c.getColumnIndexOrThrow("ad_ids"));
                record.setAdIds(adIds == null ? null : LongArrayCodec.parseLongArray(adIds));
                record.setAdName(c.getString(c.getColumnIndexOrThrow("ad_name")));
                record.setAdDesc(c.getString(c.getColumnIndexOrThrow("ad_desc")));
                record.setSubmittedPromoteUrl(c.getInt(c.getColumnIndexOrThrow("submitted_promote_url")) != 0);
                result.add(record);
            }
        }
        return result;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Version 1: onCreate runs only when the database file does not exist yet.
            super(context, "recorder_media.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE NOT NULL path column enforces the one-row-per-path rule that
            // insertRecord's replace relies on.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "path TEXT NOT NULL UNIQUE, create_time INTEGER, duration_ms INTEGER, "
                    + "watermark INTEGER, business_attribute INTEGER, ad_set_id INTEGER, ad_ids TEXT, "
                    + "ad_name TEXT, ad_desc TEXT, submitted_promote_url INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
