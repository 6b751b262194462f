/*
 * Runs the SignalRecordDao queries against a RoomDatabase. Each call goes through performBlocking,
 * which lends the block a connection and blocks until it returns. Reads pass read-only with no
 * transaction, and writes pass read-write inside a transaction. Each query method other than put
 * prepares its SQL, binds arguments by 1-based position, steps the statement and closes it in
 * finally. Reads look up columns by name and build SignalRecordEntity in constructor order, while
 * put reuses one insert adapter built in init.
 */
package ro.lorrevel.messenger.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class SignalRecordDao_Impl(
  __db: RoomDatabase,
) : SignalRecordDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every put call.
   */
  private val __insertAdapterOfSignalRecordEntity: EntityInsertAdapter<SignalRecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSignalRecordEntity = object : EntityInsertAdapter<SignalRecordEntity>() {
      // The column order here fixes the bind positions 1 to 5 used in bind below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `signal_records` (`kind`,`name`,`record`,`flag`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SignalRecordEntity) {
        statement.bindText(1, entity.kind)
        statement.bindText(2, entity.name)
        statement.bindBlob(3, entity.record)
        // SQLite integers are 64-bit, so flag is widened to Long here and narrowed back with
        // toInt() when read.
        statement.bindLong(4, entity.flag.toLong())
        statement.bindLong(5, entity.updatedAt)
      }
    }
  }

  /**
   * INSERT OR REPLACE removes any row with the same (kind, name) before inserting, which gives the
   * upsert behaviour of the DAO.
   */
  public override fun put(entity: SignalRecordEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSignalRecordEntity.insert(_connection, entity)
  }

  /**
   * The primary key (kind, name) allows at most one row, so the statement is stepped once.
   */
  public override fun `get`(kind: String, name: String): SignalRecordEntity? {
    val _sql: String = "SELECT * FROM signal_records WHERE kind = ? AND name = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, name)
        // Indices are resolved by name because SELECT * does not fix the column order in code, and
        // a missing column throws.
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfFlag: Int = getColumnIndexOrThrow(_stmt, "flag")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SignalRecordEntity?
        if (_stmt.step()) {
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          val _tmpFlag: Int
          _tmpFlag = _stmt.getLong(_columnIndexOfFlag).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = SignalRecordEntity(_tmpKind,_tmpName,_tmpRecord,_tmpFlag,_tmpUpdatedAt)
        } else {
          // No matching row yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Steps until no rows remain, so an unknown kind gives an empty list, never null.
   */
  public override fun getAll(kind: String): List<SignalRecordEntity> {
    val _sql: String = "SELECT * FROM signal_records WHERE kind = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfFlag: Int = getColumnIndexOrThrow(_stmt, "flag")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SignalRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SignalRecordEntity
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          val _tmpFlag: Int
          _tmpFlag = _stmt.getLong(_columnIndexOfFlag).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SignalRecordEntity(_tmpKind,_tmpName,_tmpRecord,_tmpFlag,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun names(kind: String): List<String> {
    val _sql: String = "SELECT name FROM signal_records WHERE kind = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects only name, so column 0 is read directly.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(kind: String, name: String): Unit {
    val _sql: String = "DELETE FROM signal_records WHERE kind = ? AND name = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, name)
        // A DELETE returns no rows, so one step runs it completely.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The prefix is bound as a LIKE pattern, so % or _ inside it act as wildcards, and SQLite's
   * default LIKE ignores ASCII case. For example, the prefix "a_" matches "ab1" and "A_2".
   */
  public override fun deleteByPrefix(kind: String, prefix: String): Unit {
    val _sql: String = "DELETE FROM signal_records WHERE kind = ? AND name LIKE ? || '%'"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the given kind and leaves the other kinds untouched.
   */
  public override fun deleteKind(kind: String): Unit {
    val _sql: String = "DELETE FROM signal_records WHERE kind = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to String, ByteArray, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
