/*
 * Connects FirDatabase to the Room runtime for schema version 11: it creates the tables on a fresh
 * file, checks an existing or migrated file against the expected shape of `messages` and
 * `signal_records`, registers both tables for change tracking and hands out one DAO of each kind.
 * Room drives the open delegate; the manual migrations registered in FirDatabase.build run between
 * onPreMigrate and onPostMigrate, and onValidateSchema decides whether the result is accepted. The
 * two table names recur in createAllTables, dropAllTables, the invalidation tracker and
 * clearAllTables, so a table added to only some of these lists would be created but not tracked,
 * dropped or cleared.
 */
package ro.lorrevel.messenger.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class FirDatabase_Impl : FirDatabase() {
  /**
   * Built on the first messageDao() call; `lazy` is synchronized by default, so concurrent callers
   * share one MessageDao_Impl bound to this database.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Same lazy, shared construction as the message DAO, for SignalRecordDao_Impl.
   */
  private val _signalRecordDao: Lazy<SignalRecordDao> = lazy {
    SignalRecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 11 must equal the @Database version in FirDatabase; the first hash string is the
    // same value that createAllTables writes into room_master_table, which Room compares with the
    // stored one when an existing file is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11, "234a790c41c3a4781314a5331378cf08", "e2358e14fb2b8947e8e83aa3abbcceff") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Existing installs reach this shape only through the migrations: pinnedAt is nullable as
        // added by MIGRATION_9_10, and viewOnce is NOT NULL as added by MIGRATION_10_11.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `contactUserId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `text` TEXT NOT NULL, `isMine` INTEGER NOT NULL, `timestampMillis` INTEGER NOT NULL, `timestampDisplay` TEXT NOT NULL, `status` TEXT NOT NULL, `serverId` TEXT, `messageType` TEXT NOT NULL, `attachmentPath` TEXT, `fileName` TEXT, `mimeType` TEXT, `fileSize` INTEGER, `symmetricKeyBase64` TEXT, `fileNonce` TEXT, `attachmentState` TEXT NOT NULL, `localFileUri` TEXT, `isEdited` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `replyToMessageId` TEXT, `replyToPreviewText` TEXT, `replyToSenderId` TEXT, `reactionsJson` TEXT, `voiceDurationMs` INTEGER, `voiceWaveformCsv` TEXT, `isGroupMessage` INTEGER NOT NULL, `pinnedAt` INTEGER, `viewOnce` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // onValidateSchema expects exactly these two indices, non-unique and ascending, so
        // renaming one here without a migration makes existing files fail validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_contactUserId_timestampMillis` ON `messages` (`contactUserId`, `timestampMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_serverId` ON `messages` (`serverId`)")
        // Same SQL as SIGNAL_RECORDS_SQL in FirDatabase, so a fresh file and one upgraded through
        // MIGRATION_7_8 end with the same table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_records` (`kind` TEXT NOT NULL, `name` TEXT NOT NULL, `record` BLOB NOT NULL, `flag` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`kind`, `name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at a single row,
        // overwriting any earlier hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '234a790c41c3a4781314a5331378cf08')")
      }

      // Drops only the two entity tables; room_master_table stays. This is the path taken when a
      // downgrade triggers fallbackToDestructiveMigrationOnDowngrade(true) in FirDatabase.build.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_records`")
      }

      // Nothing extra happens after first creation.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the invalidation tracker can report writes to both tables to
        // observers of the DAOs.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before the manual migrations alter tables; neither declared table is an FTS table.
        dropFtsSyncTriggers(connection)
      }

      // No work is needed once migrations finish; validation follows separately.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is described as the expected TableInfo, read back from the connection and
      // compared; the method returns at the first mismatch, so signal_records is not checked when
      // messages already differs, and a false result carries the Expected and Found text.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position: 1 marks id as the only key column, 0
        // marks a column outside the key.
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("contactUserId", TableInfo.Column("contactUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isMine", TableInfo.Column("isMine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestampMillis", TableInfo.Column("timestampMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestampDisplay", TableInfo.Column("timestampDisplay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageType", TableInfo.Column("messageType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("attachmentPath", TableInfo.Column("attachmentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileSize", TableInfo.Column("fileSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("symmetricKeyBase64", TableInfo.Column("symmetricKeyBase64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fileNonce", TableInfo.Column("fileNonce", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("attachmentState", TableInfo.Column("attachmentState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localFileUri", TableInfo.Column("localFileUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isEdited", TableInfo.Column("isEdited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToMessageId", TableInfo.Column("replyToMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToPreviewText", TableInfo.Column("replyToPreviewText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToSenderId", TableInfo.Column("replyToSenderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("reactionsJson", TableInfo.Column("reactionsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("voiceDurationMs", TableInfo.Column("voiceDurationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("voiceWaveformCsv", TableInfo.Column("voiceWaveformCsv", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isGroupMessage", TableInfo.Column("isGroupMessage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("pinnedAt", TableInfo.Column("pinnedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("viewOnce", TableInfo.Column("viewOnce", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are declared, so the table on disk must have none either for the
        // comparison to pass.
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_contactUserId_timestampMillis", false, listOf("contactUserId", "timestampMillis"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_serverId", false, listOf("serverId"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        // Reads the columns, foreign keys and indices of the table as it exists on disk through
        // the same connection.
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(ro.lorrevel.messenger.data.local.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // Expected shape of signal_records, built the same way as for messages.
        val _columnsSignalRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalRecords.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Key positions 1 and 2 reproduce PRIMARY KEY(`kind`, `name`): kind first, name second, so
        // swapping them fails validation.
        _columnsSignalRecords.put("name", TableInfo.Column("name", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalRecords.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalRecords.put("flag", TableInfo.Column("flag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalRecords.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSignalRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // No indices beyond the composite primary key.
        val _indicesSignalRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalRecords: TableInfo = TableInfo("signal_records", _columnsSignalRecords, _foreignKeysSignalRecords, _indicesSignalRecords)
        val _existingSignalRecords: TableInfo = read(connection, "signal_records")
        if (!_infoSignalRecords.equals(_existingSignalRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |signal_records(ro.lorrevel.messenger.data.local.SignalRecordEntity).
              | Expected:
              |""".trimMargin() + _infoSignalRecords + """
              |
              | Found:
              |""".trimMargin() + _existingSignalRecords)
        }
        // Reached only when both tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views exist, so the maps stay empty and only the two named tables are
   * watched.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "signal_records")
  }

  public override fun clearAllTables() {
    // The false argument tells Room there are no foreign keys to account for while deleting; rows
    // are removed but tables remain.
    super.performClear(false, "messages", "signal_records")
  }

  /**
   * Associates each DAO with the type converters its implementation reports needing, so Room can
   * check they were supplied when building the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignalRecordDao::class, SignalRecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because every schema change comes from the manual migrations in FirDatabase.build.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are generated; this list is empty whatever specs are passed in.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared lazy instance, created on first use.
   */
  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun signalRecordDao(): SignalRecordDao = _signalRecordDao.value
}
