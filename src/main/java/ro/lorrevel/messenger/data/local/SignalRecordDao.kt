/*
 * Room access to signal_records, where kind works as a namespace and name as the key within it.
 * Every method is a plain, non-suspend function, so it blocks the calling thread.
 */
package ro.lorrevel.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Acces la tabela signal_records (vezi [SignalRecordEntity]). */
@Dao
interface SignalRecordDao {

    /**
     * A second put with the same (kind, name) overwrites the whole stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entity: SignalRecordEntity)

    @Query("SELECT * FROM signal_records WHERE kind = :kind AND name = :name")
    fun get(kind: String, name: String): SignalRecordEntity?

    @Query("SELECT * FROM signal_records WHERE kind = :kind")
    fun getAll(kind: String): List<SignalRecordEntity>

    /**
     * Reads only the names, so no record blobs are loaded.
     */
    @Query("SELECT name FROM signal_records WHERE kind = :kind")
    fun names(kind: String): List<String>

    /**
     * Deleting a key that is not present does nothing.
     */
    @Query("DELETE FROM signal_records WHERE kind = :kind AND name = :name")
    fun delete(kind: String, name: String)

    /** Sterge inregistrarile de tipul [kind] al caror nume incepe cu [prefix]. */
    @Query("DELETE FROM signal_records WHERE kind = :kind AND name LIKE :prefix || '%'")
    fun deleteByPrefix(kind: String, prefix: String)

    @Query("DELETE FROM signal_records WHERE kind = :kind")
    fun deleteKind(kind: String)
}
