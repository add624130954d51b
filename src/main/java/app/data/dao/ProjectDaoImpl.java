/*
 * Implements the project DAO over Room. Insert, update and delete each run one prepared statement
 * inside a transaction that commits only if the statement returns normally, while the two queries
 * read rows through a cursor into Project objects. Writers bind the entity's key, public key,
 * private key, session key and signature to the projectId, appId, appCert, appCertKey and appKey
 * columns, and the readers map them back the same way. The delete-all statement is compiled once
 * and acquired and released around each use.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProjectDaoImpl implements ProjectDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfProject;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfProject;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfProject;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProjectDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // nullif turns an id of 0 into NULL, so an unsaved Project does not insert its zero id. Any
    // other id is inserted as given, and OR ABORT makes a constraint conflict fail the statement
    // and the enclosing transaction.
    this.__insertionAdapterOfProject = new EntityInsertionAdapter(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `projects` (`id`,`projectId`,`appId`,`appCert`,`appCertKey`,`appKey`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        // Room passes entities as Object, and anything other than a Project fails the cast.
        bind(statement, (Project) entity);
      }

      // Null byte arrays are bound as SQL NULL. Parameter 1 is the id, and parameters 2 to 6 are
      // the blobs in the order of the INSERT columns.
      public void bind(final SupportSQLiteStatement statement, final Project entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindBlob(2, entity.getKey());
        }
        if (entity.getPublicKey() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getPublicKey());
        }
        if (entity.getPrivateKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getPrivateKey());
        }
        if (entity.getSessionKey() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getSessionKey());
        }
        if (entity.getSignature() == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, entity.getSignature());
        }
      }
    };
    // Only the id is bound, so the other fields of the passed Project are ignored.
    this.__deletionAdapterOfProject = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `projects` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bind(statement, (Project) entity);
      }

      public void bind(final SupportSQLiteStatement statement, final Project entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // The id is bound twice: parameter 7 selects the row and parameter 1 writes the same id back,
    // so a Project whose id matches no row changes nothing.
    this.__updateAdapterOfProject = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `projects` SET `id` = ?,`projectId` = ?,`appId` = ?,`appCert` = ?,`appCertKey` = ?,`appKey` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bind(statement, (Project) entity);
      }

      public void bind(final SupportSQLiteStatement statement, final Project entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindBlob(2, entity.getKey());
        }
        if (entity.getPublicKey() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getPublicKey());
        }
        if (entity.getPrivateKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getPrivateKey());
        }
        if (entity.getSessionKey() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getSessionKey());
        }
        if (entity.getSignature() == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, entity.getSignature());
        }
        statement.bindLong(7, entity.getId());
      }
    };
    // Compiled once and reused by deleteAll through acquire and release rather than recompiled per
    // call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM projects";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed, since every column is bound as a long or a blob.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    // Room's check that this blocking call is not made inside a suspending transaction; it runs
    // before the statement is acquired or a transaction begins.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction rolls
    // back; the statement is released after the transaction ends in every case.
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
  public long insert(final Project project) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id reported by the insert; a thrown conflict leaves the transaction
      // unmarked, so it rolls back.
      final long _result = __insertionAdapterOfProject.insertAndReturnId(project);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Project project) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of affected rows is discarded, so updating a missing row is silent.
      __updateAdapterOfProject.handle(project);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Project project) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with update, deleting a missing row is silent.
      __deletionAdapterOfProject.handle(project);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the first row whose projectId blob equals the argument, or null if none matches. A
   * null argument binds NULL, and since SQL equality with NULL is never true, that lookup always
   * yields null.
   */
  @Override
  public Project findByKey(final byte[] projectId) {
    final String _sql = "SELECT * FROM projects WHERE projectId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (projectId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, projectId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name, so a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
      final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appCert");
      final int _cursorIndexOfSessionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appCertKey");
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "appKey");
      final Project _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final byte[] _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getBlob(_cursorIndexOfKey);
        }
        // Only id and key go through the constructor; the other fields are set afterwards.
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
      // Runs even when reading fails, closing the cursor and then returning the query object to
      // Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Project> getAll() {
    final String _sql = "SELECT * FROM projects";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
      final int _cursorIndexOfPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appCert");
      final int _cursorIndexOfSessionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appCertKey");
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "appKey");
      // Presized to the row count; an empty table yields an empty list, never null.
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
      _statement.release();
    }
  }
}
