/*
 * Implements InstanceDao on Room for the instances table. insert, update and deleteAll each wrap
 * one prepared statement in a transaction that commits only on success. get() reads the table
 * without a filter and builds an Instance from the first row only, so this DAO treats the table as
 * holding one record. The four byte-array columns keep null as SQL NULL, while lastAppId is a
 * plain long. Rows are removed only through deleteAll, since no per-object delete is offered.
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

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InstanceDaoImpl implements InstanceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Instance> __insertionAdapterOfInstance;

  private final EntityDeletionOrUpdateAdapter<Instance> __updateAdapterOfInstance;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public InstanceDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInstance = new EntityInsertionAdapter<Instance>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL. OR ABORT fails the statement with an exception on a
        // constraint conflict rather than replacing a row.
        return "INSERT OR ABORT INTO `instances` (`id`,`deviceId`,`transponderId`,`mainCert`,`mainKey`,`lastAppId`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Instance entity) {
        statement.bindLong(1, entity.getId());
        // Each of the four blob columns is nullable and is bound with bindNull when its array is
        // null.
        if (entity.getDeviceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindBlob(2, entity.getDeviceId());
        }
        if (entity.getTransponderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getTransponderId());
        }
        if (entity.getMainCert() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getMainCert());
        }
        if (entity.getMainKey() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getMainKey());
        }
        statement.bindLong(6, entity.getLastAppId());
      }
    };
    this.__updateAdapterOfInstance = new EntityDeletionOrUpdateAdapter<Instance>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row with the same id. An Instance returned by get() carries
        // its stored id, so passing it here after changing fields rewrites that same row.
        return "UPDATE OR ABORT `instances` SET `id` = ?,`deviceId` = ?,`transponderId` = ?,`mainCert` = ?,`mainKey` = ?,`lastAppId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Instance entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getDeviceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindBlob(2, entity.getDeviceId());
        }
        if (entity.getTransponderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getTransponderId());
        }
        if (entity.getMainCert() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getMainCert());
        }
        if (entity.getMainKey() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getMainKey());
        }
        statement.bindLong(6, entity.getLastAppId());
        // Repeats the id from position 1 for the WHERE clause, so the row key itself is left as it
        // was.
        statement.bindLong(7, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM instances";
        return _query;
      }
    };
  }

  public static List getRequiredConverters() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; on an empty table it succeeds and deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public long insert(final Instance instance) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id; it is not written back into the Instance.
      final long _result = __insertionAdapterOfInstance.insertAndReturnId(instance);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Instance instance) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count is dropped, so an Instance with an id that matches no row changes
      // nothing and reports nothing.
      __updateAdapterOfInstance.handle(instance);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Instance get() {
    // There is no WHERE or ORDER BY, so with more than one row, which one get() returns is not
    // defined.
    final String _sql = "SELECT * FROM instances";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfTransponderId = CursorUtil.getColumnIndexOrThrow(_cursor, "transponderId");
      final int _cursorIndexOfMainCert = CursorUtil.getColumnIndexOrThrow(_cursor, "mainCert");
      final int _cursorIndexOfMainKey = CursorUtil.getColumnIndexOrThrow(_cursor, "mainKey");
      final int _cursorIndexOfLastAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAppId");
      final Instance _result;
      // An empty table gives null, so callers must handle a missing record.
      if(_cursor.moveToFirst()) {
        _result = new Instance();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final byte[] _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getBlob(_cursorIndexOfDeviceId);
        }
        _result.setDeviceId(_tmpDeviceId);
        final byte[] _tmpTransponderId;
        if (_cursor.isNull(_cursorIndexOfTransponderId)) {
          _tmpTransponderId = null;
        } else {
          _tmpTransponderId = _cursor.getBlob(_cursorIndexOfTransponderId);
        }
        _result.setTransponderId(_tmpTransponderId);
        final byte[] _tmpMainCert;
        if (_cursor.isNull(_cursorIndexOfMainCert)) {
          _tmpMainCert = null;
        } else {
          _tmpMainCert = _cursor.getBlob(_cursorIndexOfMainCert);
        }
        _result.setMainCert(_tmpMainCert);
        final byte[] _tmpMainKey;
        if (_cursor.isNull(_cursorIndexOfMainKey)) {
          _tmpMainKey = null;
        } else {
          _tmpMainKey = _cursor.getBlob(_cursorIndexOfMainKey);
        }
        _result.setMainKey(_tmpMainKey);
        final long _tmpLastAppId;
        _tmpLastAppId = _cursor.getLong(_cursorIndexOfLastAppId);
        _result.setLastAppId(_tmpLastAppId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released to its pool.
      _cursor.close();
      _statement.release();
    }
  }
}
