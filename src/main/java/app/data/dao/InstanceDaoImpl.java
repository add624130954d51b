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
public final class InstanceDaoImpl implements InstanceDao {
  private final u_2 __db;

  private final i_2<Instance> __insertionAdapterOfInstance;

  private final h_2<Instance> __updateAdapterOfInstance;

  private final A_2 __preparedStmtOfDeleteAll;

  public InstanceDaoImpl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfInstance = new i_2<Instance>(__db) {
      @Override
      public String e() {
        // nullif turns an id of 0 into NULL, so a new Instance never stores 0 as its id. OR ABORT
        // stops the statement on a constraint violation.
        return "INSERT OR ABORT INTO `instances` (`id`,`deviceId`,`transponderId`,`mainCert`,`mainKey`,`lastAppId`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void i(final k_2 statement, final Instance entity) {
        // The bind positions must follow the column list above: 1 id, 2 deviceId, 3 transponderId,
        // 4 mainCert, 5 mainKey, 6 lastAppId.
        statement.t(1, entity.getId());
        // Each nullable array has its own null branch. get() reads a NULL column back as null.
        if (entity.getDeviceId() == null) {
          statement.n(2);
        } else {
          statement.w(2, entity.getDeviceId());
        }
        if (entity.getTransponderId() == null) {
          statement.n(3);
        } else {
          statement.w(3, entity.getTransponderId());
        }
        if (entity.getMainCert() == null) {
          statement.n(4);
        } else {
          statement.w(4, entity.getMainCert());
        }
        if (entity.getMainKey() == null) {
          statement.n(5);
        } else {
          statement.w(5, entity.getMainKey());
        }
        statement.t(6, entity.getLastAppId());
      }
    };
    this.__updateAdapterOfInstance = new h_2<Instance>(__db) {
      @Override
      public String e() {
        // The id is both a SET value and the WHERE key. An Instance that was never inserted (id 0)
        // matches no row that insert() wrote.
        return "UPDATE OR ABORT `instances` SET `id` = ?,`deviceId` = ?,`transponderId` = ?,`mainCert` = ?,`mainKey` = ?,`lastAppId` = ? WHERE `id` = ?";
      }

      @Override
      public void i(final k_2 statement, final Instance entity) {
        statement.t(1, entity.getId());
        if (entity.getDeviceId() == null) {
          statement.n(2);
        } else {
          statement.w(2, entity.getDeviceId());
        }
        if (entity.getTransponderId() == null) {
          statement.n(3);
        } else {
          statement.w(3, entity.getTransponderId());
        }
        if (entity.getMainCert() == null) {
          statement.n(4);
        } else {
          statement.w(4, entity.getMainCert());
        }
        if (entity.getMainKey() == null) {
          statement.n(5);
        } else {
          statement.w(5, entity.getMainKey());
        }
        statement.t(6, entity.getLastAppId());
        // This is bound from the same getter as parameter 1, so an update never moves a row to
        // another id.
        statement.t(7, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new A_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM instances";
        return _query;
      }
    };
  }

  // The list is empty because every field is a primitive or a byte array.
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
  public long insert(final Instance instance) {
    __db.d();
    __db.e();
    try {
      final long _result = __insertionAdapterOfInstance.j(instance);
      __db.z();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public void update(final Instance instance) {
    __db.d();
    __db.e();
    try {
      __updateAdapterOfInstance.j(instance);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public Instance get() {
    // There is no WHERE or ORDER BY. With several rows, which one comes first is not defined, and
    // only that one is returned.
    final String _sql = "SELECT * FROM instances";
    final x_2 _statement = x_2.f(_sql, 0);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = a_2.e(_cursor, "id");
      final int _cursorIndexOfDeviceId = a_2.e(_cursor, "deviceId");
      final int _cursorIndexOfTransponderId = a_2.e(_cursor, "transponderId");
      final int _cursorIndexOfMainCert = a_2.e(_cursor, "mainCert");
      final int _cursorIndexOfMainKey = a_2.e(_cursor, "mainKey");
      final int _cursorIndexOfLastAppId = a_2.e(_cursor, "lastAppId");
      final Instance _result;
      // An empty table gives null, not an Instance with default fields.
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
      // Both are released in finally, even when reading a column throws.
      _cursor.close();
      _statement.p();
    }
  }
}
