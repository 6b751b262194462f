package ro.lorrevel.messenger.data.local

import androidx.room.Entity

/**
 * O inregistrare din tabela signal_records, identificata prin (kind, name),
 * cu continutul serializat in [record].
 */
@Entity(tableName = "signal_records", primaryKeys = ["kind", "name"])
data class SignalRecordEntity(
    val kind: String,
    val name: String,
    val record: ByteArray,
    val flag: Int,
    val updatedAt: Long,
)
