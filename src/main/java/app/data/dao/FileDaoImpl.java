/*
 * Implements FileDao on Room for the files table, whose rows hold a project id, a one-byte file
 * number and a content blob. Writes go through adapters prepared in the constructor. Each write
 * runs in its own transaction, which commits only if no exception escapes before
 * setTransactionSuccessful. findFile queries by project and file number and rebuilds at most one
 * StoredFile. The content is bound and read as a byte array, with null kept as SQL NULL.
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
public final class FileDaoImpl implements FileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StoredFile> __insertionAdapterOfStoredFile;

  private final EntityDeletionOrUpdateAdapter<StoredFile> __deletionAdapterOfStoredFile;

  private final EntityDeletionOrUpdateAdapter<StoredFile> __updateAdapterOfStoredFile;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FileDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoredFile = new EntityInsertionAdapter<StoredFile>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes NULL for an unsaved id of 0, and other ids go in unchanged. A
        // constraint conflict aborts the statement with an exception.
        return "INSERT OR ABORT INTO `files` (`id`,`project`,`fileNo`,`content`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final StoredFile entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProject());
        // The byte file number is widened to long, so a negative byte such as -1 is stored as -1.
        statement.bindLong(3, entity.getFileNo());
        if (entity.getContent() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getContent());
        }
      }
    };
    this.__deletionAdapterOfStoredFile = new EntityDeletionOrUpdateAdapter<StoredFile>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on id alone; the project, fileNo and content of the passed object play
        // no part.
        return "DELETE FROM `files` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final StoredFile entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfStoredFile = new EntityDeletionOrUpdateAdapter<StoredFile>(__db) {
      @Override
      public String createQuery() {
        // Rewrites all four columns of the row with the entity's id, and position 5 repeats that
        // id for the WHERE clause. If no row matches, nothing changes.
        return "UPDATE OR ABORT `files` SET `id` = ?,`project` = ?,`fileNo` = ?,`content` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final StoredFile entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getProject());
        statement.bindLong(3, entity.getFileNo());
        if (entity.getContent() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getContent());
        }
        statement.bindLong(5, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM files";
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
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void delete(final StoredFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the id and executes the DELETE; a StoredFile whose id matches no row deletes nothing
      // and raises no error.
      __deletionAdapterOfStoredFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final StoredFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the insert. The StoredFile passed in keeps its old id unless the
      // caller sets the new one.
      final long _result = __insertionAdapterOfStoredFile.insertAndReturnId(file);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public StoredFile findFile(final long proj, final byte file) {
    // There is no ORDER BY, so if several rows share a project and file number, which one comes
    // back is not defined.
    final String _sql = "SELECT * FROM files WHERE project = ? AND fileNo = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, proj);
    _argIndex = 2;
    // The byte argument is widened to long, the same way insert binds fileNo, so stored and
    // searched values compare equal.
    _statement.bindLong(_argIndex, file);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProject = CursorUtil.getColumnIndexOrThrow(_cursor, "project");
      final int _cursorIndexOfFileNo = CursorUtil.getColumnIndexOrThrow(_cursor, "fileNo");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final StoredFile _result;
      // Only the first row is used; when nothing matches, the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new StoredFile();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpProject;
        _tmpProject = _cursor.getLong(_cursorIndexOfProject);
        _result.setProject(_tmpProject);
        final byte _tmpFileNo;
        // The value is read as a short and narrowed to a byte. A stored -1 comes back as -1, but a
        // stored 200 would come back as -56.
        _tmpFileNo = (byte) _cursor.getShort(_cursorIndexOfFileNo);
        _result.setFileNo(_tmpFileNo);
        final byte[] _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          // Null content survives the round trip as null rather than as an empty array.
          _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
        }
        _result.setContent(_tmpContent);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final StoredFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Rewrites the row with the same id; the row count is dropped, so callers cannot tell
      // whether one matched.
      __updateAdapterOfStoredFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
