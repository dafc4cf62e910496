/*
 * Declares the Room database that holds the Apps entity at schema version 7, exposes its AppsDao,
 * and provides a 6-to-7 migration that adds a userconfig table; exportSchema is off, so no schema
 * file is written.
 */
package com.quick.gamebox.game.dao;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.quick.gamebox.game.model.Apps;

@Database(entities = {Apps.class}, version = 7, exportSchema = false)
public abstract class AppDataBase extends RoomDatabase {
    public abstract AppsDao getAppsDao();

    // The migration only creates userconfig if it is absent and leaves existing tables untouched;
    // userId is the primary key.
    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // 创建新表
            String query = "CREATE TABLE IF NOT EXISTS userconfig (" +
                    "userId TEXT NOT NULL," +
                    "userName TEXT," +
                    "sex TEXT," +
                    "avatar TEXT, " +
                    "vipType INTEGER NOT NULL DEFAULT null," +
                    "vipExpirationTime INTEGER NOT NULL DEFAULT null," +
                    "totalAwardedDays INTEGER NOT NULL DEFAULT null," +
                    "inviteTimes INTEGER NOT NULL DEFAULT null," +
                    "type TEXT," +
                    "PRIMARY KEY(userId))";
            database.execSQL(query);
        }
    };


}
