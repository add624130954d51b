package app.data.dao;

import V.A_2;
import V.u_2;
import V.x_2;

import X.a_2;
import X.b_2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps Project rows of the projects table. Every write method calls d() then e(), runs one
 * statement, calls z() only after that statement returned, and always calls i() in finally.
 */
public final class ProjectDaoImpl implements ProjectDao {
  private final u_2 __db;

  private final V.i_2 __insertionAdapterOfProject;

  private final V.h_2 __deletionAdapterOfProject;

  private final V.h_2 __updateAdapterOfProject;

  private final A_2 __preparedStmtOfDeleteAll;

  public ProjectDaoImpl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfProject = new V.i_2(__db) {
      @Override
      public String e() {
        // nullif turns an id of 0 into NULL, the same marker used for unsaved rows; any other id
        // is inserted as given. OR ABORT makes a conflicting row fail the insert.
        return "INSERT OR ABORT INTO `projects` (`id`,`projectId`,`appId`,`appCert`,`appCertKey`,`appKey`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void i(final a0.k_2 statement, final Object entity) {
        bind(statement, (Project) entity);
      }

      // Positions follow the column list, not the getter names: key goes to projectId, publicKey
      // to appId, privateKey to appCert, sessionKey to appCertKey, signature to appKey. Change
      // both together.
      public void bind(final a0.k_2 statement, final Project entity) {
        statement.t(1, entity.getId());
        if (entity.getKey() == null) {
          statement.n(2);
        } else {
          statement.w(2, entity.getKey());
        }
        if (entity.getPublicKey() == null) {
          statement.n(3);
        } else {
          statement.w(3, entity.getPublicKey());
        }
        if (entity.getPrivateKey() == null) {
          statement.n(4);
        } else {
          statement.w(4, entity.getPrivateKey());
        }
        if (entity.getSessionKey() == null) {
          statement.n(5);
        } else {
          statement.w(5, entity.getSessionKey());
        }
        if (entity.getSignature() == null) {
          statement.n(6);
        } else {
          statement.w(6, entity.getSignature());
        }
      }
    };
    this.__deletionAdapterOfProject = new V.h_2(__db) {
      @Override
      public String e() {
        // Only the id is bound, so the other fields of the passed project play no part in the
        // delete.
        return "DELETE FROM `projects` WHERE `id` = ?";
      }

      @Override
      public void i(final a0.k_2 statement, final Object entity) {
        bind(statement, (Project) entity);
      }

      public void bind(final a0.k_2 statement, final Project entity) {
        statement.t(1, entity.getId());
      }
    };
    this.__updateAdapterOfProject = new V.h_2(__db) {
      @Override
      public String e() {
        // The id is bound twice. Position 1 rewrites it with the same value and position 7 selects
        // the row, so a project whose id matches no row changes nothing.
        return "UPDATE OR ABORT `projects` SET `id` = ?,`projectId` = ?,`appId` = ?,`appCert` = ?,`appCertKey` = ?,`appKey` = ? WHERE `id` = ?";
      }

      @Override
      public void i(final a0.k_2 statement, final Object entity) {
        bind(statement, (Project) entity);
      }

      public void bind(final a0.k_2 statement, final Project entity) {
        statement.t(1, entity.getId());
        if (entity.getKey() == null) {
          statement.n(2);
        } else {
          statement.w(2, entity.getKey());
        }
        if (entity.getPublicKey() == null) {
          statement.n(3);
        } else {
          statement.w(3, entity.getPublicKey());
        }
        if (entity.getPrivateKey() == null) {
          statement.n(4);
        } else {
          statement.w(4, entity.getPrivateKey());
        }
        if (entity.getSessionKey() == null) {
          statement.n(5);
        } else {
          statement.w(5, entity.getSessionKey());
        }
        if (entity.getSignature() == null) {
          statement.n(6);
        } else {
          statement.w(6, entity.getSignature());
        }
        statement.t(7, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new A_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM projects";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    __db.d();
    // The statement is taken before e() and always handed back through h() in finally, even when
    // k() throws.
    final a0.k_2 _stmt = __preparedStmtOfDeleteAll.b();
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
  public long insert(final Project project) {
    __db.d();
    __db.e();
    try {
      final long _result = __insertionAdapterOfProject.j(project);
      __db.z();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public void update(final Project project) {
    __db.d();
    __db.e();
    try {
      __updateAdapterOfProject.j(project);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public void delete(final Project project) {
    __db.d();
    __db.e();
    try {
      __deletionAdapterOfProject.j(project);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public Project findByKey(final byte[] projectId) {
    // A null projectId is bound as NULL, and "= NULL" never matches in SQL, so a null argument
    // always yields null.
    final String _sql = "SELECT * FROM projects WHERE projectId = ?";
    final x_2 _statement = x_2.f(_sql, 1);
    int _argIndex = 1;
    if (projectId == null) {
      _statement.n(_argIndex);
    } else {
      _statement.w(_argIndex, projectId);
    }
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = a_2.e(_cursor, "id");
      // Column names differ from field names. This mapping must mirror the one in the insert and
      // update binders.
      final int _cursorIndexOfKey = a_2.e(_cursor, "projectId");
      final int _cursorIndexOfPublicKey = a_2.e(_cursor, "appId");
      final int _cursorIndexOfPrivateKey = a_2.e(_cursor, "appCert");
      final int _cursorIndexOfSessionKey = a_2.e(_cursor, "appCertKey");
      final int _cursorIndexOfSignature = a_2.e(_cursor, "appKey");
      final Project _result;
      // Only the first matching row is read and any further duplicates are ignored. No row gives
      // null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final byte[] _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getBlob(_cursorIndexOfKey);
        }
        // The constructor takes the id and the projectId blob. The other four columns are set
        // afterwards through setters.
        _result = new Project(_tmpId, _tmpKey);
        final byte[] _tmpPublicKey;
        if (_cursor.isNull(_cursorIndexOfPublicKey)) {
          _tmpPublicKey = null;
        } else {
          _tmpPublicKey = _cursor.getBlob(_cursorIndexOfPublicKey);
        }
        _result.setPublicKey(_tmpPublicKey);
        final byte[] _tmpPrivateKey;
        if (_cursor.isNull(_cursorIndexOfPrivateKey)) {
          _tmpPrivateKey = null;
        } else {
          _tmpPrivateKey = _cursor.getBlob(_cursorIndexOfPrivateKey);
        }
        _result.setPrivateKey(_tmpPrivateKey);
        final byte[] _tmpSessionKey;
        if (_cursor.isNull(_cursorIndexOfSessionKey)) {
          _tmpSessionKey = null;
        } else {
          _tmpSessionKey = _cursor.getBlob(_cursorIndexOfSessionKey);
        }
        _result.setSessionKey(_tmpSessionKey);
        final byte[] _tmpSignature;
        if (_cursor.isNull(_cursorIndexOfSignature)) {
          _tmpSignature = null;
        } else {
          _tmpSignature = _cursor.getBlob(_cursorIndexOfSignature);
        }
        _result.setSignature(_tmpSignature);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before p() on every path, including a throw while reading.
      _cursor.close();
      _statement.p();
    }
  }

  @Override
  public List<Project> getAll() {
    final String _sql = "SELECT * FROM projects";
    final x_2 _statement = x_2.f(_sql, 0);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = a_2.e(_cursor, "id");
      final int _cursorIndexOfKey = a_2.e(_cursor, "projectId");
      final int _cursorIndexOfPublicKey = a_2.e(_cursor, "appId");
      final int _cursorIndexOfPrivateKey = a_2.e(_cursor, "appCert");
      final int _cursorIndexOfSessionKey = a_2.e(_cursor, "appCertKey");
      final int _cursorIndexOfSignature = a_2.e(_cursor, "appKey");
      // Sized from the row count. An empty table gives an empty list, never null.
      final List<Project> _result = new ArrayList<Project>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Project _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final byte[] _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getBlob(_cursorIndexOfKey);
        }
        _item = new Project(_tmpId, _tmpKey);
        final byte[] _tmpPublicKey;
        if (_cursor.isNull(_cursorIndexOfPublicKey)) {
          _tmpPublicKey = null;
        } else {
          _tmpPublicKey = _cursor.getBlob(_cursorIndexOfPublicKey);
        }
        _item.setPublicKey(_tmpPublicKey);
        final byte[] _tmpPrivateKey;
        if (_cursor.isNull(_cursorIndexOfPrivateKey)) {
          _tmpPrivateKey = null;
        } else {
          _tmpPrivateKey = _cursor.getBlob(_cursorIndexOfPrivateKey);
        }
        _item.setPrivateKey(_tmpPrivateKey);
        final byte[] _tmpSessionKey;
        if (_cursor.isNull(_cursorIndexOfSessionKey)) {
          _tmpSessionKey = null;
        } else {
          _tmpSessionKey = _cursor.getBlob(_cursorIndexOfSessionKey);
        }
        _item.setSessionKey(_tmpSessionKey);
        final byte[] _tmpSignature;
        if (_cursor.isNull(_cursorIndexOfSignature)) {
          _tmpSignature = null;
        } else {
          _tmpSignature = _cursor.getBlob(_cursorIndexOfSignature);
        }
        _item.setSignature(_tmpSignature);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.p();
    }
  }
}
