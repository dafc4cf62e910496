/*
 * Builds the Room open helper for a single-table database and hands out one lazily built AppsDao.
 * createOpenHelper wraps a RoomOpenHelper delegate at schema version 7. On first creation the
 * delegate runs CREATE_APPS and records IDENTITY_HASH in room_master_table. On every open it
 * stores the database and starts invalidation tracking, and after a migration it checks the live
 * gamedataconfig table against the expected columns. createInvalidationTracker watches that same
 * table, clearAllTables empties it, and getAppsDao builds its DAO once per database instance.
 */
package com.quick.gamebox.game.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of {@link AppDataBase} (what Room's annotation processor would generate):
 * one table, `gamedataconfig`, keyed by `pkg`, with the columns AppsDaoImpl binds and reads.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDataBase_Impl extends AppDataBase {
  // pkg is the primary key, so two rows with the same package cannot coexist. id, rate, type and
  // cloudType are NOT NULL while the text columns allow null; onValidateSchema must list the same
  // names, types, nullability and key position, or validation fails.
  private static final String CREATE_APPS = "CREATE TABLE IF NOT EXISTS `gamedataconfig` (`id` INTEGER NOT NULL, `name` TEXT, `pkg` TEXT NOT NULL, `desc` TEXT, `rate` REAL NOT NULL, `acrosscover` TEXT, `landcover` TEXT, `logo` TEXT, `type` INTEGER NOT NULL, `apk_url` TEXT, `game_url` TEXT, `cloudType` INTEGER NOT NULL, `cover` TEXT, PRIMARY KEY(`pkg`))";

  // Written into room_master_table when the tables are created, and passed to RoomOpenHelper as
  // both the identity hash and the legacy hash, so it has to change together with CREATE_APPS.
  private static final String IDENTITY_HASH = "6d0e0a4c3c1d5c9a2b7f8e1d4a3b2c10";

  // volatile so the double-checked locking in getAppsDao publishes a fully built DAO to other
  // threads.
  private volatile AppsDao _appsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 7 is the schema version RoomOpenHelper compares with the stored one to decide whether to
    // create, migrate or just open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL(CREATE_APPS);
        // The master table keeps a single row with id 42; INSERT OR REPLACE keeps it at one row if
        // creation runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the data table is dropped; room_master_table is not touched here.
        _db.execSQL("DROP TABLE IF EXISTS `gamedataconfig`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added through the database builder and is null when none
        // were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first so the invalidation tracker and the onOpen callbacks below work against the
        // opened database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops Room's FTS content-sync triggers before migrating; onPostMigrate has nothing to
        // recreate because this schema declares no FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape of gamedataconfig, column by column: name, SQL type, NOT NULL flag and
        // primary-key position (pkg is 1, every other column 0). TableInfo.read loads the live
        // table below and the two are compared with equals; any difference returns a failed result
        // whose message prints both shapes.
        final HashMap<String, TableInfo.Column> _columnsApps = new HashMap<String, TableInfo.Column>(13);
        _columnsApps.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("pkg", new TableInfo.Column("pkg", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("rate", new TableInfo.Column("rate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("acrosscover", new TableInfo.Column("acrosscover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("landcover", new TableInfo.Column("landcover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("logo", new TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("apk_url", new TableInfo.Column("apk_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("game_url", new TableInfo.Column("game_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("cloudType", new TableInfo.Column("cloudType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets: the expected table has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysApps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApps = new TableInfo("gamedataconfig", _columnsApps, _foreignKeysApps, _indicesApps);
        final TableInfo _existingApps = TableInfo.read(_db, "gamedataconfig");
        if (!_infoApps.equals(_existingApps)) {
          return new RoomOpenHelper.ValidationResult(false, "gamedataconfig(com.quick.gamebox.game.model.Apps).\n"
                  + " Expected:\n" + _infoApps + "\n"
                  + " Found:\n" + _existingApps);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The helper config carries the builder's context and file name, with the RoomOpenHelper as
    // callback, so create, upgrade and open events all route through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views, so invalidation is keyed only by the table name
    // gamedataconfig, and observers of that table hear about every write to it.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "gamedataconfig");
  }

  @Override
  public void clearAllTables() {
    // Rejected on the main thread because the delete, checkpoint and VACUUM below block on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction, and the finally block always ends it, even when the
      // delete throws.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `gamedataconfig`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the freed pages into the main file
      // and VACUUM then shrinks it. VACUUM is skipped while an outer transaction is still open,
      // since SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AppsDao getAppsDao() {
    // Fast path without locking once the DAO exists; the synchronized block re-checks, so two
    // racing first callers still share one AppsDaoImpl.
    if (_appsDao != null) {
      return _appsDao;
    } else {
      synchronized (this) {
        if (_appsDao == null) {
          _appsDao = new AppsDaoImpl(this);
        }
        return _appsDao;
      }
    }
  }
}
