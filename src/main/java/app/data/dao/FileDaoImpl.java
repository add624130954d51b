package app.data.dao;

import V.A_2;
import V.h_2;
import V.i_2;
import V.u_2;
import V.x_2;

import X.a_2;
import X.b_2;

import a0.k_2;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FileDaoImpl implements FileDao {
  private final u_2 __db;

  private final i_2<StoredFile> __insertionAdapterOfStoredFile;

  private final h_2<StoredFile> __deletionAdapterOfStoredFile;

  private final h_2<StoredFile> __updateAdapterOfStoredFile;

  private final A_2 __preparedStmtOfDeleteAll;

  public FileDaoImpl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoredFile = new i_2<StoredFile>(__db) {
      @Override
      public String e() {
        // nullif maps an id of 0 to NULL, so a new file never stores 0 as its id.
        return "INSERT OR ABORT INTO `files` (`id`,`project`,`fileNo`,`content`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void i(final k_2 statement, final StoredFile entity) {
        statement.t(1, entity.getId());
        statement.t(2, entity.getProject());
        // fileNo is a signed byte, so a file number held as (byte) 200 is -56.
        statement.t(3, entity.getFileNo());
        if (entity.getContent() == null) {
          statement.n(4);
        } else {
          statement.w(4, entity.getContent());
        }
      }
    };
    this.__deletionAdapterOfStoredFile = new h_2<StoredFile>(__db) {
      @Override
      public String e() {
        // Deletes by id alone. The project, fileNo and content of the passed object are ignored.
        return "DELETE FROM `files` WHERE `id` = ?";
      }

      @Override
      public void i(final k_2 statement, final StoredFile entity) {
        statement.t(1, entity.getId());
      }
    };
    this.__updateAdapterOfStoredFile = new h_2<StoredFile>(__db) {
      @Override
      public String e() {
        // The id is both a SET value and the WHERE key, and both come from the same getter, so the
        // row keeps its id. A file with id 0 matches nothing written by insert().
        return "UPDATE OR ABORT `files` SET `id` = ?,`project` = ?,`fileNo` = ?,`content` = ? WHERE `id` = ?";
      }

      @Override
      public void i(final k_2 statement, final StoredFile entity) {
        statement.t(1, entity.getId());
        statement.t(2, entity.getProject());
        statement.t(3, entity.getFileNo());
        if (entity.getContent() == null) {
          statement.n(4);
        } else {
          statement.w(4, entity.getContent());
        }
        statement.t(5, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new A_2(__db) {
      @Override
      public String e() {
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
    __db.d();
    final k_2 _stmt = __preparedStmtOfDeleteAll.b();
    __db.e();
    try {
      _stmt.k();
      __db.z();
    } finally {
      __db.i();
      __preparedStmtOfDeleteAll.h(_stmt);
    }
  }

  @Override
  public void delete(final StoredFile file) {
    __db.d();
    __db.e();
    try {
      __deletionAdapterOfStoredFile.j(file);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public long insert(final StoredFile file) {
    __db.d();
    __db.e();
    try {
      final long _result = __insertionAdapterOfStoredFile.j(file);
      __db.z();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public StoredFile findFile(final long proj, final byte file) {
    // If several rows match, only the first one read is returned.
    final String _sql = "SELECT * FROM files WHERE project = ? AND fileNo = ?";
    final x_2 _statement = x_2.f(_sql, 2);
    int _argIndex = 1;
    _statement.t(_argIndex, proj);
    _argIndex = 2;
    _statement.t(_argIndex, file);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = a_2.e(_cursor, "id");
      final int _cursorIndexOfProject = a_2.e(_cursor, "project");
      final int _cursorIndexOfFileNo = a_2.e(_cursor, "fileNo");
      final int _cursorIndexOfContent = a_2.e(_cursor, "content");
      final StoredFile _result;
      if(_cursor.moveToFirst()) {
        _result = new StoredFile();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpProject;
        _tmpProject = _cursor.getLong(_cursorIndexOfProject);
        _result.setProject(_tmpProject);
        final byte _tmpFileNo;
        // The cast keeps the low 8 bits: a stored 200 comes back as -56, matching the signed byte
        // field.
        _tmpFileNo = (byte) _cursor.getShort(_cursorIndexOfFileNo);
        _result.setFileNo(_tmpFileNo);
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
      // The cursor is closed in finally on every path.
      _cursor.close();
      _statement.p();
    }
  }

  @Override
  public void update(final StoredFile file) {
    __db.d();
    __db.e();
    try {
      __updateAdapterOfStoredFile.j(file);
      __db.z();
    } finally {
      __db.i();
    }
  }
}
