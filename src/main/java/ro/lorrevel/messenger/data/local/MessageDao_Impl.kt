/*
 * Implements MessageDao over a RoomDatabase by running hand-written SQL against the messages
 * table. Each public method passes a block to performSuspending, which supplies a connection.
 * Every query runs read-only and outside a transaction, while every insert, update and delete runs
 * as a write inside a transaction. Whole-row writes go through one insert adapter that binds all
 * 29 MessageEntity fields by position. Every query that returns MessageEntity rebuilds it from the
 * same 29 columns, looked up by name. The adapter's column list, its bind indices and each
 * reader's constructor argument order must stay in step with MessageEntity and with each other.
 */
package ro.lorrevel.messenger.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The constructor only stores the database and builds the insert adapter; it runs no SQL. Every
 * method is a suspend function, so no database work happens until a caller invokes one from a
 * coroutine.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Every method passes this database to performSuspending, which opens or borrows the connection
   * the block runs on. No method in this class holds a connection or statement past its own call.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both upsert and upsertAll. Because a single adapter instance
   * holds both the SQL text and the binding logic, changing one without the other misaligns values
   * with columns.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>
  /**
   * The assignments happen in init rather than at declaration, so both fields are fixed before any
   * method can run. Neither field is reassigned afterwards.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // Lists 29 columns with 29 placeholders. Placeholder N receives whatever bind() writes at
      // index N, so adding, removing or reordering a column here needs the same change in bind().
      // With OR REPLACE, a row that collides with an existing one on a primary key or unique
      // constraint deletes the old row and inserts the new one instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `messages` (`id`,`contactUserId`,`senderId`,`text`,`isMine`,`timestampMillis`,`timestampDisplay`,`status`,`serverId`,`messageType`,`attachmentPath`,`fileName`,`mimeType`,`fileSize`,`symmetricKeyBase64`,`fileNonce`,`attachmentState`,`localFileUri`,`isEdited`,`isDeleted`,`replyToMessageId`,`replyToPreviewText`,`replyToSenderId`,`reactionsJson`,`voiceDurationMs`,`voiceWaveformCsv`,`isGroupMessage`,`pinnedAt`,`viewOnce`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indices are 1-based and follow the column order of createQuery exactly: id is 1 and
      // viewOnce is 29. Non-null String and Long fields are bound directly. Each nullable field is
      // first copied to a local, so the null check and the bind see the same value, and then bound
      // as NULL or as its value.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.contactUserId)
        statement.bindText(3, entity.senderId)
        statement.bindText(4, entity.text)
        // The Boolean becomes 1 or 0 and is then widened to Long, because SQLiteStatement binds
        // integers only as Long. Readers turn any nonzero value back into true, so isMine = true
        // round-trips as 1 and then as true.
        val _tmp: Int = if (entity.isMine) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.timestampMillis)
        statement.bindText(7, entity.timestampDisplay)
        statement.bindText(8, entity.status)
        // Column 9 is bound as SQL NULL when serverId is null, so SQL tests such as IS NULL,
        // COALESCE and LIKE behave as they do for NULL rather than for text. markSent's COALESCE
        // relies on this NULL when it keeps an existing serverId.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpServerId)
        }
        // messageType is non-null and always bound as text. The queries that filter on the
        // literals 'text' and 'timer' match against exactly the string stored here.
        statement.bindText(10, entity.messageType)
        val _tmpAttachmentPath: String? = entity.attachmentPath
        if (_tmpAttachmentPath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAttachmentPath)
        }
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpFileName)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpMimeType)
        }
        // fileSize is a nullable Long, so it takes the bindLong branch rather than bindText. A
        // message with no file size stores NULL, not 0, and reads back as null.
        val _tmpFileSize: Long? = entity.fileSize
        if (_tmpFileSize == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpFileSize)
        }
        // The key and nonce strings are stored exactly as given. consumeViewOnce later sets both
        // columns back to NULL while leaving the rest of the row in place.
        val _tmpSymmetricKeyBase64: String? = entity.symmetricKeyBase64
        if (_tmpSymmetricKeyBase64 == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSymmetricKeyBase64)
        }
        val _tmpFileNonce: String? = entity.fileNonce
        if (_tmpFileNonce == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpFileNonce)
        }
        // attachmentState is non-null, unlike the attachment columns around it, so every row has
        // some value in column 17 even when it has no attachment path.
        statement.bindText(17, entity.attachmentState)
        val _tmpLocalFileUri: String? = entity.localFileUri
        if (_tmpLocalFileUri == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLocalFileUri)
        }
        // isEdited and isDeleted use the same 1/0 encoding as isMine. searchMessages filters on
        // isDeleted = 0, so any nonzero value hides a row from search.
        val _tmp_1: Int = if (entity.isEdited) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(20, _tmp_2.toLong())
        val _tmpReplyToMessageId: String? = entity.replyToMessageId
        if (_tmpReplyToMessageId == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpReplyToMessageId)
        }
        val _tmpReplyToPreviewText: String? = entity.replyToPreviewText
        if (_tmpReplyToPreviewText == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpReplyToPreviewText)
        }
        val _tmpReplyToSenderId: String? = entity.replyToSenderId
        if (_tmpReplyToSenderId == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpReplyToSenderId)
        }
        val _tmpReactionsJson: String? = entity.reactionsJson
        if (_tmpReactionsJson == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpReactionsJson)
        }
        // The voice duration is a nullable Long bound at 25. A null duration stays NULL in the
        // table and is never stored as 0.
        val _tmpVoiceDurationMs: Long? = entity.voiceDurationMs
        if (_tmpVoiceDurationMs == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpVoiceDurationMs)
        }
        val _tmpVoiceWaveformCsv: String? = entity.voiceWaveformCsv
        if (_tmpVoiceWaveformCsv == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpVoiceWaveformCsv)
        }
        // isGroupMessage at 27 and viewOnce at 29 are the remaining Boolean columns. pinnedAt,
        // bound at 28 between them, is a nullable Long, so the 1/0 and NULL encodings alternate
        // here.
        val _tmp_3: Int = if (entity.isGroupMessage) 1 else 0
        statement.bindLong(27, _tmp_3.toLong())
        val _tmpPinnedAt: Long? = entity.pinnedAt
        if (_tmpPinnedAt == null) {
          statement.bindNull(28)
        } else {
          statement.bindLong(28, _tmpPinnedAt)
        }
        val _tmp_4: Int = if (entity.viewOnce) 1 else 0
        statement.bindLong(29, _tmp_4.toLong())
      }
    }
  }

  /**
   * Inserts or replaces one row inside a write transaction. If binding or the insert throws, the
   * transaction does not commit and the exception reaches the caller.
   */
  public override suspend fun upsert(message: MessageEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  /**
   * The whole list is written through one adapter call inside a single write transaction, so
   * either every message is stored or, if one insert throws, none of them are. Two entries that
   * collide on a key within the same list leave only the later one, because OR REPLACE applies row
   * by row.
   */
  public override suspend fun upsertAll(messages: List<MessageEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, messages)
  }

  /**
   * Returns every message whose contactUserId equals the argument, oldest first. An unknown id
   * yields an empty list, not null.
   */
  public override suspend fun getConversation(contactUserId: String): List<MessageEntity> {
    // Sorts ascending by timestampMillis only. Rows with equal timestamps have no defined relative
    // order, so two messages stamped in the same millisecond may swap places between calls.
    val _sql: String = "SELECT * FROM messages WHERE contactUserId = ? ORDER BY timestampMillis ASC"
    // Read-only and outside a transaction. The block's last expression, _result, becomes the
    // method's return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally clause closes the prepared statement whether mapping succeeds or throws, for
      // example when a column lookup fails.
      try {
        var _argIndex: Int = 1
        // The single placeholder is bound at index 1. _argIndex is declared as var, but only
        // queries with several parameters actually change it.
        _stmt.bindText(_argIndex, contactUserId)
        // Each index is resolved by column name once, before any row is stepped, and is then
        // reused for every row. This keeps SELECT * independent of the table's physical column
        // order. getColumnIndexOrThrow throws if a name is absent, so renaming a column in the
        // table without renaming it here fails at the first query.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactUserId: Int = getColumnIndexOrThrow(_stmt, "contactUserId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfTimestampDisplay: Int = getColumnIndexOrThrow(_stmt, "timestampDisplay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfSymmetricKeyBase64: Int = getColumnIndexOrThrow(_stmt,
            "symmetricKeyBase64")
        val _columnIndexOfFileNonce: Int = getColumnIndexOrThrow(_stmt, "fileNonce")
        val _columnIndexOfAttachmentState: Int = getColumnIndexOrThrow(_stmt, "attachmentState")
        val _columnIndexOfLocalFileUri: Int = getColumnIndexOrThrow(_stmt, "localFileUri")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfReplyToPreviewText: Int = getColumnIndexOrThrow(_stmt,
            "replyToPreviewText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfVoiceDurationMs: Int = getColumnIndexOrThrow(_stmt, "voiceDurationMs")
        val _columnIndexOfVoiceWaveformCsv: Int = getColumnIndexOrThrow(_stmt, "voiceWaveformCsv")
        val _columnIndexOfIsGroupMessage: Int = getColumnIndexOrThrow(_stmt, "isGroupMessage")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        // Starts empty and grows by one entity per result row. A conversation with no rows returns
        // this empty list.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step() advances to the next row and returns false after the last one, so the loop body
        // runs exactly once per matching row.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          // id, contactUserId, senderId and text are read with getText and no isNull check,
          // because MessageEntity declares them as non-null Strings.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpContactUserId: String
          _tmpContactUserId = _stmt.getText(_columnIndexOfContactUserId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          // Reads the stored integer and treats any nonzero value as true: 1 becomes true and 0
          // becomes false. The same conversion is repeated below for isEdited, isDeleted,
          // isGroupMessage and viewOnce.
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpTimestampDisplay: String
          _tmpTimestampDisplay = _stmt.getText(_columnIndexOfTimestampDisplay)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Nullable columns are tested with isNull before reading, so a NULL cell becomes Kotlin
          // null instead of a value read from an empty cell. Every nullable field below follows
          // this same check-then-read pattern.
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpSymmetricKeyBase64: String?
          if (_stmt.isNull(_columnIndexOfSymmetricKeyBase64)) {
            _tmpSymmetricKeyBase64 = null
          } else {
            _tmpSymmetricKeyBase64 = _stmt.getText(_columnIndexOfSymmetricKeyBase64)
          }
          val _tmpFileNonce: String?
          if (_stmt.isNull(_columnIndexOfFileNonce)) {
            _tmpFileNonce = null
          } else {
            _tmpFileNonce = _stmt.getText(_columnIndexOfFileNonce)
          }
          val _tmpAttachmentState: String
          _tmpAttachmentState = _stmt.getText(_columnIndexOfAttachmentState)
          val _tmpLocalFileUri: String?
          if (_stmt.isNull(_columnIndexOfLocalFileUri)) {
            _tmpLocalFileUri = null
          } else {
            _tmpLocalFileUri = _stmt.getText(_columnIndexOfLocalFileUri)
          }
          val _tmpIsEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpReplyToPreviewText: String?
          if (_stmt.isNull(_columnIndexOfReplyToPreviewText)) {
            _tmpReplyToPreviewText = null
          } else {
            _tmpReplyToPreviewText = _stmt.getText(_columnIndexOfReplyToPreviewText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpVoiceDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfVoiceDurationMs)) {
            _tmpVoiceDurationMs = null
          } else {
            _tmpVoiceDurationMs = _stmt.getLong(_columnIndexOfVoiceDurationMs)
          }
          val _tmpVoiceWaveformCsv: String?
          if (_stmt.isNull(_columnIndexOfVoiceWaveformCsv)) {
            _tmpVoiceWaveformCsv = null
          } else {
            _tmpVoiceWaveformCsv = _stmt.getText(_columnIndexOfVoiceWaveformCsv)
          }
          val _tmpIsGroupMessage: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsGroupMessage).toInt()
          _tmpIsGroupMessage = _tmp_3 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          val _tmpViewOnce: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_4 != 0
          // Arguments are positional, in the same order as the adapter's column list. Swapping two
          // arguments of the same type, such as two nullable Strings, would still compile but
          // would silently store values in the wrong fields.
          _item = MessageEntity(_tmpId,_tmpContactUserId,_tmpSenderId,_tmpText,_tmpIsMine,_tmpTimestampMillis,_tmpTimestampDisplay,_tmpStatus,_tmpServerId,_tmpMessageType,_tmpAttachmentPath,_tmpFileName,_tmpMimeType,_tmpFileSize,_tmpSymmetricKeyBase64,_tmpFileNonce,_tmpAttachmentState,_tmpLocalFileUri,_tmpIsEdited,_tmpIsDeleted,_tmpReplyToMessageId,_tmpReplyToPreviewText,_tmpReplyToSenderId,_tmpReactionsJson,_tmpVoiceDurationMs,_tmpVoiceWaveformCsv,_tmpIsGroupMessage,_tmpPinnedAt,_tmpViewOnce)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here ends the prepared statement before performSuspending releases the
        // connection.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single row whose id matches, or null when none does.
   */
  public override suspend fun getById(id: String): MessageEntity? {
    // LIMIT 1 caps the result at one row even if several rows share the id. In that case, which
    // row is returned is not specified, because there is no ORDER BY.
    val _sql: String = "SELECT * FROM messages WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactUserId: Int = getColumnIndexOrThrow(_stmt, "contactUserId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfTimestampDisplay: Int = getColumnIndexOrThrow(_stmt, "timestampDisplay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfSymmetricKeyBase64: Int = getColumnIndexOrThrow(_stmt,
            "symmetricKeyBase64")
        val _columnIndexOfFileNonce: Int = getColumnIndexOrThrow(_stmt, "fileNonce")
        val _columnIndexOfAttachmentState: Int = getColumnIndexOrThrow(_stmt, "attachmentState")
        val _columnIndexOfLocalFileUri: Int = getColumnIndexOrThrow(_stmt, "localFileUri")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfReplyToPreviewText: Int = getColumnIndexOrThrow(_stmt,
            "replyToPreviewText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfVoiceDurationMs: Int = getColumnIndexOrThrow(_stmt, "voiceDurationMs")
        val _columnIndexOfVoiceWaveformCsv: Int = getColumnIndexOrThrow(_stmt, "voiceWaveformCsv")
        val _columnIndexOfIsGroupMessage: Int = getColumnIndexOrThrow(_stmt, "isGroupMessage")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpContactUserId: String
          _tmpContactUserId = _stmt.getText(_columnIndexOfContactUserId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpTimestampDisplay: String
          _tmpTimestampDisplay = _stmt.getText(_columnIndexOfTimestampDisplay)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpSymmetricKeyBase64: String?
          if (_stmt.isNull(_columnIndexOfSymmetricKeyBase64)) {
            _tmpSymmetricKeyBase64 = null
          } else {
            _tmpSymmetricKeyBase64 = _stmt.getText(_columnIndexOfSymmetricKeyBase64)
          }
          val _tmpFileNonce: String?
          if (_stmt.isNull(_columnIndexOfFileNonce)) {
            _tmpFileNonce = null
          } else {
            _tmpFileNonce = _stmt.getText(_columnIndexOfFileNonce)
          }
          val _tmpAttachmentState: String
          _tmpAttachmentState = _stmt.getText(_columnIndexOfAttachmentState)
          val _tmpLocalFileUri: String?
          if (_stmt.isNull(_columnIndexOfLocalFileUri)) {
            _tmpLocalFileUri = null
          } else {
            _tmpLocalFileUri = _stmt.getText(_columnIndexOfLocalFileUri)
          }
          val _tmpIsEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpReplyToPreviewText: String?
          if (_stmt.isNull(_columnIndexOfReplyToPreviewText)) {
            _tmpReplyToPreviewText = null
          } else {
            _tmpReplyToPreviewText = _stmt.getText(_columnIndexOfReplyToPreviewText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpVoiceDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfVoiceDurationMs)) {
            _tmpVoiceDurationMs = null
          } else {
            _tmpVoiceDurationMs = _stmt.getLong(_columnIndexOfVoiceDurationMs)
          }
          val _tmpVoiceWaveformCsv: String?
          if (_stmt.isNull(_columnIndexOfVoiceWaveformCsv)) {
            _tmpVoiceWaveformCsv = null
          } else {
            _tmpVoiceWaveformCsv = _stmt.getText(_columnIndexOfVoiceWaveformCsv)
          }
          val _tmpIsGroupMessage: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsGroupMessage).toInt()
          _tmpIsGroupMessage = _tmp_3 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          val _tmpViewOnce: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_4 != 0
          _result = MessageEntity(_tmpId,_tmpContactUserId,_tmpSenderId,_tmpText,_tmpIsMine,_tmpTimestampMillis,_tmpTimestampDisplay,_tmpStatus,_tmpServerId,_tmpMessageType,_tmpAttachmentPath,_tmpFileName,_tmpMimeType,_tmpFileSize,_tmpSymmetricKeyBase64,_tmpFileNonce,_tmpAttachmentState,_tmpLocalFileUri,_tmpIsEdited,_tmpIsDeleted,_tmpReplyToMessageId,_tmpReplyToPreviewText,_tmpReplyToSenderId,_tmpReactionsJson,_tmpVoiceDurationMs,_tmpVoiceWaveformCsv,_tmpIsGroupMessage,_tmpPinnedAt,_tmpViewOnce)
        } else {
          // The null result comes from an empty result set, not from an error. Failures such as a
          // missing column still throw from getColumnIndexOrThrow.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest messages across all contacts, at most limit of them, newest first.
   */
  public override suspend fun getRecent(limit: Int): List<MessageEntity> {
    // With DESC, the first row is the latest message. In SQLite a LIMIT of 0 returns no rows and a
    // negative LIMIT imposes no upper bound. For example, limit = 20 over 50 stored messages
    // returns the 20 with the largest timestampMillis.
    val _sql: String = "SELECT * FROM messages ORDER BY timestampMillis DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int limit is widened to Long because bindLong is the only integer binder. Widening
        // never changes the value.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactUserId: Int = getColumnIndexOrThrow(_stmt, "contactUserId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfTimestampDisplay: Int = getColumnIndexOrThrow(_stmt, "timestampDisplay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfSymmetricKeyBase64: Int = getColumnIndexOrThrow(_stmt,
            "symmetricKeyBase64")
        val _columnIndexOfFileNonce: Int = getColumnIndexOrThrow(_stmt, "fileNonce")
        val _columnIndexOfAttachmentState: Int = getColumnIndexOrThrow(_stmt, "attachmentState")
        val _columnIndexOfLocalFileUri: Int = getColumnIndexOrThrow(_stmt, "localFileUri")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfReplyToPreviewText: Int = getColumnIndexOrThrow(_stmt,
            "replyToPreviewText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfVoiceDurationMs: Int = getColumnIndexOrThrow(_stmt, "voiceDurationMs")
        val _columnIndexOfVoiceWaveformCsv: Int = getColumnIndexOrThrow(_stmt, "voiceWaveformCsv")
        val _columnIndexOfIsGroupMessage: Int = getColumnIndexOrThrow(_stmt, "isGroupMessage")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpContactUserId: String
          _tmpContactUserId = _stmt.getText(_columnIndexOfContactUserId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpTimestampDisplay: String
          _tmpTimestampDisplay = _stmt.getText(_columnIndexOfTimestampDisplay)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpSymmetricKeyBase64: String?
          if (_stmt.isNull(_columnIndexOfSymmetricKeyBase64)) {
            _tmpSymmetricKeyBase64 = null
          } else {
            _tmpSymmetricKeyBase64 = _stmt.getText(_columnIndexOfSymmetricKeyBase64)
          }
          val _tmpFileNonce: String?
          if (_stmt.isNull(_columnIndexOfFileNonce)) {
            _tmpFileNonce = null
          } else {
            _tmpFileNonce = _stmt.getText(_columnIndexOfFileNonce)
          }
          val _tmpAttachmentState: String
          _tmpAttachmentState = _stmt.getText(_columnIndexOfAttachmentState)
          val _tmpLocalFileUri: String?
          if (_stmt.isNull(_columnIndexOfLocalFileUri)) {
            _tmpLocalFileUri = null
          } else {
            _tmpLocalFileUri = _stmt.getText(_columnIndexOfLocalFileUri)
          }
          val _tmpIsEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpReplyToPreviewText: String?
          if (_stmt.isNull(_columnIndexOfReplyToPreviewText)) {
            _tmpReplyToPreviewText = null
          } else {
            _tmpReplyToPreviewText = _stmt.getText(_columnIndexOfReplyToPreviewText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpVoiceDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfVoiceDurationMs)) {
            _tmpVoiceDurationMs = null
          } else {
            _tmpVoiceDurationMs = _stmt.getLong(_columnIndexOfVoiceDurationMs)
          }
          val _tmpVoiceWaveformCsv: String?
          if (_stmt.isNull(_columnIndexOfVoiceWaveformCsv)) {
            _tmpVoiceWaveformCsv = null
          } else {
            _tmpVoiceWaveformCsv = _stmt.getText(_columnIndexOfVoiceWaveformCsv)
          }
          val _tmpIsGroupMessage: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsGroupMessage).toInt()
          _tmpIsGroupMessage = _tmp_3 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          val _tmpViewOnce: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_4 != 0
          _item = MessageEntity(_tmpId,_tmpContactUserId,_tmpSenderId,_tmpText,_tmpIsMine,_tmpTimestampMillis,_tmpTimestampDisplay,_tmpStatus,_tmpServerId,_tmpMessageType,_tmpAttachmentPath,_tmpFileName,_tmpMimeType,_tmpFileSize,_tmpSymmetricKeyBase64,_tmpFileNonce,_tmpAttachmentState,_tmpLocalFileUri,_tmpIsEdited,_tmpIsDeleted,_tmpReplyToMessageId,_tmpReplyToPreviewText,_tmpReplyToSenderId,_tmpReactionsJson,_tmpVoiceDurationMs,_tmpVoiceWaveformCsv,_tmpIsGroupMessage,_tmpPinnedAt,_tmpViewOnce)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the localFileUri of every row whose URI matches the caller's LIKE pattern. The caller
   * supplies any % or _ wildcards inside the pattern itself.
   */
  public override suspend fun localFileUris(like: String): List<String> {
    // Rows whose localFileUri is NULL never match, because NULL LIKE anything is not true. That
    // guarantees the non-null getText read below. SQLite's LIKE ignores case for ASCII letters by
    // default.
    val _sql: String = "SELECT localFileUri FROM messages WHERE localFileUri LIKE ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, like)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is used instead of a name lookup because the query selects a single column.
          // Duplicate URIs are kept, one entry per matching row.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns messages of one conversation whose timestamp lies in [fromMillis, toMillis) and is
   * also at most cutoffMillis. conversationId is compared against the contactUserId column.
   */
  public override suspend fun expiredInRange(
    conversationId: String,
    fromMillis: Long,
    toMillis: Long,
    cutoffMillis: Long,
  ): List<MessageEntity> {
    // The two upper bounds combine, so the effective window is from <= t < to and t <= cutoff. For
    // example, from=1000, to=5000 and cutoff=3000 matches 1000 through 3000 inclusive. With
    // cutoff=9000 the cutoff has no effect and the window is 1000 through 4999. When fromMillis >=
    // toMillis nothing matches.
    val _sql: String =
        "SELECT * FROM messages WHERE contactUserId = ? AND timestampMillis >= ? AND timestampMillis < ? AND timestampMillis <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // Each parameter goes to the placeholder in the order it appears in the SQL: conversation,
        // lower bound, upper bound, then cutoff. Reordering the conditions in the SQL requires
        // renumbering these indices.
        _argIndex = 2
        _stmt.bindLong(_argIndex, fromMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, toMillis)
        _argIndex = 4
        _stmt.bindLong(_argIndex, cutoffMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactUserId: Int = getColumnIndexOrThrow(_stmt, "contactUserId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfTimestampDisplay: Int = getColumnIndexOrThrow(_stmt, "timestampDisplay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfSymmetricKeyBase64: Int = getColumnIndexOrThrow(_stmt,
            "symmetricKeyBase64")
        val _columnIndexOfFileNonce: Int = getColumnIndexOrThrow(_stmt, "fileNonce")
        val _columnIndexOfAttachmentState: Int = getColumnIndexOrThrow(_stmt, "attachmentState")
        val _columnIndexOfLocalFileUri: Int = getColumnIndexOrThrow(_stmt, "localFileUri")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfReplyToPreviewText: Int = getColumnIndexOrThrow(_stmt,
            "replyToPreviewText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfVoiceDurationMs: Int = getColumnIndexOrThrow(_stmt, "voiceDurationMs")
        val _columnIndexOfVoiceWaveformCsv: Int = getColumnIndexOrThrow(_stmt, "voiceWaveformCsv")
        val _columnIndexOfIsGroupMessage: Int = getColumnIndexOrThrow(_stmt, "isGroupMessage")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        // No ORDER BY is applied, so callers get the matching rows in whatever order SQLite
        // returns them.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpContactUserId: String
          _tmpContactUserId = _stmt.getText(_columnIndexOfContactUserId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpTimestampDisplay: String
          _tmpTimestampDisplay = _stmt.getText(_columnIndexOfTimestampDisplay)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpSymmetricKeyBase64: String?
          if (_stmt.isNull(_columnIndexOfSymmetricKeyBase64)) {
            _tmpSymmetricKeyBase64 = null
          } else {
            _tmpSymmetricKeyBase64 = _stmt.getText(_columnIndexOfSymmetricKeyBase64)
          }
          val _tmpFileNonce: String?
          if (_stmt.isNull(_columnIndexOfFileNonce)) {
            _tmpFileNonce = null
          } else {
            _tmpFileNonce = _stmt.getText(_columnIndexOfFileNonce)
          }
          val _tmpAttachmentState: String
          _tmpAttachmentState = _stmt.getText(_columnIndexOfAttachmentState)
          val _tmpLocalFileUri: String?
          if (_stmt.isNull(_columnIndexOfLocalFileUri)) {
            _tmpLocalFileUri = null
          } else {
            _tmpLocalFileUri = _stmt.getText(_columnIndexOfLocalFileUri)
          }
          val _tmpIsEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpReplyToPreviewText: String?
          if (_stmt.isNull(_columnIndexOfReplyToPreviewText)) {
            _tmpReplyToPreviewText = null
          } else {
            _tmpReplyToPreviewText = _stmt.getText(_columnIndexOfReplyToPreviewText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpVoiceDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfVoiceDurationMs)) {
            _tmpVoiceDurationMs = null
          } else {
            _tmpVoiceDurationMs = _stmt.getLong(_columnIndexOfVoiceDurationMs)
          }
          val _tmpVoiceWaveformCsv: String?
          if (_stmt.isNull(_columnIndexOfVoiceWaveformCsv)) {
            _tmpVoiceWaveformCsv = null
          } else {
            _tmpVoiceWaveformCsv = _stmt.getText(_columnIndexOfVoiceWaveformCsv)
          }
          val _tmpIsGroupMessage: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsGroupMessage).toInt()
          _tmpIsGroupMessage = _tmp_3 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          val _tmpViewOnce: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_4 != 0
          _item = MessageEntity(_tmpId,_tmpContactUserId,_tmpSenderId,_tmpText,_tmpIsMine,_tmpTimestampMillis,_tmpTimestampDisplay,_tmpStatus,_tmpServerId,_tmpMessageType,_tmpAttachmentPath,_tmpFileName,_tmpMimeType,_tmpFileSize,_tmpSymmetricKeyBase64,_tmpFileNonce,_tmpAttachmentState,_tmpLocalFileUri,_tmpIsEdited,_tmpIsDeleted,_tmpReplyToMessageId,_tmpReplyToPreviewText,_tmpReplyToSenderId,_tmpReactionsJson,_tmpVoiceDurationMs,_tmpVoiceWaveformCsv,_tmpIsGroupMessage,_tmpPinnedAt,_tmpViewOnce)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the user's own messages of type 'text' whose status is PENDING or FAILED. Rows of other
   * message types, or with any other status, including SENT as written by markSent, are excluded.
   */
  public override suspend fun getUndeliveredOwnTextMessages(): List<MessageEntity> {
    // Takes no parameters, so nothing is bound before the column lookups. The match on isMine = 1
    // depends on the adapter storing true as exactly 1. The status strings must match exactly,
    // including case.
    val _sql: String =
        "SELECT * FROM messages WHERE isMine = 1 AND messageType = 'text' AND status IN ('PENDING', 'FAILED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactUserId: Int = getColumnIndexOrThrow(_stmt, "contactUserId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfTimestampDisplay: Int = getColumnIndexOrThrow(_stmt, "timestampDisplay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfSymmetricKeyBase64: Int = getColumnIndexOrThrow(_stmt,
            "symmetricKeyBase64")
        val _columnIndexOfFileNonce: Int = getColumnIndexOrThrow(_stmt, "fileNonce")
        val _columnIndexOfAttachmentState: Int = getColumnIndexOrThrow(_stmt, "attachmentState")
        val _columnIndexOfLocalFileUri: Int = getColumnIndexOrThrow(_stmt, "localFileUri")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfReplyToPreviewText: Int = getColumnIndexOrThrow(_stmt,
            "replyToPreviewText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfVoiceDurationMs: Int = getColumnIndexOrThrow(_stmt, "voiceDurationMs")
        val _columnIndexOfVoiceWaveformCsv: Int = getColumnIndexOrThrow(_stmt, "voiceWaveformCsv")
        val _columnIndexOfIsGroupMessage: Int = getColumnIndexOrThrow(_stmt, "isGroupMessage")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        // Results have no defined order because the query has no ORDER BY. A caller that needs
        // them oldest first must sort them itself.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpContactUserId: String
          _tmpContactUserId = _stmt.getText(_columnIndexOfContactUserId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpTimestampDisplay: String
          _tmpTimestampDisplay = _stmt.getText(_columnIndexOfTimestampDisplay)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpSymmetricKeyBase64: String?
          if (_stmt.isNull(_columnIndexOfSymmetricKeyBase64)) {
            _tmpSymmetricKeyBase64 = null
          } else {
            _tmpSymmetricKeyBase64 = _stmt.getText(_columnIndexOfSymmetricKeyBase64)
          }
          val _tmpFileNonce: String?
          if (_stmt.isNull(_columnIndexOfFileNonce)) {
            _tmpFileNonce = null
          } else {
            _tmpFileNonce = _stmt.getText(_columnIndexOfFileNonce)
          }
          val _tmpAttachmentState: String
          _tmpAttachmentState = _stmt.getText(_columnIndexOfAttachmentState)
          val _tmpLocalFileUri: String?
          if (_stmt.isNull(_columnIndexOfLocalFileUri)) {
            _tmpLocalFileUri = null
          } else {
            _tmpLocalFileUri = _stmt.getText(_columnIndexOfLocalFileUri)
          }
          val _tmpIsEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpReplyToPreviewText: String?
          if (_stmt.isNull(_columnIndexOfReplyToPreviewText)) {
            _tmpReplyToPreviewText = null
          } else {
            _tmpReplyToPreviewText = _stmt.getText(_columnIndexOfReplyToPreviewText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpVoiceDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfVoiceDurationMs)) {
            _tmpVoiceDurationMs = null
          } else {
            _tmpVoiceDurationMs = _stmt.getLong(_columnIndexOfVoiceDurationMs)
          }
          val _tmpVoiceWaveformCsv: String?
          if (_stmt.isNull(_columnIndexOfVoiceWaveformCsv)) {
            _tmpVoiceWaveformCsv = null
          } else {
            _tmpVoiceWaveformCsv = _stmt.getText(_columnIndexOfVoiceWaveformCsv)
          }
          val _tmpIsGroupMessage: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsGroupMessage).toInt()
          _tmpIsGroupMessage = _tmp_3 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          val _tmpViewOnce: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_4 != 0
          _item = MessageEntity(_tmpId,_tmpContactUserId,_tmpSenderId,_tmpText,_tmpIsMine,_tmpTimestampMillis,_tmpTimestampDisplay,_tmpStatus,_tmpServerId,_tmpMessageType,_tmpAttachmentPath,_tmpFileName,_tmpMimeType,_tmpFileSize,_tmpSymmetricKeyBase64,_tmpFileNonce,_tmpAttachmentState,_tmpLocalFileUri,_tmpIsEdited,_tmpIsDeleted,_tmpReplyToMessageId,_tmpReplyToPreviewText,_tmpReplyToSenderId,_tmpReactionsJson,_tmpVoiceDurationMs,_tmpVoiceWaveformCsv,_tmpIsGroupMessage,_tmpPinnedAt,_tmpViewOnce)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For each contactUserId, returns the messages that carry that contact's largest
   * timestampMillis.
   */
  public override suspend fun getLatestMessagePerContact(): List<MessageEntity> {
    // The correlated subquery computes the maximum timestamp per contact and keeps rows equal to
    // it. Ties return every tied row: if contact A has two messages both at 5000 and nothing
    // later, both come back. Contacts with no messages produce nothing, and the output has no
    // ORDER BY.
    val _sql: String =
        "\n        SELECT * FROM messages m\n        WHERE m.timestampMillis = (\n            SELECT MAX(m2.timestampMillis) FROM messages m2 WHERE m2.contactUserId = m.contactUserId\n        )\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactUserId: Int = getColumnIndexOrThrow(_stmt, "contactUserId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfTimestampDisplay: Int = getColumnIndexOrThrow(_stmt, "timestampDisplay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfSymmetricKeyBase64: Int = getColumnIndexOrThrow(_stmt,
            "symmetricKeyBase64")
        val _columnIndexOfFileNonce: Int = getColumnIndexOrThrow(_stmt, "fileNonce")
        val _columnIndexOfAttachmentState: Int = getColumnIndexOrThrow(_stmt, "attachmentState")
        val _columnIndexOfLocalFileUri: Int = getColumnIndexOrThrow(_stmt, "localFileUri")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfReplyToPreviewText: Int = getColumnIndexOrThrow(_stmt,
            "replyToPreviewText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfVoiceDurationMs: Int = getColumnIndexOrThrow(_stmt, "voiceDurationMs")
        val _columnIndexOfVoiceWaveformCsv: Int = getColumnIndexOrThrow(_stmt, "voiceWaveformCsv")
        val _columnIndexOfIsGroupMessage: Int = getColumnIndexOrThrow(_stmt, "isGroupMessage")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        // The list can contain more entries than there are contacts when timestamps tie, so
        // callers that expect one row per contact must deduplicate.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpContactUserId: String
          _tmpContactUserId = _stmt.getText(_columnIndexOfContactUserId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpTimestampDisplay: String
          _tmpTimestampDisplay = _stmt.getText(_columnIndexOfTimestampDisplay)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpSymmetricKeyBase64: String?
          if (_stmt.isNull(_columnIndexOfSymmetricKeyBase64)) {
            _tmpSymmetricKeyBase64 = null
          } else {
            _tmpSymmetricKeyBase64 = _stmt.getText(_columnIndexOfSymmetricKeyBase64)
          }
          val _tmpFileNonce: String?
          if (_stmt.isNull(_columnIndexOfFileNonce)) {
            _tmpFileNonce = null
          } else {
            _tmpFileNonce = _stmt.getText(_columnIndexOfFileNonce)
          }
          val _tmpAttachmentState: String
          _tmpAttachmentState = _stmt.getText(_columnIndexOfAttachmentState)
          val _tmpLocalFileUri: String?
          if (_stmt.isNull(_columnIndexOfLocalFileUri)) {
            _tmpLocalFileUri = null
          } else {
            _tmpLocalFileUri = _stmt.getText(_columnIndexOfLocalFileUri)
          }
          val _tmpIsEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpReplyToPreviewText: String?
          if (_stmt.isNull(_columnIndexOfReplyToPreviewText)) {
            _tmpReplyToPreviewText = null
          } else {
            _tmpReplyToPreviewText = _stmt.getText(_columnIndexOfReplyToPreviewText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpVoiceDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfVoiceDurationMs)) {
            _tmpVoiceDurationMs = null
          } else {
            _tmpVoiceDurationMs = _stmt.getLong(_columnIndexOfVoiceDurationMs)
          }
          val _tmpVoiceWaveformCsv: String?
          if (_stmt.isNull(_columnIndexOfVoiceWaveformCsv)) {
            _tmpVoiceWaveformCsv = null
          } else {
            _tmpVoiceWaveformCsv = _stmt.getText(_columnIndexOfVoiceWaveformCsv)
          }
          val _tmpIsGroupMessage: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsGroupMessage).toInt()
          _tmpIsGroupMessage = _tmp_3 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          val _tmpViewOnce: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_4 != 0
          _item = MessageEntity(_tmpId,_tmpContactUserId,_tmpSenderId,_tmpText,_tmpIsMine,_tmpTimestampMillis,_tmpTimestampDisplay,_tmpStatus,_tmpServerId,_tmpMessageType,_tmpAttachmentPath,_tmpFileName,_tmpMimeType,_tmpFileSize,_tmpSymmetricKeyBase64,_tmpFileNonce,_tmpAttachmentState,_tmpLocalFileUri,_tmpIsEdited,_tmpIsDeleted,_tmpReplyToMessageId,_tmpReplyToPreviewText,_tmpReplyToSenderId,_tmpReactionsJson,_tmpVoiceDurationMs,_tmpVoiceWaveformCsv,_tmpIsGroupMessage,_tmpPinnedAt,_tmpViewOnce)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all messages stored under contactUserId, regardless of type, status or deletion flag.
   */
  public override suspend fun countForContact(contactUserId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE contactUserId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactUserId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT(*) comes back as a Long and is narrowed with toInt, which keeps only the low 32
          // bits. Counts are therefore exact only up to Int.MAX_VALUE.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) without GROUP BY always yields one row, even for zero matches. The fallback 0
          // therefore only covers a step that finds no row at all.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts incoming messages for one contact that are newer than sinceMillis. The comparison is
   * strict, so a message stamped exactly at sinceMillis is not counted.
   */
  public override suspend fun countUnread(contactUserId: String, sinceMillis: Long): Int {
    // isMine = 0 keeps only messages stored with isMine false, and messageType != 'timer' drops
    // that one type while keeping all others. For example, sinceMillis = 1000 counts incoming rows
    // at 1001 and later.
    val _sql: String =
        "SELECT COUNT(*) FROM messages WHERE contactUserId = ? AND isMine = 0 AND messageType != 'timer' AND timestampMillis > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contactUserId)
        _argIndex = 2
        // sinceMillis is the second placeholder, after the contact id, matching their order in the
        // WHERE clause.
        _stmt.bindLong(_argIndex, sinceMillis)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Substring search over message text, newest first, returning at most 100 rows.
   */
  public override suspend fun searchMessages(query: String): List<MessageEntity> {
    // Both sides pass through LOWER, which in SQLite folds only ASCII letters by default, so the
    // match ignores case for ASCII only. The query is wrapped in % on both sides without escaping,
    // so any % or _ inside it also acts as a wildcard. Deleted messages and non-'text' types never
    // appear.
    val _sql: String =
        "\n        SELECT * FROM messages\n        WHERE LOWER(text) LIKE '%' || LOWER(?) || '%'\n            AND isDeleted = 0\n            AND messageType = 'text'\n        ORDER BY timestampMillis DESC\n        LIMIT 100\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The raw query string is bound as the only parameter, and SQL concatenates it with the
        // wildcards. It is not formatted into the SQL text.
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContactUserId: Int = getColumnIndexOrThrow(_stmt, "contactUserId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfTimestampDisplay: Int = getColumnIndexOrThrow(_stmt, "timestampDisplay")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfAttachmentPath: Int = getColumnIndexOrThrow(_stmt, "attachmentPath")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfSymmetricKeyBase64: Int = getColumnIndexOrThrow(_stmt,
            "symmetricKeyBase64")
        val _columnIndexOfFileNonce: Int = getColumnIndexOrThrow(_stmt, "fileNonce")
        val _columnIndexOfAttachmentState: Int = getColumnIndexOrThrow(_stmt, "attachmentState")
        val _columnIndexOfLocalFileUri: Int = getColumnIndexOrThrow(_stmt, "localFileUri")
        val _columnIndexOfIsEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToMessageId: Int = getColumnIndexOrThrow(_stmt, "replyToMessageId")
        val _columnIndexOfReplyToPreviewText: Int = getColumnIndexOrThrow(_stmt,
            "replyToPreviewText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfVoiceDurationMs: Int = getColumnIndexOrThrow(_stmt, "voiceDurationMs")
        val _columnIndexOfVoiceWaveformCsv: Int = getColumnIndexOrThrow(_stmt, "voiceWaveformCsv")
        val _columnIndexOfIsGroupMessage: Int = getColumnIndexOrThrow(_stmt, "isGroupMessage")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        // The result holds at most 100 rows because of the fixed LIMIT. Older matches beyond that
        // are not reachable through this method.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpContactUserId: String
          _tmpContactUserId = _stmt.getText(_columnIndexOfContactUserId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpTimestampDisplay: String
          _tmpTimestampDisplay = _stmt.getText(_columnIndexOfTimestampDisplay)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpAttachmentPath: String?
          if (_stmt.isNull(_columnIndexOfAttachmentPath)) {
            _tmpAttachmentPath = null
          } else {
            _tmpAttachmentPath = _stmt.getText(_columnIndexOfAttachmentPath)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpFileSize: Long?
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          }
          val _tmpSymmetricKeyBase64: String?
          if (_stmt.isNull(_columnIndexOfSymmetricKeyBase64)) {
            _tmpSymmetricKeyBase64 = null
          } else {
            _tmpSymmetricKeyBase64 = _stmt.getText(_columnIndexOfSymmetricKeyBase64)
          }
          val _tmpFileNonce: String?
          if (_stmt.isNull(_columnIndexOfFileNonce)) {
            _tmpFileNonce = null
          } else {
            _tmpFileNonce = _stmt.getText(_columnIndexOfFileNonce)
          }
          val _tmpAttachmentState: String
          _tmpAttachmentState = _stmt.getText(_columnIndexOfAttachmentState)
          val _tmpLocalFileUri: String?
          if (_stmt.isNull(_columnIndexOfLocalFileUri)) {
            _tmpLocalFileUri = null
          } else {
            _tmpLocalFileUri = _stmt.getText(_columnIndexOfLocalFileUri)
          }
          val _tmpIsEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsEdited).toInt()
          _tmpIsEdited = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToMessageId: String?
          if (_stmt.isNull(_columnIndexOfReplyToMessageId)) {
            _tmpReplyToMessageId = null
          } else {
            _tmpReplyToMessageId = _stmt.getText(_columnIndexOfReplyToMessageId)
          }
          val _tmpReplyToPreviewText: String?
          if (_stmt.isNull(_columnIndexOfReplyToPreviewText)) {
            _tmpReplyToPreviewText = null
          } else {
            _tmpReplyToPreviewText = _stmt.getText(_columnIndexOfReplyToPreviewText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReactionsJson: String?
          if (_stmt.isNull(_columnIndexOfReactionsJson)) {
            _tmpReactionsJson = null
          } else {
            _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          }
          val _tmpVoiceDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfVoiceDurationMs)) {
            _tmpVoiceDurationMs = null
          } else {
            _tmpVoiceDurationMs = _stmt.getLong(_columnIndexOfVoiceDurationMs)
          }
          val _tmpVoiceWaveformCsv: String?
          if (_stmt.isNull(_columnIndexOfVoiceWaveformCsv)) {
            _tmpVoiceWaveformCsv = null
          } else {
            _tmpVoiceWaveformCsv = _stmt.getText(_columnIndexOfVoiceWaveformCsv)
          }
          val _tmpIsGroupMessage: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsGroupMessage).toInt()
          _tmpIsGroupMessage = _tmp_3 != 0
          val _tmpPinnedAt: Long?
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null
          } else {
            _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          }
          val _tmpViewOnce: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_4 != 0
          _item = MessageEntity(_tmpId,_tmpContactUserId,_tmpSenderId,_tmpText,_tmpIsMine,_tmpTimestampMillis,_tmpTimestampDisplay,_tmpStatus,_tmpServerId,_tmpMessageType,_tmpAttachmentPath,_tmpFileName,_tmpMimeType,_tmpFileSize,_tmpSymmetricKeyBase64,_tmpFileNonce,_tmpAttachmentState,_tmpLocalFileUri,_tmpIsEdited,_tmpIsDeleted,_tmpReplyToMessageId,_tmpReplyToPreviewText,_tmpReplyToSenderId,_tmpReactionsJson,_tmpVoiceDurationMs,_tmpVoiceWaveformCsv,_tmpIsGroupMessage,_tmpPinnedAt,_tmpViewOnce)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the key, nonce, attachment path and local file URI of the one row with this id, inside
   * a write transaction. The row itself, its text and its viewOnce flag are left unchanged. An id
   * that matches nothing updates zero rows and does not throw.
   */
  public override suspend fun consumeViewOnce(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String =
        "UPDATE messages SET symmetricKeyBase64 = NULL, fileNonce = NULL, attachmentPath = NULL, localFileUri = NULL WHERE id = ?"
    // use closes the statement when the block ends, including when binding or stepping throws,
    // like the try/finally in the query methods.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // For an UPDATE, a single step() executes the statement. Its Boolean result is ignored
      // because an UPDATE returns no rows.
      _stmt.step()
    }
  }

  /**
   * Rewrites localFileUri for every row whose URI matches the LIKE pattern, replacing text from
   * with text to, all in one write transaction.
   */
  public override suspend fun rewriteFileUris(
    like: String,
    from: String,
    to: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE messages SET localFileUri = REPLACE(localFileUri, ?, ?) WHERE localFileUri LIKE ?"
    // REPLACE substitutes every occurrence of from inside the URI, not just a leading prefix. For
    // example, from "a/" and to "b/" turn "x/a/a/y" into "x/b/b/y". Rows that match the LIKE
    // pattern but do not contain from keep their URI unchanged.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Binding order follows the SQL text: the two REPLACE arguments come first and the LIKE
      // pattern comes last, even though the method declares like first.
      _stmt.bindText(_argIndex, from)
      _argIndex = 2
      _stmt.bindText(_argIndex, to)
      _argIndex = 3
      _stmt.bindText(_argIndex, like)
      _stmt.step()
    }
  }

  /**
   * Deletes every message stored under contactUserId in one write transaction. An id with no rows
   * deletes nothing.
   */
  public override suspend fun deleteAllForContact(contactUserId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE contactUserId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, contactUserId)
      _stmt.step()
    }
  }

  /**
   * Deletes all rows whose id appears in the list. The SQL is built before the transaction starts
   * because the number of placeholders depends on the list size.
   */
  public override suspend fun deleteByIds(ids: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM messages WHERE id IN (")
    val _inputSize: Int = ids.size
    // Writes one ? per id, separated by commas. For three ids, the statement becomes DELETE FROM
    // messages WHERE id IN (?,?,?). Duplicate ids simply repeat a placeholder and delete the row
    // once.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The delete runs as a single statement inside one write transaction, so all listed rows go
    // together.
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Binding starts at 1 and advances by one per id, so the Nth id fills the Nth placeholder
        // written by appendPlaceholders.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Sets the status column of the row with this id to the given string, with no check on its
   * value. Methods that filter on status compare against exact strings such as 'PENDING', 'FAILED'
   * or 'SENT'.
   */
  public override suspend fun updateStatus(id: String, status: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE messages SET status = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // status fills the first placeholder and id the second, matching their order in the SQL
      // rather than the parameter order of the method.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Marks the row as SENT and optionally records a server id and a server timestamp. Each null
   * argument leaves its column as it was.
   */
  public override suspend fun markSent(
    id: String,
    serverId: String?,
    serverMillis: Long?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE messages SET status = 'SENT', serverId = COALESCE(?, serverId), timestampMillis = COALESCE(?, timestampMillis) WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Binding NULL makes COALESCE fall back to the current column value. For example, serverId =
      // null and serverMillis = 7000 leave serverId untouched and set timestampMillis to 7000. A
      // changed timestamp moves the message in every query that orders or filters by time.
      if (serverId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, serverId)
      }
      _argIndex = 2
      if (serverMillis == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, serverMillis)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Reassigns every message from contactUserId from to contactUserId to, in one write transaction.
   * If to already has messages, the two sets end up merged under to.
   */
  public override suspend fun moveConversation(from: String, to: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET contactUserId = ? WHERE contactUserId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // to is bound first because it fills the SET placeholder, and from fills the WHERE
      // placeholder. Swapping them would move the messages in the opposite direction.
      _stmt.bindText(_argIndex, to)
      _argIndex = 2
      _stmt.bindText(_argIndex, from)
      _stmt.step()
    }
  }

  /**
   * Holds the type-converter list consulted for this DAO.
   */
  public companion object {
    /**
     * Empty because every field maps directly onto SQLite text or integer storage. Booleans are
     * handled inline as 1/0, so no converter class is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
