/*
 * Creates and opens the SQLite database that holds report events: one table with an auto-increment
 * id, a required event key, optional extra text and a timestamp. getInstance hands out one shared
 * helper, built under double-checked locking on a volatile field, so all callers use the same
 * database helper.
 */
package com.milavia.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReportDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "fun_report_sdk_v2.db";
    public static final int DB_VERSION = 1;

    public static final String TABLE_REPORT = "report_event";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_EVENT_KEY = "event_key";
    public static final String COLUMN_EXTRA_EVENTS = "event_extra_events";
    public static final String COLUMN_TIMESTAMP = "event_timestamp";

    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed helper to
     * other threads.
     */
    public volatile static ReportDbHelper instance;

    /**
     * Only the context from the first call that builds the helper is used; context arguments in
     * later calls are ignored.
     */
    public static ReportDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportDbHelper.class) {
                if (instance == null) {
                    instance = new ReportDbHelper(context);
                }
            }
        }
        return instance;
    }

    public ReportDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; the statement built is CREATE TABLE
     * report_event (_id INTEGER PRIMARY KEY AUTOINCREMENT , event_key TEXT NOT NULL ,
     * event_extra_events TEXT , event_timestamp LONG).
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TABLE_REPORT).append(" (");
        builder.append(COLUMN_ID).append(" INTEGER PRIMARY KEY").append(" AUTOINCREMENT").append(" ,");
        builder.append(COLUMN_EVENT_KEY).append(" TEXT NOT NULL").append(" ,");
        builder.append(COLUMN_EXTRA_EVENTS).append(" TEXT").append(" ,");
        builder.append(COLUMN_TIMESTAMP).append(" LONG");
        builder.append(")");
        db.execSQL(builder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
