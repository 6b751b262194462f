package ro.lorrevel.messenger.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.security.MessageDigest
import net.zetetic.database.sqlcipher.SQLiteConnection
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import ro.lorrevel.messenger.crypto.SecureKeyStorage

/**
 * Upgrades have a path only from version 7; downgrades recreate the file (see build). Bumping the
 * version needs a Migration added in build.
 */
@Database(entities = [MessageEntity::class, SignalRecordEntity::class], version = 11, exportSchema = true)
abstract class FirDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun signalRecordDao(): SignalRecordDao

    companion object {
        private const val DEFAULT_NAME = "fir_local.db"
        // Nombre d'itérations KDF de SQLCipher, appliqué avant la clé (voir build).
        private const val KDF_ITER = 4000
        /**
         * Must stay identical to the statement in FirDatabase_Impl.createAllTables, otherwise a
         * migrated signal_records table fails schema validation on open.
         */
        private const val SIGNAL_RECORDS_SQL = "CREATE TABLE IF NOT EXISTS `signal_records` (`kind` TEXT NOT NULL, `name` TEXT NOT NULL, `record` BLOB NOT NULL, `flag` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`kind`, `name`))"

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(SIGNAL_RECORDS_SQL)
            }
        }

        // v8 -> v9 : suppression des anciennes tables locales de sessions E2E.
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                listOf(
                    "ratchet_sessions",
                    "skipped_message_keys",
                    "my_one_time_prekeys",
                    "sender_key_sessions",
                    "received_sender_key_sessions",
                ).forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable with no default, so existing rows get NULL.
                db.execSQL("ALTER TABLE `messages` ADD COLUMN `pinnedAt` INTEGER")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column; existing rows become 0.
                db.execSQL("ALTER TABLE `messages` ADD COLUMN `viewOnce` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Base de données isolée par compte : [getInstance] choisit le fichier selon
         * l'utilisateur actif et le propriétaire des données enregistré dans
         * [SecureKeyStorage]. Si le nom calculé change, une nouvelle base est ouverte.
         */
        @Volatile private var instance: FirDatabase? = null
        @Volatile private var instanceName: String? = null
        @Volatile private var cachedName: String? = null
        @Volatile private var activeUser: String? = null
        @Volatile private var activeUserKnown: Boolean = false

        /**
         * The first call reads the user id from storage; later calls use the value given to
         * onAccountChanged. A null user always gets the default file.
         */
        private fun nameFor(context: Context): String {
            val storage = SecureKeyStorage(context)
            if (!activeUserKnown) {
                onAccountChanged(storage.userId)
            }
            val uid = activeUser ?: return DEFAULT_NAME

            // La base par défaut appartient à l'identité enregistrée comme "dataOwner".
            val dataOwner = storage.dataOwner
            if (dataOwner == null) {
                // Aucun propriétaire enregistré : lier la base par défaut à l'identité active.
                storage.dataOwner = uid
                return DEFAULT_NAME
            }
            // Même identité que le propriétaire : base par défaut.
            if (uid == dataOwner) return DEFAULT_NAME

            // Identité différente du propriétaire : base séparée, nommée d'après les
            // 8 premiers octets du SHA-256 de l'identifiant.
            val digest = MessageDigest.getInstance("SHA-256")
            // toByteArray() is UTF-8. Eight bytes give 16 hex digits, e.g. "fir_local_" + 16 hex +
            // ".db".
            val hash = digest.digest(uid.toByteArray())
                .take(8).joinToString("") { "%02x".format(it) }
            return "fir_local_$hash.db"
        }

        fun getInstance(context: Context): FirDatabase {
            val app = context.applicationContext
            val existing = instance
            val name = cachedName
            // Lock-free path: reuse the instance only while the cached name matches the open one.
            // onAccountChanged nulls cachedName to force the locked path.
            if (existing != null && name != null && instanceName == name) return existing
            return synchronized(this) {
                // Recomputed under the lock, since another thread may have switched accounts in
                // between.
                val n = nameFor(app)
                cachedName = n
                if (instance == null || instanceName != n) {
                    instance = build(app, n)
                    instanceName = n
                }
                // Non-null here: it was built just above when missing or when the name differs.
                instance!!
            }
        }

        /**
         * Appelé lors d'un changement de compte : mémorise l'utilisateur actif et
         * invalide le nom de base en cache, afin que le prochain [getInstance]
         * ouvre la base du compte.
         */
        fun onAccountChanged(userId: String?) {
            activeUser = userId
            activeUserKnown = true
            cachedName = null
        }

        private fun build(context: Context, name: String): FirDatabase {
            // Must run before SupportOpenHelperFactory opens a connection; loading an already
            // loaded library again is a no-op.
            System.loadLibrary("sqlcipher")
            val storage = SecureKeyStorage(context)
            // Passphrase de la base, fournie par SecureKeyStorage.
            val passphrase = storage.getOrCreateDbPassphrase()

            // Une seule fois : l'ancien fichier par défaut est supprimé avant que Room
            // ne l'ouvre avec le kdf_iter actuel ; il sera recréé vide.
            if (!storage.isDbKdfIterMigrated) {
                // delete() returns false when the file is absent; the flag is set either way. If
                // the process dies before the flag is saved, the delete simply runs again.
                context.getDatabasePath(DEFAULT_NAME).delete()
                storage.setDbKdfIterMigrated()
            }

            val hook = object : SQLiteDatabaseHook {
                override fun preKey(connection: SQLiteConnection) {
                    // Runs before the key is applied, so the key is derived with this count.
                    // Changing KDF_ITER makes existing files unreadable with the same passphrase.
                    connection.execute("PRAGMA kdf_iter = $KDF_ITER;", null, null)
                }

                override fun postKey(connection: SQLiteConnection) {
                    // Rien à faire après la clé.
                }
            }

            return Room.databaseBuilder(context, FirDatabase::class.java, name)
                .openHelperFactory(SupportOpenHelperFactory(passphrase, hook, false))
                .addMigrations(
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                )
                // Une rétrogradation de version recrée la base.
                .fallbackToDestructiveMigrationOnDowngrade(true)
                .build()
        }
    }
}
