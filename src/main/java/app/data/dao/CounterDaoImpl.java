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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CounterDaoImpl implements CounterDao {
  private final u_2 __db;

  private final i_2<Counter> __insertionAdapterOfCounter;

  private final h_2<Counter> __deletionAdapterOfCounter;

  private final h_2<Counter> __updateAdapterOfCounter;

  private final A_2 __preparedStmtOfDeleteAll;

  public CounterDaoImpl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfCounter = new i_2<Counter>(__db) {
      @Override
      public String e() {
        // nullif maps an id of 0 to NULL, so a new Counter never stores 0. There are twelve
        // columns and twelve parameters, in the same order.
        return "INSERT OR ABORT INTO `counters` (`id`,`chipNo`,`timestamp`,`wakeUps`,`opens`,`closes`,`status`,`appTime`,`fwVersion`,`hwRevision`,`productId`,`productName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void i(final k_2 statement, final Counter entity) {
        // The positions follow the column list: 1 id, 2 chipNo, 3 timestamp up to 12 productName.
        // Adding or moving a column means changing both the SQL and these indices.
        statement.t(1, entity.getId());
        if (entity.getChipNo() == null) {
          statement.n(2);
        } else {
          statement.i(2, entity.getChipNo());
        }
        statement.t(3, entity.getTimestamp());
        statement.t(4, entity.getWakeUps());
        statement.t(5, entity.getOpens());
        statement.t(6, entity.getCloses());
        statement.t(7, entity.getStatus());
        statement.t(8, entity.getAppTime());
        statement.t(9, entity.getFwVersion());
        statement.t(10, entity.getHwRevision());
        statement.t(11, entity.getProductId());
        if (entity.getProductName() == null) {
          statement.n(12);
        } else {
          statement.i(12, entity.getProductName());
        }
      }
    };
    // Built but not used by any method of CounterDao
    this.__deletionAdapterOfCounter = new h_2<Counter>(__db) {
      @Override
      public String e() {
        // Matches on id alone. The other fields of the passed Counter are ignored.
        return "DELETE FROM `counters` WHERE `id` = ?";
      }

      @Override
      public void i(final k_2 statement, final Counter entity) {
        statement.t(1, entity.getId());
      }
    };
    this.__updateAdapterOfCounter = new h_2<Counter>(__db) {
      @Override
      public String e() {
        // The id is both a SET value and the WHERE key. A Counter with id 0 updates nothing
        // written by insert(), since insert never stores 0.
        return "UPDATE OR ABORT `counters` SET `id` = ?,`chipNo` = ?,`timestamp` = ?,`wakeUps` = ?,`opens` = ?,`closes` = ?,`status` = ?,`appTime` = ?,`fwVersion` = ?,`hwRevision` = ?,`productId` = ?,`productName` = ? WHERE `id` = ?";
      }

      @Override
      public void i(final k_2 statement, final Counter entity) {
        statement.t(1, entity.getId());
        if (entity.getChipNo() == null) {
          statement.n(2);
        } else {
          statement.i(2, entity.getChipNo());
        }
        statement.t(3, entity.getTimestamp());
        statement.t(4, entity.getWakeUps());
        statement.t(5, entity.getOpens());
        statement.t(6, entity.getCloses());
        statement.t(7, entity.getStatus());
        statement.t(8, entity.getAppTime());
        statement.t(9, entity.getFwVersion());
        statement.t(10, entity.getHwRevision());
        statement.t(11, entity.getProductId());
        if (entity.getProductName() == null) {
          statement.n(12);
        } else {
          statement.i(12, entity.getProductName());
        }
        // This is bound from the same getter as parameter 1, so the row keeps its id.
        statement.t(13, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new A_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM counters";
        return _query;
      }
    };
  }

  // The list is empty because no field needs a type converter.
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
  public long insert(final Counter counter) {
    __db.d();
    __db.e();
    try {
      final long _result = __insertionAdapterOfCounter.j(counter);
      __db.z();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public void update(final Counter counter) {
    __db.d();
    __db.e();
    try {
      __updateAdapterOfCounter.j(counter);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public List<Counter> getAll() {
    // Rows with equal timestamps come back in no defined order.
    final String _sql = "SELECT * FROM counters ORDER BY timestamp ASC";
    final x_2 _statement = x_2.f(_sql, 0);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = a_2.e(_cursor, "id");
      final int _cursorIndexOfChipNo = a_2.e(_cursor, "chipNo");
      final int _cursorIndexOfTimestamp = a_2.e(_cursor, "timestamp");
      final int _cursorIndexOfWakeUps = a_2.e(_cursor, "wakeUps");
      final int _cursorIndexOfOpens = a_2.e(_cursor, "opens");
      final int _cursorIndexOfCloses = a_2.e(_cursor, "closes");
      final int _cursorIndexOfStatus = a_2.e(_cursor, "status");
      final int _cursorIndexOfAppTime = a_2.e(_cursor, "appTime");
      final int _cursorIndexOfFwVersion = a_2.e(_cursor, "fwVersion");
      final int _cursorIndexOfHwRevision = a_2.e(_cursor, "hwRevision");
      final int _cursorIndexOfProductId = a_2.e(_cursor, "productId");
      final int _cursorIndexOfProductName = a_2.e(_cursor, "productName");
      // An empty table gives an empty list, never null.
      final List<Counter> _result = new ArrayList<Counter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Counter _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpChipNo;
        // chipNo and productName are the only columns given a null check. The numeric columns are
        // read directly.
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
        // The fields are filled through setters rather than the many-argument constructor, because
        // that constructor does not set id.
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
      // The cursor is closed in finally, even if reading a row throws.
      _cursor.close();
      _statement.p();
    }
  }
}
