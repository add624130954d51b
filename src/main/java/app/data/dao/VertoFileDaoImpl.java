/*
 * Implements VertoFileDao over Room. Insert and update run a prepared statement inside a
 * transaction, clear deletes every row through a reused compiled statement, and find looks up one
 * row by project id, lock id and file type. The write bindings and the reader use the same column
 * order: id, projectId, lockId, fileType, content.
 */
package app.data.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

public final class VertoFileDaoImpl implements VertoFileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfVertoFile;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVertoFile;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfVertoFile;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public VertoFileDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // nullif turns an unsaved id of 0 into NULL instead of storing zero. A nonzero id is inserted
    // as given, and OR ABORT fails the transaction on a constraint conflict.
    this.__insertionAdapterOfVertoFile = new EntityInsertionAdapter(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `verto_files` (`id`,`projectId`,`lockId`,`fileType`,`content`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bind(statement, (VertoFile) entity);
      }

      // Null strings and null content are bound as SQL NULL. The byte file type is widened to a
      // long, keeping its sign, so (byte) -1 is stored as -1.
      public void bind(final SupportSQLiteStatement statement, final VertoFile entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getProjectId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getProjectId());
        }
        if (entity.getLockId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLockId());
        }
        statement.bindLong(4, entity.getFileType());
        if (entity.getContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getContent());
        }
      }
    };
    // Binds only the id, so the row is chosen by id alone.
    this.__deletionAdapterOfVertoFile = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `verto_files` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bind(statement, (VertoFile) entity);
      }

      public void bind(final SupportSQLiteStatement statement, final VertoFile entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Parameter 6 selects the row by id and parameter 1 writes the same id back; a file whose id
    // matches no row is left unchanged without error.
    this.__updateAdapterOfVertoFile = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `verto_files` SET `id` = ?,`projectId` = ?,`lockId` = ?,`fileType` = ?,`content` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bind(statement, (VertoFile) entity);
      }

      public void bind(final SupportSQLiteStatement statement, final VertoFile entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getProjectId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getProjectId());
        }
        if (entity.getLockId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLockId());
        }
        statement.bindLong(4, entity.getFileType());
        if (entity.getContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getContent());
        }
        statement.bindLong(6, entity.getId());
      }
    };
    // Compiled once and shared; clear acquires and releases it on each call.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM verto_files";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clear() {
    // The statement is released after the transaction ends. If the delete throws, no success mark
    // is set and endTransaction rolls the delete back.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  /**
   * Returns the first matching row, or null if none matches. A null projectId or lockId binds
   * NULL, and SQL equality with NULL is never true, so such a lookup always returns null; type is
   * compared as an integer.
   */
  @Override
  public VertoFile find(final String projectId, final String lockId, final byte type) {
    final String _sql = "SELECT * FROM verto_files WHERE projectId = ? AND lockId = ? AND fileType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (projectId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, projectId);
    }
    _argIndex = 2;
    if (lockId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lockId);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "lockId");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final VertoFile _result;
      if (_cursor.moveToFirst()) {
        // Built with the no-argument constructor and filled by setters, so id comes from the row
        // rather than staying 0.
        _result = new VertoFile();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpProjectId;
        if (_cursor.isNull(_cursorIndexOfProjectId)) {
          _tmpProjectId = null;
        } else {
          _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
        }
        _result.setProjectId(_tmpProjectId);
        final String _tmpLockId;
        if (_cursor.isNull(_cursorIndexOfLockId)) {
          _tmpLockId = null;
        } else {
          _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
        }
        _result.setLockId(_tmpLockId);
        final byte _tmpFileType;
        // The integer is read as a short and narrowed to a byte, so values written by insert
        // round-trip; a stored 300 would read back as 44.
        _tmpFileType = (byte) _cursor.getShort(_cursorIndexOfFileType);
        _result.setFileType(_tmpFileType);
        final byte[] _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
        }
        _result.setContent(_tmpContent);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on success and failure alike, closing the cursor and returning the query to Room's
      // pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(final VertoFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the id reported for the new row; this method does not write it back into the
      // passed file, so the caller must call setId.
      final long _result = __insertionAdapterOfVertoFile.insertAndReturnId(file);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final VertoFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so the caller cannot tell whether a row matched.
      __updateAdapterOfVertoFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
