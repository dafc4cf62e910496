/*
 * Stores video records in the video_v2 table of video_v2.db and reads, renames, flags and deletes
 * them by file path. Each public method is synchronized on the class and opens the database
 * through the lazily created shared MediaDBHelper. It does its work and closes the database before
 * returning, so no connection stays open between calls, and the lock keeps one call from closing
 * the database while another is using it. Rows map to MediaEntity field by field: booleans are
 * stored as 1 or 0, and the adId array is stored as text through DateConverter. The path column is
 * the lookup key for every query, update and delete, although the schema does not make it unique.
 */
package com.zensavan.videoandsetting.provider.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.utils.DateConverter;

import java.util.ArrayList;
import java.util.List;

public class MediaPersistence {
    private static final String TAG = "MediaPersistence";
    /**
     * Created on first use from the application context and kept for the life of the process.
     * Closing its database in each method does not discard the helper.
     */
    private static MediaDBHelper sDBHelper;

    private static MediaDBHelper getDBHelper() {
        if (sDBHelper == null) {
            sDBHelper = new MediaDBHelper(AppContextHolder.getContext());
        }
        return sDBHelper;
    }

    private static class MediaDBHelper extends SQLiteOpenHelper {
        /**
         * The table is built only by onCreate, when the file is new. onUpgrade does nothing, so an
         * existing file keeps the columns it was created with.
         */
        private static final int DB_VERSION = 1;
        private static final String DB_MSG_NAME = "video_v2.db";

