/*
 * Moves video records left in the legacy video.db into the current store kept by MediaPersistence.
 * Opening the legacy database through MediaDBHelper at version 10 makes SQLiteOpenHelper call
 * onUpgrade when the file was stored at an older version. That callback only records the old
 * version in sOldVersion and leaves the tables untouched. recoveryData then reads every row of the
 * legacy video table with the reader for that version (4 or 5), turns each row into a MediaEntity
 * and hands the list to MediaPersistence.insert. The database must be opened before the version
 * check, because sOldVersion is set only as a side effect of opening it.
 */
package com.zensavan.videoandsetting.provider.recovery;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;
import com.zensavan.videoandsetting.provider.utils.DateConverter;

import java.util.ArrayList;

public class RecoveryDBHelper {
    private static final String TAG = "RecoveryDBHelper";
    /**
     * Created lazily from the application context and then shared by recoveryData and both
     * readers.
     */
    private static MediaDBHelper sDBHelper;

    /**
     * Holds the version the legacy file had before this helper opened it, and is written only by
     * onUpgrade. 0 means no upgrade was seen, which makes recoveryData read nothing.
     */
    private static int sOldVersion = 0;

    private static MediaDBHelper getDBHelper() {
        if (sDBHelper == null) {
            sDBHelper = new MediaDBHelper(AppContextHolder.getContext());
        }
        return sDBHelper;
    }

    private static class MediaDBHelper extends SQLiteOpenHelper {
        /**
         * When a file stored at a lower version is opened, SQLiteOpenHelper calls onUpgrade and
         * then stores 10 as the file's version. Later opens therefore see no upgrade and recover
         * nothing.
         */
        private static final int DB_VERSION = 10;
        private static final String DB_MSG_NAME = "video.db";

        MediaDBHelper(Context context) {
            super(context, DB_MSG_NAME, null, DB_VERSION);
        }

        /**
         * A new file gets no table here, so sOldVersion stays 0 and recoveryData returns false.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            RecorderLog.logInfo(TAG, "onCreate");
        }

        /**
         * Captures oldVersion for recoveryData instead of migrating, so the old video table keeps
         * its old columns and is read with the projection for that version. For example, a file at
         * version 5 sets sOldVersion to 5, and recoveryData then uses selectV5All.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            RecorderLog.logInfo(TAG, "onUpgrade: oldVersion=" + oldVersion + " newVersion:" + newVersion);
            //更新逻辑
            sOldVersion = oldVersion;
        }
    }

    /***************************************v4*******************************************************/
    private static class MediaColumnsV4 implements BaseColumns {
        static final String TABLE_NAME = "video";
        static final String COLUMN_PATH = "path";
        static final String COLUMN_CREATE_TIME = "createTime";
        static final String COLUMN_DURATION = "duration";
        static final String COLUMN_WATERMARK = "watermark";
        static final String COLUMN_PROMOTED = "promoted";
        static final String COLUMN_AD_SET_ID = "adSetId";
        static final String COLUMN_AD_ID = "adId";
        static final String COLUMN_AD_NAME = "adName";
        static final String COLUMN_AD_DESC = "adDesc";
    }

    /**
     * Version 4 layout: it has a promoted flag and no businessAttribute or submittedPromoteUrl
     * column. The v4 reader derives businessAttribute from promoted and does not set
     * submittedPromoteUrl.
     */
    private static final String[] sV4DefaultProjection = new String[]{
            MediaColumnsV4._ID,
            MediaColumnsV4.COLUMN_PATH,
            MediaColumnsV4.COLUMN_CREATE_TIME,
            MediaColumnsV4.COLUMN_DURATION,
            MediaColumnsV4.COLUMN_WATERMARK,
            MediaColumnsV4.COLUMN_PROMOTED,
            MediaColumnsV4.COLUMN_AD_SET_ID,
            MediaColumnsV4.COLUMN_AD_ID,
            MediaColumnsV4.COLUMN_AD_NAME,
            MediaColumnsV4.COLUMN_AD_DESC
    };
    /***************************************v5*******************************************************/
    private static class MediaColumnsV5 implements BaseColumns {
        static final String TABLE_NAME = "video";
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
     * Version 5 layout: promoted is gone, and businessAttribute and submittedPromoteUrl are stored
     * directly under the same names as the current table's columns.
     */
    private static final String[] sV5DefaultProjection = new String[]{
            MediaColumnsV5._ID,
            MediaColumnsV5.COLUMN_PATH,
            MediaColumnsV5.COLUMN_CREATE_TIME,
            MediaColumnsV5.COLUMN_DURATION,
            MediaColumnsV5.COLUMN_WATERMARK,
            MediaColumnsV5.COLUMN_AD_SET_ID,
            MediaColumnsV5.COLUMN_AD_ID,
            MediaColumnsV5.COLUMN_AD_NAME,
            MediaColumnsV5.COLUMN_AD_DESC,
            MediaColumnsV5.COLUMN_BUSINESS_ATTRIBUTE,
            MediaColumnsV5.COLUMN_SUBMITTED_PROMOTE_URL
    };

