/*
 * Stores and reads Apps entries in the gamedataconfig table through a Room database. The
 * constructor builds three statement adapters on the shared database handle: one inserts or
 * replaces full rows, one deletes by pkg, and one rewrites full rows matched by pkg. insertAll and
 * delete run their adapter inside a transaction that is marked successful only after the work
 * finishes, so a failure rolls back. The three query methods bind their arguments to a pooled
 * statement and copy every matching row into a new Apps with the same column-to-setter mapping.
 * Each query then closes the cursor and releases the statement in a finally block.
 */
package com.quick.gamebox.game.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quick.gamebox.game.model.Apps;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppsDaoImpl implements AppsDao {
  // Database handle shared by every adapter and query below; the write methods begin and end their
  // transactions on it.
  private final RoomDatabase __db;

  // Writes all thirteen columns of one Apps per execution; insertAll drives it over the whole
  // list.
  private final EntityInsertionAdapter<Apps> __insertionAdapterOfApps;

  // Matches on pkg alone, so every stored row whose pkg equals the entry's pkg is removed,
  // whatever its other columns hold.
  private final EntityDeletionOrUpdateAdapter<Apps> __deletionAdapterOfApps;

  // Rewrites all thirteen columns of the rows whose pkg matches; a fourteenth parameter supplies
  // that match value.
  private final EntityDeletionOrUpdateAdapter<Apps> __updateAdapterOfApps;

  public AppsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE makes a row that collides with an existing one on a uniqueness constraint
    // replace it instead of failing, so inserting an entry again refreshes its stored values.
    this.__insertionAdapterOfApps = new EntityInsertionAdapter<Apps>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `gamedataconfig` (`id`,`name`,`pkg`,`desc`,`rate`,`acrosscover`,`landcover`,`logo`,`type`,`apk_url`,`game_url`,`cloudType`,`cover`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Apps value) {
        // Parameter positions follow the column list in createQuery exactly; reordering either
        // side would store values in the wrong columns. String fields that are null are bound as
        // SQL NULL, while id, rate, type and cloudType are bound directly as numbers.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPkg() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPkg());
        }
        if (value.getDesc() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDesc());
        }
        // rate is written with bindDouble and read back with getDouble, so fractional values
        // survive the round trip.
        stmt.bindDouble(5, value.getRate());
        if (value.getAcrosscover() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAcrosscover());
        }
        if (value.getLandcover() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLandcover());
        }
        if (value.getLogo() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLogo());
        }
        // type is stored as an integer here, and getAppsByType filters on this column.
        stmt.bindLong(9, value.getType());
        if (value.getApk_url() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getApk_url());
        }
        if (value.getGame_url() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getGame_url());
        }
        stmt.bindLong(12, value.getCloudType());
        if (value.getCover() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCover());
        }
      }
    };
    this.__deletionAdapterOfApps = new EntityDeletionOrUpdateAdapter<Apps>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `gamedataconfig` WHERE `pkg` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Apps value) {
        // A null pkg binds NULL, and `pkg = NULL` is never true in SQL, so such an entry deletes
        // nothing.
        if (value.getPkg() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPkg());
        }
      }
    };
    // UPDATE OR ABORT makes a constraint violation abort the statement and undo its changes
    // instead of replacing other rows.
    this.__updateAdapterOfApps = new EntityDeletionOrUpdateAdapter<Apps>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `gamedataconfig` SET `id` = ?,`name` = ?,`pkg` = ?,`desc` = ?,`rate` = ?,`acrosscover` = ?,`landcover` = ?,`logo` = ?,`type` = ?,`apk_url` = ?,`game_url` = ?,`cloudType` = ?,`cover` = ? WHERE `pkg` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Apps value) {
        // Positions 1 to 13 mirror the insert binding column for column; only position 14 is
        // extra.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getPkg() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPkg());
        }
        if (value.getDesc() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDesc());
        }
        stmt.bindDouble(5, value.getRate());
        if (value.getAcrosscover() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAcrosscover());
        }
        if (value.getLandcover() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLandcover());
        }
        if (value.getLogo() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLogo());
        }
        stmt.bindLong(9, value.getType());
        if (value.getApk_url() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getApk_url());
        }
        if (value.getGame_url() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getGame_url());
        }
        stmt.bindLong(12, value.getCloudType());
        if (value.getCover() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCover());
        }
        // pkg is bound twice, at 3 for SET and at 14 for WHERE, with the same value, so the
        // matched row keeps its pkg and only the other columns change; a null pkg matches no row.
        if (value.getPkg() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPkg());
        }
      }
    };
  }

  // The whole batch runs in one transaction, so if any row fails, endTransaction in the finally
  // block rolls back the rows already inserted in this call. The returned list holds one row id
  // per input entry, in input order; three entries give three ids.
  @Override
  public List<Long> insertAll(List<Apps> apps) {
    // Fails fast if the caller is inside a suspending transaction, where this blocking transaction
    // must not be opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfApps.insertAndReturnIdsList(apps);
      // Marked successful only after every insert has returned; without this call endTransaction
      // rolls the batch back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows removed: 0 when no stored row has the entry's pkg, otherwise the
  // count of rows whose pkg matched.
  @Override
  public int delete(Apps app) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // _total collects the adapter's affected-row count; with a single entry it equals that one
      // result.
      int _total = 0;
      _total += __deletionAdapterOfApps.handle(app);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // The IN list is built at call time with one placeholder per element, so three packages produce
  // `IN(?,?,?)` bound at positions 1 to 3. pkgs must not be null, because its length is read
  // first.
  @Override
  public List<Apps> getAppsByPkgs(String[] pkgs) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM gamedataconfig WHERE pkg IN(");
    final int _inputSize = pkgs.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is taken from a pool keyed by argument count, so it has to be released in the
    // finally block below once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
    int _argIndex = 1;
    for (String _item : pkgs) {
      // A null element binds NULL, which IN never matches, so it adds no rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // The query runs on the calling thread, and the cursor must be closed on every path; the
    // finally block does that.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws here
      // instead of producing wrongly mapped rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
      final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfAcrosscover = CursorUtil.getColumnIndexOrThrow(_cursor, "acrosscover");
      final int _cursorIndexOfLandcover = CursorUtil.getColumnIndexOrThrow(_cursor, "landcover");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfApkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "apk_url");
      final int _cursorIndexOfGameUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "game_url");
      final int _cursorIndexOfCloudType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudType");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      // Capacity is preset to the row count so the list does not grow while filling. A package
      // repeated in the input still yields its rows once, because IN only tests membership.
      final List<Apps> _result = new ArrayList<Apps>(_cursor.getCount());
      // Each row fills a fresh Apps through the same setter mapping the other two queries use, so
      // a column added to the table needs changes in all three loops and in both binding methods.
      while(_cursor.moveToNext()) {
        final Apps _item_1;
        _item_1 = new Apps();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item_1.setName(_tmpName);
        final String _tmpPkg;
        _tmpPkg = _cursor.getString(_cursorIndexOfPkg);
        _item_1.setPkg(_tmpPkg);
        final String _tmpDesc;
        _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
        _item_1.setDesc(_tmpDesc);
        final double _tmpRate;
        _tmpRate = _cursor.getDouble(_cursorIndexOfRate);
        _item_1.setRate(_tmpRate);
        final String _tmpAcrosscover;
        _tmpAcrosscover = _cursor.getString(_cursorIndexOfAcrosscover);
        _item_1.setAcrosscover(_tmpAcrosscover);
        final String _tmpLandcover;
        _tmpLandcover = _cursor.getString(_cursorIndexOfLandcover);
        _item_1.setLandcover(_tmpLandcover);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item_1.setLogo(_tmpLogo);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item_1.setType(_tmpType);
        final String _tmpApk_url;
        _tmpApk_url = _cursor.getString(_cursorIndexOfApkUrl);
        _item_1.setApk_url(_tmpApk_url);
        final String _tmpGame_url;
        _tmpGame_url = _cursor.getString(_cursorIndexOfGameUrl);
        _item_1.setGame_url(_tmpGame_url);
        final int _tmpCloudType;
        _tmpCloudType = _cursor.getInt(_cursorIndexOfCloudType);
        _item_1.setCloudType(_tmpCloudType);
        final String _tmpCover;
        _tmpCover = _cursor.getString(_cursorIndexOfCover);
        _item_1.setCover(_tmpCover);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Runs even when mapping a row throws, so neither the cursor nor the pooled statement is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }

  // A single-value IN(?) matches exactly like `type = ?`; the result lists every row with that
  // type, or is empty when none has it.
  @Override
  public List<Apps> getAppsByType(int type) {
    final String _sql = "SELECT * FROM gamedataconfig WHERE type IN(?)";
    // One argument slot, filled at position 1 with the type as a long.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
      final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfAcrosscover = CursorUtil.getColumnIndexOrThrow(_cursor, "acrosscover");
      final int _cursorIndexOfLandcover = CursorUtil.getColumnIndexOrThrow(_cursor, "landcover");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfApkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "apk_url");
      final int _cursorIndexOfGameUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "game_url");
      final int _cursorIndexOfCloudType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudType");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final List<Apps> _result = new ArrayList<Apps>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Apps _item;
        _item = new Apps();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpPkg;
        _tmpPkg = _cursor.getString(_cursorIndexOfPkg);
        _item.setPkg(_tmpPkg);
        final String _tmpDesc;
        _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
        _item.setDesc(_tmpDesc);
        final double _tmpRate;
        _tmpRate = _cursor.getDouble(_cursorIndexOfRate);
        _item.setRate(_tmpRate);
        final String _tmpAcrosscover;
        _tmpAcrosscover = _cursor.getString(_cursorIndexOfAcrosscover);
        _item.setAcrosscover(_tmpAcrosscover);
        final String _tmpLandcover;
        _tmpLandcover = _cursor.getString(_cursorIndexOfLandcover);
        _item.setLandcover(_tmpLandcover);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpApk_url;
        _tmpApk_url = _cursor.getString(_cursorIndexOfApkUrl);
        _item.setApk_url(_tmpApk_url);
        final String _tmpGame_url;
        _tmpGame_url = _cursor.getString(_cursorIndexOfGameUrl);
        _item.setGame_url(_tmpGame_url);
        final int _tmpCloudType;
        _tmpCloudType = _cursor.getInt(_cursorIndexOfCloudType);
        _item.setCloudType(_tmpCloudType);
        final String _tmpCover;
        _tmpCover = _cursor.getString(_cursorIndexOfCover);
        _item.setCover(_tmpCover);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // SQLite concatenation wraps the input in `%` on both sides, so strInput "ball" becomes the
  // pattern `%ball%` and matches a name such as "Football". SQLite's default LIKE ignores case for
  // ASCII letters. An empty string gives `%%`, which matches every non-null name. A `%` or `_`
  // inside the input is not escaped and acts as a wildcard.
  @Override
  public List<Apps> getAppsLikeName(String strInput) {
    final String _sql = "SELECT * FROM gamedataconfig WHERE name LIKE '%' || ? || '%' ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null input makes the concatenated pattern NULL, so LIKE matches nothing and an empty list
    // is returned.
    if (strInput == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, strInput);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
      final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfAcrosscover = CursorUtil.getColumnIndexOrThrow(_cursor, "acrosscover");
      final int _cursorIndexOfLandcover = CursorUtil.getColumnIndexOrThrow(_cursor, "landcover");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfApkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "apk_url");
      final int _cursorIndexOfGameUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "game_url");
      final int _cursorIndexOfCloudType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudType");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final List<Apps> _result = new ArrayList<Apps>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Apps _item;
        _item = new Apps();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpPkg;
        _tmpPkg = _cursor.getString(_cursorIndexOfPkg);
        _item.setPkg(_tmpPkg);
        final String _tmpDesc;
        _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
        _item.setDesc(_tmpDesc);
        final double _tmpRate;
        _tmpRate = _cursor.getDouble(_cursorIndexOfRate);
        _item.setRate(_tmpRate);
        final String _tmpAcrosscover;
        _tmpAcrosscover = _cursor.getString(_cursorIndexOfAcrosscover);
        _item.setAcrosscover(_tmpAcrosscover);
        final String _tmpLandcover;
        _tmpLandcover = _cursor.getString(_cursorIndexOfLandcover);
        _item.setLandcover(_tmpLandcover);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpApk_url;
        _tmpApk_url = _cursor.getString(_cursorIndexOfApkUrl);
        _item.setApk_url(_tmpApk_url);
        final String _tmpGame_url;
        _tmpGame_url = _cursor.getString(_cursorIndexOfGameUrl);
        _item.setGame_url(_tmpGame_url);
        final int _tmpCloudType;
        _tmpCloudType = _cursor.getInt(_cursorIndexOfCloudType);
        _item.setCloudType(_tmpCloudType);
        final String _tmpCover;
        _tmpCover = _cursor.getString(_cursorIndexOfCover);
        _item.setCover(_tmpCover);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are freed even if building a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