        MediaDBHelper(Context context) {
            super(context, DB_MSG_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // insert binds its positional VALUES parameters in this column order, so reordering or
            // adding columns changes which value lands in which column. Binding NULL to the
            // INTEGER PRIMARY KEY AUTOINCREMENT _ID column makes SQLite assign a new id. path has
            // no UNIQUE constraint, so several rows can share one path.
            db.execSQL("CREATE TABLE "
                               + MediaColumns.TABLE_NAME + " ("
                               + BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                               + MediaColumns.COLUMN_PATH + " TEXT, "
                               + MediaColumns.COLUMN_CREATE_TIME + " INTEGER NOT NULL, "
                               + MediaColumns.COLUMN_DURATION + " INTEGER NOT NULL, "
                               + MediaColumns.COLUMN_WATERMARK + " INTEGER NOT NULL, "
                               + MediaColumns.COLUMN_AD_SET_ID + " INTEGER NOT NULL, "
                               + MediaColumns.COLUMN_AD_ID + " TEXT, "
                               + MediaColumns.COLUMN_AD_NAME + " TEXT, "
                               + MediaColumns.COLUMN_AD_DESC + " TEXT, "
                               + MediaColumns.COLUMN_BUSINESS_ATTRIBUTE + " INTEGER NOT NULL, "
                               + MediaColumns.COLUMN_SUBMITTED_PROMOTE_URL + " INTEGER NOT NULL"
                               + ")");
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static class MediaColumns implements BaseColumns {
        static final String TABLE_NAME = "video_v2";
        static final String COLUMN_PATH = "path";
        static final String COLUMN_CREATE_TIME = "createTime";
        static final String COLUMN_DURATION = "duration";
        static final String COLUMN_WATERMARK = "watermark";
        static final String COLUMN_AD_SET_ID = "adSetId";
        static final String COLUMN_AD_ID = "adId";
        static final String COLUMN_AD_NAME = "adName";
        static final String COLUMN_AD_DESC = "adDesc";
        static final String COLUMN_BUSINESS_ATTRIBUTE = "businessAttribute";
        static final String COLUMN_SUBMITTED_PROMOTE_URL = "submittedPromoteUrl";
    }

    /**
     * Shared by selectAll and select. Both read each column by name, so the order of this array is
     * not relied on.
     */
    private static final String[] sDefaultProjection = new String[]{
            MediaColumns._ID,
            MediaColumns.COLUMN_PATH,
            MediaColumns.COLUMN_CREATE_TIME,
            MediaColumns.COLUMN_DURATION,
            MediaColumns.COLUMN_WATERMARK,
            MediaColumns.COLUMN_AD_SET_ID,
            MediaColumns.COLUMN_AD_ID,
            MediaColumns.COLUMN_AD_NAME,
            MediaColumns.COLUMN_AD_DESC,
            MediaColumns.COLUMN_BUSINESS_ATTRIBUTE,
            MediaColumns.COLUMN_SUBMITTED_PROMOTE_URL
    };

    /**
     * Wraps the entity in a one-item list and returns that call's row id.
     */
    public static synchronized long insert(MediaEntity mediaEntity) {
        ArrayList<MediaEntity> listMediaEntity = new ArrayList<>();
        listMediaEntity.add(mediaEntity);

        return insert(listMediaEntity);
    }

    /**
     * Writes every entity with one compiled statement inside one transaction. It returns the row
     * id of the last inserted row, or -1 when the list is empty.
     */
    public static synchronized long insert(List<MediaEntity> listMediaEntity) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long rowId = -1;
        try {
            // If SQLiteDatabaseCorruptException is caught, the transaction is never marked
            // successful, so endTransaction rolls back every row written so far. Any other
            // exception leaves the method after the finally block has ended the transaction
            // unsuccessfully and closed the database.
            db.beginTransaction();

            // VALUES without a column list depends on the eleven columns of onCreate, in order.
            // Parameter 1 (_ID) is never bound, so it stays NULL and SQLite assigns the id.
            SQLiteStatement statement = db.compileStatement("INSERT INTO "
                                                                    + MediaColumns.TABLE_NAME
                                                                    + " VALUES(?,?,?,?,?,?,?,?,?,?,?)");
            for (MediaEntity mediaEntity : listMediaEntity) {
                // Clears the previous entity's values, so nothing carries over between rows and
                // parameter 1 stays NULL.
                statement.clearBindings();
                // bindString rejects null with IllegalArgumentException, so a null path, adName,
                // adDesc or adId string is bound as NULL instead.
                bindStringOrNull(statement, 2, mediaEntity.getPath());
                statement.bindLong(3, mediaEntity.getCreateTime());
                statement.bindLong(4, mediaEntity.getDurationMs());
                statement.bindLong(5, mediaEntity.isWatermark() ? 1 : 0);
                statement.bindLong(6, mediaEntity.getAdSetId());
                // The adId array is stored as text; selectAll and select turn it back with
                // stringToLongArray.
                bindStringOrNull(statement, 7, DateConverter.LongArrayToString(mediaEntity.getAdId()));
                bindStringOrNull(statement, 8, mediaEntity.getAdName());
                bindStringOrNull(statement, 9, mediaEntity.getAdDesc());
                statement.bindLong(10, mediaEntity.getBusinessAttribute());
                statement.bindLong(11, mediaEntity.isSubmittedPromoteUrl() ? 1 : 0);
                // Only the last id is kept. For example, three entities given ids 7, 8 and 9
                // return 9.
                rowId = statement.executeInsert();
            }

            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException e) {
            RecorderLog.logInfo(TAG, "save data error e=" + e.getMessage());
        } finally {
            db.endTransaction();
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }
        return rowId;
    }

    private static void bindStringOrNull(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Returns every row, or null when the table is empty or the query throws
     * IllegalArgumentException; other query exceptions are not caught. There is no ORDER BY, so
     * rows come back in the order SQLite yields them.
     */
    public static synchronized ArrayList<MediaEntity> selectAll() {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(MediaColumns.TABLE_NAME,
                              sDefaultProjection,
                              null,
                              null,
                              null,
                              null,
                              null,
                              null);
        } catch (IllegalArgumentException e) {
        }
        // Closed here because the finally block below is reached only when a cursor exists.
        if (cursor == null) {
            try {
                db.close();
            } catch (Exception ignore) {
            }
            return null;
        }
        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            ArrayList<MediaEntity> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                MediaEntity mediaEntity = new MediaEntity();
                mediaEntity.set_id(cursor.getInt(cursor.getColumnIndex(MediaColumns._ID)));
                mediaEntity.setPath(cursor.getString(cursor.getColumnIndex(MediaColumns.COLUMN_PATH)));
                mediaEntity.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_CREATE_TIME)));
                mediaEntity.setDurationMs(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_DURATION)));
                // Only a stored 1 reads as true, and the same rule applies to submittedPromoteUrl
                // below.
                mediaEntity.setWatermark(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_WATERMARK)) == 1);
                mediaEntity.setAdSetId(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_AD_SET_ID)));
                mediaEntity.setAdId(DateConverter.stringToLongArray(cursor.getString(cursor.getColumnIndex(MediaColumns.COLUMN_AD_ID))));
                mediaEntity.setAdName(cursor.getString(cursor.getColumnIndex(MediaColumns.COLUMN_AD_NAME)));
                mediaEntity.setAdDesc(cursor.getString(cursor.getColumnIndex(MediaColumns.COLUMN_AD_DESC)));
                mediaEntity.setBusinessAttribute(cursor.getInt(cursor.getColumnIndex(MediaColumns.COLUMN_BUSINESS_ATTRIBUTE)));
                mediaEntity.setSubmittedPromoteUrl(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_SUBMITTED_PROMOTE_URL)) == 1);
                list.add(mediaEntity);
            }
            return list;
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns null when no row has this path. When several rows match, each pass replaces the
     * entity, so the last row the cursor yields is returned.
     */
    public static synchronized MediaEntity select(String path) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        String whereClause = MediaColumns.COLUMN_PATH + "=?";
        String[] whereArgs = new String[]{path};
        Cursor cursor = null;
        try {
            cursor = db.query(MediaColumns.TABLE_NAME,
                              sDefaultProjection,
                              whereClause,
                              whereArgs,
                              null,
                              null,
                              null,
                              null);
        } catch (IllegalArgumentException e) {
        }
        if (cursor == null) {
            try {
                db.close();
            } catch (Exception ignore) {
            }
            return null;
        }

        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            MediaEntity mediaEntity = null;
            while (cursor.moveToNext()) {
                mediaEntity = new MediaEntity();
                mediaEntity.set_id(cursor.getInt(cursor.getColumnIndex(MediaColumns._ID)));
                mediaEntity.setPath(cursor.getString(cursor.getColumnIndex(MediaColumns.COLUMN_PATH)));
                mediaEntity.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_CREATE_TIME)));
                mediaEntity.setDurationMs(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_DURATION)));
                mediaEntity.setWatermark(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_WATERMARK)) == 1);
                mediaEntity.setAdSetId(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_AD_SET_ID)));
                mediaEntity.setAdId(DateConverter.stringToLongArray(cursor.getString(cursor.getColumnIndex(MediaColumns.COLUMN_AD_ID))));
                mediaEntity.setAdName(cursor.getString(cursor.getColumnIndex(MediaColumns.COLUMN_AD_NAME)));
                mediaEntity.setAdDesc(cursor.getString(cursor.getColumnIndex(MediaColumns.COLUMN_AD_DESC)));
                mediaEntity.setBusinessAttribute(cursor.getInt(cursor.getColumnIndex(MediaColumns.COLUMN_BUSINESS_ATTRIBUTE)));
                mediaEntity.setSubmittedPromoteUrl(cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_SUBMITTED_PROMOTE_URL)) == 1);
            }
            return mediaEntity;
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Wraps one path in a list and returns the list form's result.
     */
    public static synchronized long delete(String path) {
        ArrayList<String> listPath = new ArrayList<>();
        listPath.add(path);

        return delete(listPath);
    }

    /**
     * Deletes the rows for each path in one transaction. The result is the number of rows removed
     * for the last path only, or -1 for an empty list. For example, paths a (2 matching rows) then
     * b (none) return 0.
     */
    public static synchronized long delete(ArrayList<String> listPath) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long rowId = -1;
        try {
            db.beginTransaction();

            SQLiteStatement statement = db.compileStatement("DELETE FROM "
                                                                    + MediaColumns.TABLE_NAME
                                                                    + " where path=?");
            for (String path : listPath) {
                statement.clearBindings();
                // bindString throws IllegalArgumentException for a null path. That exception
                // leaves the method after the finally block ends the transaction unsuccessfully,
                // which rolls back any deletes already made.
                statement.bindString(1, path);
                rowId = statement.executeUpdateDelete();
            }

            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException e) {
            RecorderLog.logInfo(TAG, "save data error e=" + e.getMessage());
        } finally {
            db.endTransaction();
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }
        return rowId;
    }

    /**
     * Renames every row whose path equals oldPath in a single statement without an explicit
     * transaction. It returns the number of rows changed, which is 0 when none match.
     */
    public static synchronized int update(String oldPath, String newPath) {
        int result = 0;

        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MediaColumns.COLUMN_PATH, newPath);
        result = db.update(MediaColumns.TABLE_NAME, cv, MediaColumns.COLUMN_PATH + "=?", new String[]{oldPath});

        try {
            db.close();
        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * Stores the flag as 1 or 0 on every row with this path and returns the number of rows
     * changed.
     */
    public static synchronized int updateSubmittedPromoteUrl(String path, boolean isSubmittedPromoteUrl) {
        int result = 0;

        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MediaColumns.COLUMN_SUBMITTED_PROMOTE_URL, isSubmittedPromoteUrl ? 1 : 0);
        result = db.update(MediaColumns.TABLE_NAME, cv, MediaColumns.COLUMN_PATH + "=?", new String[]{path});

        try {
            db.close();
        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * 根据path判断是否带水印，true：带水印
     */
    public static synchronized boolean isHaveWaterMark(String path) {
        // Stays false when no row matches or when the query throws IllegalArgumentException.
        boolean isHaveWaterMark = false;
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        String[] columns = new String[]{MediaColumns.COLUMN_WATERMARK};
        String whereClause = MediaColumns.COLUMN_PATH + "=?";
        String[] whereArgs = new String[]{path};
        Cursor cursor = null;
        try {
            cursor = db.query(MediaColumns.TABLE_NAME,
                              columns,
                              whereClause,
                              whereArgs,
                              null,
                              null,
                              null,
                              null);
        } catch (IllegalArgumentException e) {
        }
        if (cursor == null) {
            try {
                db.close();
            } catch (Exception ignore) {
            }
            return false;
        }
        try {
            if (cursor.getCount() == 0) {
                return false;
            }
            // the last matching row decides the result
            while (cursor.moveToNext()) {
                isHaveWaterMark = cursor.getLong(cursor.getColumnIndex(MediaColumns.COLUMN_WATERMARK)) == 1;
            }
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }
        return isHaveWaterMark;
    }
}