    /**************************************public************************************************/
    public static boolean recoveryData() {
        // Opened only for its side effect: opening runs onCreate or onUpgrade, and that is what
        // sets sOldVersion before the switch below reads it.
        getDBHelper().getReadableDatabase();

        ArrayList<MediaEntity> list = null;

        RecorderLog.logInfo(TAG, "oldVersion:" + sOldVersion);
        // Only versions 4 and 5 have a reader. Any other value, including 0 for a new or already
        // current file, leaves list null.
        switch (sOldVersion) {
            case 4:
                list = selectV4All();
                break;
            case 5:
                list = selectV5All();
                break;
            default:
        }

        //not upgrade
        sOldVersion = 0;

        // sOldVersion was cleared just above, so a second call in the same process reads nothing.
        // True means at least one row was handed over; an empty table, a failed query or an
        // unknown version returns false.
        if (list != null && !list.isEmpty()) {
            RecorderLog.logInfo(TAG, "list:" + list.size());

            // Each record gets a new _id in the current table, because the legacy _ID is in the
            // projection but is never copied to the entity.
            MediaPersistence.insert(list);
            return true;
        }

        return false;
    }

    /**
     * Returns null when the query throws or the table is empty, otherwise one entity per row in
     * cursor order. It closes the shared database before returning, so the next caller reopens it.
     */
    private static synchronized ArrayList<MediaEntity> selectV4All() {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(MediaColumnsV4.TABLE_NAME,
                              sV4DefaultProjection,
                              null,
                              null,
                              null,
                              null,
                              null,
                              null);
        } catch (Exception e) {
        }
        // Query exceptions are swallowed above and leave cursor null. The database is closed here
        // because the finally block below is reached only when a cursor exists.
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
                mediaEntity.setPath(cursor.getString(cursor.getColumnIndex(MediaColumnsV4.COLUMN_PATH)));
                mediaEntity.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaColumnsV4.COLUMN_CREATE_TIME)));
                mediaEntity.setDurationMs(cursor.getLong(cursor.getColumnIndex(MediaColumnsV4.COLUMN_DURATION)));
                // Stored as an integer, and only exactly 1 reads as true.
                mediaEntity.setWatermark(cursor.getLong(cursor.getColumnIndex(MediaColumnsV4.COLUMN_WATERMARK))
                                                 == 1);
                mediaEntity.setAdSetId(cursor.getLong(cursor.getColumnIndex(MediaColumnsV4.COLUMN_AD_SET_ID)));
                // adId is stored as text and turned back into a long array by DateConverter.
                // MediaPersistence.insert writes it with the matching LongArrayToString.
                mediaEntity.setAdId(DateConverter.stringToLongArray(cursor.getString(cursor.getColumnIndex(
                        MediaColumnsV4.COLUMN_AD_ID))));
                mediaEntity.setAdName(cursor.getString(cursor.getColumnIndex(MediaColumnsV4.COLUMN_AD_NAME)));
                mediaEntity.setAdDesc(cursor.getString(cursor.getColumnIndex(MediaColumnsV4.COLUMN_AD_DESC)));
                // Version 4 has no businessAttribute column, so it is derived from promoted. For
                // example, promoted 1 gives businessAttribute 1, and promoted 0 or 2 gives 0.
                boolean promoted = cursor.getLong(cursor.getColumnIndex(MediaColumnsV4.COLUMN_PROMOTED)) == 1;
                mediaEntity.setBusinessAttribute(promoted ? 1 : 0);
                list.add(mediaEntity);
            }
            return list;
        } finally {
            // Closes the helper's shared connection. A later getWritableDatabase call opens it
            // again.
            cursor.close();
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Same flow and same null results as selectV4All, but for the version 5 columns.
     */
    private static synchronized ArrayList<MediaEntity> selectV5All() {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(MediaColumnsV5.TABLE_NAME,
                              sV5DefaultProjection,
                              null,
                              null,
                              null,
                              null,
                              null,
                              null);
        } catch (Exception e) {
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

            ArrayList<MediaEntity> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                MediaEntity mediaEntity = new MediaEntity();
                mediaEntity.setPath(cursor.getString(cursor.getColumnIndex(MediaColumnsV5.COLUMN_PATH)));
                mediaEntity.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaColumnsV5.COLUMN_CREATE_TIME)));
                mediaEntity.setDurationMs(cursor.getLong(cursor.getColumnIndex(MediaColumnsV5.COLUMN_DURATION)));
                mediaEntity.setWatermark(cursor.getLong(cursor.getColumnIndex(MediaColumnsV5.COLUMN_WATERMARK))
                                                 == 1);
                mediaEntity.setAdSetId(cursor.getLong(cursor.getColumnIndex(MediaColumnsV5.COLUMN_AD_SET_ID)));
                mediaEntity.setAdId(DateConverter.stringToLongArray(cursor.getString(cursor.getColumnIndex(
                        MediaColumnsV5.COLUMN_AD_ID))));
                mediaEntity.setAdName(cursor.getString(cursor.getColumnIndex(MediaColumnsV5.COLUMN_AD_NAME)));
                mediaEntity.setAdDesc(cursor.getString(cursor.getColumnIndex(MediaColumnsV5.COLUMN_AD_DESC)));

                // Copied as stored, with no mapping from a promoted flag.
                mediaEntity.setBusinessAttribute(cursor.getInt(cursor.getColumnIndex(MediaColumnsV5.COLUMN_BUSINESS_ATTRIBUTE)));
                // A stored 1 becomes true; any other value becomes false.
                mediaEntity.setSubmittedPromoteUrl(cursor.getInt(cursor.getColumnIndex(MediaColumnsV5.COLUMN_SUBMITTED_PROMOTE_URL))
                                                           == 1);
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
}
