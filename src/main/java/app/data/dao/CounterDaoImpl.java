/*
 * Implements CounterDao on Room by mapping each Counter field to a column of the counters table.
 * The constructor prepares one adapter or shared statement per write. insert, update and deleteAll
 * each run their statement inside a transaction that commits only once setTransactionSuccessful is
 * reached, so an exception leaves the table as it was. getAll runs a pooled read query, finds
 * every column by name, and copies each row into a new Counter through its setters. The one
 * RoomDatabase passed in is held for all calls.
 */
package app.data.dao;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CounterDaoImpl implements CounterDao {
  // Database every statement and transaction goes through; each public method opens its own
  // transaction or query on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Counter> __insertionAdapterOfCounter;

  private final EntityDeletionOrUpdateAdapter<Counter> __deletionAdapterOfCounter;

  private final EntityDeletionOrUpdateAdapter<Counter> __updateAdapterOfCounter;

  // One compiled DELETE reused across calls; each acquire must be paired with a release, which
  // deleteAll does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CounterDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCounter = new EntityInsertionAdapter<Counter>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL instead of an id of 0, the value isNew() uses for unsaved rows,
        // so id 0 goes in as NULL while id 7 goes in as 7. OR ABORT makes a constraint conflict
        // fail the statement with an exception instead of replacing the existing row.
        return "INSERT OR ABORT INTO `counters` (`id`,`chipNo`,`timestamp`,`wakeUps`,`opens`,`closes`,`status`,`appTime`,`fwVersion`,`hwRevision`,`productId`,`productName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Counter entity) {
        // Parameter positions follow the column list in createQuery: 1 is id and 12 is
        // productName. Reordering one side without the other shifts values into the wrong columns.
        statement.bindLong(1, entity.getId());
        // Null strings go through bindNull, because bindString does not accept null.
        if (entity.getChipNo() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getChipNo());
        }
        statement.bindLong(3, entity.getTimestamp());
        // int counts are widened to long for binding and read back later with getInt.
        statement.bindLong(4, entity.getWakeUps());
        statement.bindLong(5, entity.getOpens());
        statement.bindLong(6, entity.getCloses());
        statement.bindLong(7, entity.getStatus());
        statement.bindLong(8, entity.getAppTime());
        statement.bindLong(9, entity.getFwVersion());
        statement.bindLong(10, entity.getHwRevision());
        statement.bindLong(11, entity.getProductId());
        if (entity.getProductName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getProductName());
        }
      }
    };
    // Built but not used by any method of CounterDao
    this.__deletionAdapterOfCounter = new EntityDeletionOrUpdateAdapter<Counter>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `counters` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Counter entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfCounter = new EntityDeletionOrUpdateAdapter<Counter>(__db) {
      @Override
      public String createQuery() {
        // Overwrites every column, id included, of the row whose id equals the entity's id. If no
        // row has that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `counters` SET `id` = ?,`chipNo` = ?,`timestamp` = ?,`wakeUps` = ?,`opens` = ?,`closes` = ?,`status` = ?,`appTime` = ?,`fwVersion` = ?,`hwRevision` = ?,`productId` = ?,`productName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Counter entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getChipNo() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getChipNo());
        }
        statement.bindLong(3, entity.getTimestamp());
        statement.bindLong(4, entity.getWakeUps());
        statement.bindLong(5, entity.getOpens());
        statement.bindLong(6, entity.getCloses());
        statement.bindLong(7, entity.getStatus());
        statement.bindLong(8, entity.getAppTime());
        statement.bindLong(9, entity.getFwVersion());
        statement.bindLong(10, entity.getHwRevision());
        statement.bindLong(11, entity.getProductId());
        if (entity.getProductName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getProductName());
        }
        // Same id as position 1, so this statement never moves a row to a different key.
        statement.bindLong(13, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM counters";
        return _query;
      }
    };
  }

  // Lists the type converters this DAO needs: none, since every field binds directly as a long, a
  // string or null.
  public static List getRequiredConverters() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public void deleteAll() {
    // Room's guard that throws if this blocking call is made while a suspending (coroutine)
    // transaction is active in a way it does not allow.
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction; the release in finally hands it back even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; on an empty table this succeeds and deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Commits if setTransactionSuccessful was reached, otherwise rolls the delete back.
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public long insert(final Counter counter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite reports for the inserted row. Nothing here writes that id back
      // into the Counter, so the caller must call setId itself if the object is used again.
      final long _result = __insertionAdapterOfCounter.insertAndReturnId(counter);
      __db.setTransactionSuccessful();
      // The value is fixed inside the try, but the commit in finally runs before the caller
      // receives it.
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Counter counter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds and executes the UPDATE; the affected-row count it returns is dropped, so callers
      // cannot tell whether a row matched.
      __updateAdapterOfCounter.handle(counter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Counter> getAll() {
    // Oldest timestamp first; rows with equal timestamps come back in no defined order.
    final String _sql = "SELECT * FROM counters ORDER BY timestamp ASC";
    // Pooled query with zero bound arguments, returned to the pool in finally after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for no cursor copy, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter; a missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChipNo = CursorUtil.getColumnIndexOrThrow(_cursor, "chipNo");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfWakeUps = CursorUtil.getColumnIndexOrThrow(_cursor, "wakeUps");
      final int _cursorIndexOfOpens = CursorUtil.getColumnIndexOrThrow(_cursor, "opens");
      final int _cursorIndexOfCloses = CursorUtil.getColumnIndexOrThrow(_cursor, "closes");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAppTime = CursorUtil.getColumnIndexOrThrow(_cursor, "appTime");
      final int _cursorIndexOfFwVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "fwVersion");
      final int _cursorIndexOfHwRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "hwRevision");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
      // Pre-sized to the row count; an empty table yields an empty list, never null.
      final List<Counter> _result = new ArrayList<Counter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Counter _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpChipNo;
        // Only chipNo and productName are checked for NULL; the numeric columns are read directly.
        if (_cursor.isNull(_cursorIndexOfChipNo)) {
          _tmpChipNo = null;
        } else {
          _tmpChipNo = _cursor.getString(_cursorIndexOfChipNo);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpWakeUps;
        _tmpWakeUps = _cursor.getInt(_cursorIndexOfWakeUps);
        final int _tmpOpens;
        _tmpOpens = _cursor.getInt(_cursorIndexOfOpens);
        final int _tmpCloses;
        _tmpCloses = _cursor.getInt(_cursorIndexOfCloses);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final long _tmpAppTime;
        _tmpAppTime = _cursor.getLong(_cursorIndexOfAppTime);
        final int _tmpFwVersion;
        _tmpFwVersion = _cursor.getInt(_cursorIndexOfFwVersion);
        final long _tmpHwRevision;
        _tmpHwRevision = _cursor.getLong(_cursorIndexOfHwRevision);
        final long _tmpProductId;
        _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
        final String _tmpProductName;
        if (_cursor.isNull(_cursorIndexOfProductName)) {
          _tmpProductName = null;
        } else {
          _tmpProductName = _cursor.getString(_cursorIndexOfProductName);
        }
        // Built through the no-argument constructor and setters, so the id read from the row is
        // kept and isNew() reflects it.
        _item = new Counter();
        _item.setId(_tmpId);
        _item.setChipNo(_tmpChipNo);
        _item.setTimestamp(_tmpTimestamp);
        _item.setWakeUps(_tmpWakeUps);
        _item.setOpens(_tmpOpens);
        _item.setCloses(_tmpCloses);
        _item.setStatus(_tmpStatus);
        _item.setAppTime(_tmpAppTime);
        _item.setFwVersion(_tmpFwVersion);
        _item.setHwRevision(_tmpHwRevision);
        _item.setProductId(_tmpProductId);
        _item.setProductName(_tmpProductName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to its pool.
      _cursor.close();
      _statement.release();
    }
  }
}
