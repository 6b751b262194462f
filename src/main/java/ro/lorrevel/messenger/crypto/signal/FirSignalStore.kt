/*
 * Implements libsignal's protocol store over a single table. Each row is keyed by a kind string
 * and a name, and holds serialized bytes, an int flag and the time it was written. The local
 * identity key pair and registration id come from the constructor and are never written to the
 * table. Remote identities are trusted on first use. Their flag marks them verified or changed,
 * and the app reads and edits those bits through isVerified, identityChanged, setVerified and
 * acknowledgeIdentity. Sessions and sender keys are named "userId.deviceId". Kyber prekeys use the
 * flag so that last-resort keys survive when one-time keys are used.
 */
package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import java.util.UUID
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.SignalRecordEntity

/**
 * Store-ul libsignal al acestui dispozitiv, peste tabela signal_records:
 * identități, prekey-uri, signed/Kyber prekey-uri, sesiuni și sender keys.
 */
class FirSignalStore(
    context: Context,
    private val identity: IdentityKeyPair,
    private val registrationId: Int,
    private val userId: String,
) : SignalProtocolStore {

    /**
     * Each kind string is the first half of every row key, so renaming one orphans the rows
     * already stored under it.
     */
    companion object {
        private const val IDENTITY = "identity"
        private const val PREKEY = "prekey"
        private const val SIGNED = "signed"
        private const val KYBER = "kyber"
        private const val SESSION = "session"
        private const val SENDER_KEY = "sender_key"

        // flag pentru identity: bit 1 = verificată, bit 2 = schimbată (neconfirmată)
        private const val VERIFIED = 1
        /**
         * The bits combine: flag 3 means verified and changed.
         */
        private const val CHANGED = 2
        // flag pentru kyber: 1 = last-resort
        private const val LAST_RESORT = 1

        /**
         * Device 1 is the default here, and it is the id that getSubDeviceSessions leaves out.
         */
        fun address(userId: String, deviceId: Int = 1) = SignalProtocolAddress(userId, deviceId)
    }

    private val dao = FirDatabase.getInstance(context).signalRecordDao()

    /**
     * The flag defaults to 0, so callers that must keep existing bits pass them explicitly, as
     * setVerified and acknowledgeIdentity do.
     */
    private fun put(kind: String, name: String, record: ByteArray, flag: Int = 0) =
        dao.put(SignalRecordEntity(kind, name, record, flag, System.currentTimeMillis()))

    /**
     * For example, user "u1" on device 2 becomes "u1.2".
     */
    private fun sessionName(a: SignalProtocolAddress) = "${a.name}.${a.deviceId}"

    // ── Identitate ──────────────────────────────────────────────────────

    override fun getIdentityKeyPair(): IdentityKeyPair = identity

    override fun getLocalRegistrationId(): Int = registrationId

    /** true când o identitate deja salvată a fost înlocuită. */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): Boolean {
        // A first key is stored with flag 0. Identical bytes change nothing. A different key is
        // stored with flag CHANGED alone, which also drops VERIFIED.
        val old = dao.get(IDENTITY, address.name)
        if (old == null) { put(IDENTITY, address.name, identityKey.serialize()); return false }
        if (old.record.contentEquals(identityKey.serialize())) return false
        put(IDENTITY, address.name, identityKey.serialize(), CHANGED)
        return true
    }

    /** Trust on first use; la trimitere, o identitate verificată nu poate fi înlocuită tacit. */
    override fun isTrustedIdentity(
        address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction,
    ): Boolean {
        // This account's own identity key is always trusted.
        if (address.name == userId && identityKey == identity.publicKey) return true
        // A contact with no stored key is trusted: trust on first use.
        val old = dao.get(IDENTITY, address.name) ?: return true
        if (old.record.contentEquals(identityKey.serialize())) return true
        // A different key is always trusted when receiving. When sending, it is trusted only if
        // the stored key was not verified: a stored flag of 1 returns false, and a flag of 0 or 2
        // returns true.
        return direction == IdentityKeyStore.Direction.RECEIVING || (old.flag and VERIFIED) == 0
    }

    /**
     * Offset 0 reads the key from the start of the bytes, which is the form that serialize()
     * writes.
     */
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        dao.get(IDENTITY, address.name)?.let { IdentityKey(it.record, 0) }

    /**
     * A contact with no row counts as flag 0, which means not verified and not changed.
     */
    fun isVerified(contactUserId: String): Boolean =
        ((dao.get(IDENTITY, contactUserId)?.flag ?: 0) and VERIFIED) != 0

    fun identityChanged(contactUserId: String): Boolean =
        ((dao.get(IDENTITY, contactUserId)?.flag ?: 0) and CHANGED) != 0

    /** Marchează [key] ca verificată; false dacă între timp s-a salvat altă cheie. */
    fun setVerified(contactUserId: String, key: IdentityKey, verified: Boolean): Boolean {
        // A key that differs from the stored one is refused. With no stored row, the key becomes
        // the contact's identity. Example: old flag 3 becomes 3 and ~1 = 2, and verifying gives 3
        // again.
        val old = dao.get(IDENTITY, contactUserId)
        if (old != null && !old.record.contentEquals(key.serialize())) return false
        val flag = (old?.flag ?: 0) and VERIFIED.inv()
        put(IDENTITY, contactUserId, key.serialize(), if (verified) flag or VERIFIED else flag)
        return true
    }

    fun acknowledgeIdentity(contactUserId: String) {
        val old = dao.get(IDENTITY, contactUserId) ?: return
        // Clears only CHANGED and keeps VERIFIED; does nothing when no identity is stored.
        put(IDENTITY, contactUserId, old.record, old.flag and CHANGED.inv())
    }

    // ── PreKey-uri ──────────────────────────────────────────────────────

    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        dao.get(PREKEY, "$preKeyId")?.let { PreKeyRecord(it.record) } ?: throw InvalidKeyIdException("No such prekey: $preKeyId")

    /**
     * Prekey rows are named by the decimal id, for example "42".
     */
    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) = put(PREKEY, "$preKeyId", record.serialize())

    override fun containsPreKey(preKeyId: Int): Boolean = dao.get(PREKEY, "$preKeyId") != null

    override fun removePreKey(preKeyId: Int) = dao.delete(PREKEY, "$preKeyId")

    /**
     * Names that do not parse as an Int are skipped.
     */
    fun preKeyIds(): List<Int> = dao.names(PREKEY).mapNotNull { it.toIntOrNull() }

    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        dao.get(SIGNED, "$signedPreKeyId")?.let { SignedPreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("No such signed prekey: $signedPreKeyId")

    /**
     * Every stored signed prekey is returned, in the order the dao gives them.
     */
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> = dao.getAll(SIGNED).map { SignedPreKeyRecord(it.record) }

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) =
        put(SIGNED, "$signedPreKeyId", record.serialize())

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean = dao.get(SIGNED, "$signedPreKeyId") != null

    override fun removeSignedPreKey(signedPreKeyId: Int) = dao.delete(SIGNED, "$signedPreKeyId")

    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        dao.get(KYBER, "$kyberPreKeyId")?.let { KyberPreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("No such kyber prekey: $kyberPreKeyId")

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> = dao.getAll(KYBER).map { KyberPreKeyRecord(it.record) }

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) =
        put(KYBER, "$kyberPreKeyId", record.serialize())

    /**
     * This uses the same row as storeKyberPreKey, so a later plain store of the same id resets the
     * flag to one-time.
     */
    fun storeLastResortKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) =
        put(KYBER, "$kyberPreKeyId", record.serialize(), LAST_RESORT)

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean = dao.get(KYBER, "$kyberPreKeyId") != null

    /** Cheile one-time se șterg după folosire; cele last-resort rămân. */
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int) {
        // An unknown id is ignored; a last-resort key stays after use.
        val e = dao.get(KYBER, "$kyberPreKeyId") ?: return
        if (e.flag != LAST_RESORT) dao.delete(KYBER, "$kyberPreKeyId")
    }

    fun removeKyberPreKey(kyberPreKeyId: Int) = dao.delete(KYBER, "$kyberPreKeyId")

    /**
     * Every Kyber row whose flag is not LAST_RESORT counts as one-time.
     */
    fun oneTimeKyberIds(): List<Int> = dao.getAll(KYBER).filter { it.flag != LAST_RESORT }.mapNotNull { it.name.toIntOrNull() }

    fun lastResortKyberRecords(): List<KyberPreKeyRecord> =
        dao.getAll(KYBER).filter { it.flag == LAST_RESORT }.map { KyberPreKeyRecord(it.record) }

    /** Șterge toate cheile one-time (EC și Kyber); last-resort rămâne. */
    fun deleteAllOneTime() {
        // EC prekeys go in one delete by kind. Kyber keys are removed one by one so the
        // last-resort rows remain.
        dao.deleteKind(PREKEY)
        oneTimeKyberIds().forEach { removeKyberPreKey(it) }
    }

    // ── Sesiuni ─────────────────────────────────────────────────────────

    override fun loadSession(address: SignalProtocolAddress): SessionRecord? =
        dao.get(SESSION, sessionName(address))?.let { SessionRecord(it.record) }

    /**
     * Throws NoSessionException at the first address without a session, so the caller gets either
     * every record or none.
     */
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        addresses.map { loadSession(it) ?: throw NoSessionException("No session for $it") }

    /**
     * For example, names "u1.1", "u1.2" and "u10.3" give [2] for "u1": the dot in the prefix
     * excludes "u10", and device 1 is filtered out.
     */
    override fun getSubDeviceSessions(name: String): List<Int> =
        dao.names(SESSION).filter { it.startsWith("$name.") }
            .mapNotNull { it.removePrefix("$name.").toIntOrNull() }.filter { it != 1 }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) =
        put(SESSION, sessionName(address), record.serialize())

    /**
     * A stored record without a sender chain counts as no session.
     */
    override fun containsSession(address: SignalProtocolAddress): Boolean =
        loadSession(address)?.hasSenderChain() == true

    override fun deleteSession(address: SignalProtocolAddress) = dao.delete(SESSION, sessionName(address))

    /**
     * The trailing dot keeps "u1." from matching "u10.1".
     */
    override fun deleteAllSessions(name: String) = dao.deleteByPrefix(SESSION, "$name.")

    // ── Sender keys ─────────────────────────────────────────────────────

    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) =
        put(SENDER_KEY, "${sessionName(sender)}.$distributionId", record.serialize())

    /**
     * Sender keys are named by the session name plus the distribution id, for example
     * "u1.1.<uuid>".
     */
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        dao.get(SENDER_KEY, "${sessionName(sender)}.$distributionId")?.let { SenderKeyRecord(it.record) }
}
