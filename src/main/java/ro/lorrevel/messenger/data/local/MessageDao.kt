package ro.lorrevel.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface MessageDao {
    /**
     * Oldest first. Served by the contactUserId, timestampMillis index.
     */
    @Query("SELECT * FROM messages WHERE contactUserId = :contactUserId ORDER BY timestampMillis ASC")
    suspend fun getConversation(contactUserId: String): List<MessageEntity>

    // Les [limit] messages les plus récents, du plus récent au plus ancien.
    @Query("SELECT * FROM messages ORDER BY timestampMillis DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<MessageEntity>

    /**
     * id is the primary key, so there is at most one row. Returns null when none matches.
     */
    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): MessageEntity?

    /**
     * The latest non-deleted message per contact, for the conversations list preview.
     */
    @Query("SELECT * FROM messages m WHERE m.isDeleted = 0 AND m.timestampMillis = (SELECT MAX(timestampMillis) FROM messages WHERE contactUserId = m.contactUserId)")
    suspend fun getLatestMessagePerContact(): List<MessageEntity>

    /**
     * REPLACE deletes the row with the same id and inserts the new one. Every column is
     * overwritten, including fields the caller left at their defaults.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    /**
     * Same replace rule for each element; an empty list writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<MessageEntity>)

    /** Enregistre l'identifiant serveur et l'horodatage serveur du message envoyé. */
    @Query("UPDATE messages SET serverId = COALESCE(:serverId, serverId), timestampMillis = CASE WHEN :serverMillis IS NOT NULL THEN :serverMillis ELSE timestampMillis END, status = 'sent' WHERE id = :id")
    suspend fun markSent(id: String, serverId: String?, serverMillis: Long?)

    /**
     * Déplace la conversation de [from] vers [to] : chaque message est réécrit sous le
     * nouvel identifiant, puis l'ancienne conversation est supprimée, dans une transaction.
     */
    @Transaction
    suspend fun moveConversation(from: String, to: String) {
        getConversation(from).forEach {
            // copy keeps the id, so REPLACE rewrites the existing row instead of adding one.
            upsert(it.copy(contactUserId = to))
        }
        // Removes any row still under from, such as one written between the read and the rewrite
        // inside this transaction.
        deleteAllForContact(from)
    }

    /**
     * Hard delete, including soft-deleted rows (isDeleted = 1).
     */
    @Query("DELETE FROM messages WHERE contactUserId = :contactUserId")
    suspend fun deleteAllForContact(contactUserId: String)

    /** Supprime les messages dont l'identifiant figure dans [ids]. */
    @Query("DELETE FROM messages WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /** Messages texte envoyés par soi et pas encore remis au serveur (sans serverId). */
    @Query("SELECT * FROM messages WHERE serverId IS NULL AND isDeleted = 0 AND messageType = 'text' AND isMine = 1")
    suspend fun getUndeliveredOwnTextMessages(): List<MessageEntity>

    /**
     * Messages non supprimés de [conversationId] dont l'horodatage est dans
     * [fromMillis, toMillis) et antérieur à [cutoffMillis].
     */
    @Query("""
        SELECT * FROM messages
        WHERE contactUserId = :conversationId AND isDeleted = 0
          AND timestampMillis >= :fromMillis AND timestampMillis < :toMillis
          AND timestampMillis < :cutoffMillis
        ORDER BY timestampMillis ASC
    """)
    /**
     * The upper bound is the smaller of toMillis and cutoffMillis. For example, from 1000, to 5000
     * and cutoff 3000 select [1000, 3000). The result is empty when fromMillis >= toMillis.
     */
    suspend fun expiredInRange(
        conversationId: String,
        fromMillis: Long,
        toMillis: Long,
        cutoffMillis: Long,
    ): List<MessageEntity>

    /** Read watermark: contact messages received strictly after [sinceMillis] (unread count). */
    @Query("SELECT COUNT(*) FROM messages WHERE contactUserId = :contactUserId AND isMine = 0 AND isDeleted = 0 AND timestampMillis > :sinceMillis")
    suspend fun countUnread(contactUserId: String, sinceMillis: Long): Int

    /** URI de fichiers locaux correspondant au motif LIKE [like]. */
    @Query("SELECT localFileUri FROM messages WHERE localFileUri IS NOT NULL AND localFileUri LIKE :like")
    suspend fun localFileUris(like: String): List<String>

    /** Remplace [from] par [to] dans les URI de fichiers locaux correspondant au motif LIKE [like]. */
    @Query("UPDATE messages SET localFileUri = REPLACE(localFileUri, :from, :to) WHERE localFileUri LIKE :like")
    suspend fun rewriteFileUris(like: String, from: String, to: String)

    /** Met à jour le statut de livraison du message. */
    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: String)

    /** Count of messages in a conversation (soft-deleted included). */
    @Query("SELECT COUNT(*) FROM messages WHERE contactUserId = :contactUserId")
    suspend fun countForContact(contactUserId: String): Int

    /** Marks a view-once message as consumed: its text is cleared and it is flagged deleted. */
    @Query("UPDATE messages SET viewOnce = 0, isDeleted = 1, text = '' WHERE id = :id")
    suspend fun consumeViewOnce(id: String)

    /** Local text search over cached messages (excludes deleted; newest first). */
    @Query("SELECT * FROM messages WHERE isDeleted = 0 AND messageType = 'text' AND text LIKE :query ORDER BY timestampMillis DESC")
    suspend fun searchMessages(query: String): List<MessageEntity>
}
