package app.data.dao;

import V.A_2;
import V.u_2;
import V.x_2;

import X.a_2;
import X.b_2;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

public final class VertoFileDaoImpl implements VertoFileDao {
  private final u_2 __db;

  private final V.i_2 __insertionAdapterOfVertoFile;

  private final V.h_2 __deletionAdapterOfVertoFile;

  private final V.h_2 __updateAdapterOfVertoFile;

  private final A_2 __preparedStmtOfClear;

  public VertoFileDaoImpl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfVertoFile = new V.i_2(__db) {
      @Override
      public String e() {
        // An id of 0 becomes NULL through nullif, the convention isUnsaved relies on. Other ids
        // are inserted as given.
        return "INSERT OR ABORT INTO `verto_files` (`id`,`projectId`,`lockId`,`fileType`,`content`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void i(final a0.k_2 statement, final Object entity) {
        bind(statement, (VertoFile) entity);
      }

      public void bind(final a0.k_2 statement, final VertoFile entity) {
        statement.t(1, entity.getId());
        if (entity.getProjectId() == null) {
          statement.n(2);
        } else {
          statement.i(2, entity.getProjectId());
        }
        if (entity.getLockId() == null) {
          statement.n(3);
        } else {
          statement.i(3, entity.getLockId());
        }
        // The byte widens to a long, so negative types are stored as negative numbers, e.g. (byte)
        // 0xF0 is stored as -16.
        statement.t(4, entity.getFileType());
        if (entity.getContent() == null) {
          statement.n(5);
        } else {
          statement.w(5, entity.getContent());
        }
      }
    };
    this.__deletionAdapterOfVertoFile = new V.h_2(__db) {
      @Override
      public String e() {
        return "DELETE FROM `verto_files` WHERE `id` = ?";
      }

      @Override
      public void i(final a0.k_2 statement, final Object entity) {
        bind(statement, (VertoFile) entity);
      }

      public void bind(final a0.k_2 statement, final VertoFile entity) {
        statement.t(1, entity.getId());
      }
    };
    this.__updateAdapterOfVertoFile = new V.h_2(__db) {
      @Override
      public String e() {
        // Position 6 repeats the id as the WHERE key, so update can only rewrite the row that
        // already has this id.
        return "UPDATE OR ABORT `verto_files` SET `id` = ?,`projectId` = ?,`lockId` = ?,`fileType` = ?,`content` = ? WHERE `id` = ?";
      }

      @Override
      public void i(final a0.k_2 statement, final Object entity) {
        bind(statement, (VertoFile) entity);
      }

      public void bind(final a0.k_2 statement, final VertoFile entity) {
        statement.t(1, entity.getId());
        if (entity.getProjectId() == null) {
          statement.n(2);
        } else {
          statement.i(2, entity.getProjectId());
        }
        if (entity.getLockId() == null) {
          statement.n(3);
        } else {
          statement.i(3, entity.getLockId());
        }
        statement.t(4, entity.getFileType());
        if (entity.getContent() == null) {
          statement.n(5);
        } else {
          statement.w(5, entity.getContent());
        }
        statement.t(6, entity.getId());
      }
    };
    this.__preparedStmtOfClear = new A_2(__db) {
      @Override
      public String e() {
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
    __db.d();
    // Taken before e() and always returned through h() in finally, whether or not k() throws.
    final a0.k_2 _stmt = __preparedStmtOfClear.b();
    __db.e();
    try {
      _stmt.k();
      __db.z();
    } finally {
      __db.i();
      __preparedStmtOfClear.h(_stmt);
    }
  }

  @Override
  public VertoFile find(final String projectId, final String lockId, final byte type) {
    // All three values must match. A null projectId or lockId binds NULL, which "=" never matches,
    // so such a lookup returns null.
    final String _sql = "SELECT * FROM verto_files WHERE projectId = ? AND lockId = ? AND fileType = ?";
    final x_2 _statement = x_2.f(_sql, 3);
    int _argIndex = 1;
    if (projectId == null) {
      _statement.n(_argIndex);
    } else {
      _statement.i(_argIndex, projectId);
    }
    _argIndex = 2;
    if (lockId == null) {
      _statement.n(_argIndex);
    } else {
      _statement.i(_argIndex, lockId);
    }
    _argIndex = 3;
    _statement.t(_argIndex, type);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = a_2.e(_cursor, "id");
      final int _cursorIndexOfProjectId = a_2.e(_cursor, "projectId");
      final int _cursorIndexOfLockId = a_2.e(_cursor, "lockId");
      final int _cursorIndexOfFileType = a_2.e(_cursor, "fileType");
      final int _cursorIndexOfContent = a_2.e(_cursor, "content");
      final VertoFile _result;
      // Only the first row is used. If several rows share the three values, the rest are ignored.
      if (_cursor.moveToFirst()) {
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
        // The value is read with getShort and then cast to byte, so a stored 300 would come back
        // as 44. Only byte-range values round-trip.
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
      // Runs on both the found and not-found paths: the cursor is closed, then p() is called.
      _cursor.close();
      _statement.p();
    }
  }

  @Override
  public long insert(final VertoFile file) {
    __db.d();
    __db.e();
    try {
      final long _result = __insertionAdapterOfVertoFile.j(file);
      __db.z();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public void update(final VertoFile file) {
    __db.d();
    __db.e();
    try {
      __updateAdapterOfVertoFile.j(file);
      __db.z();
    } finally {
      __db.i();
    }
  }
}
