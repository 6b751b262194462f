/*
 * Keeps this device's Signal keys and the server's copy in step, and caches which features each
 * contact supports. ensureKeysUploaded takes a Mutex and builds a FirSignalStore from the stored
 * identity and a per-user registration id. It then reads the server's key status and replaces the
 * signed prekey and the last-resort Kyber key once they are 7 days old. It refills one-time
 * prekeys and Kyber keys that run low, uploads only what differs, and then prunes retired keys.
 * Key ids come from per-user counters in SharedPreferences, written with commit() so they are
 * saved before use.
 */
package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.Curve
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.SignalKeysUploadRequest
import ro.lorrevel.messenger.data.model.SignalPreKeyBody
import ro.lorrevel.messenger.data.model.SignalSignedKeyBody
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Gestionează cheile Signal ale acestui dispozitiv:
 * - Signed PreKey rotată la 7 zile; cele retrase se păstrează o perioadă de grație
 * - OneTimePreKey și one-time Kyber-1024 completate când serverul rămâne cu puține
 * - Kyber last-resort rotat la 7 zile
 */
object SignalKeyManager {

    private const val PREFS = "fir_signal"
    /**
     * 7 days is 604,800,000 ms. Both the signed prekey and the last-resort Kyber key are reused
     * until they reach this age.
     */
    private const val ROTATE_MS = 7L * 24 * 60 * 60 * 1000      // 7 zile
    // Cât păstrăm o cheie retrasă după ce a fost înlocuită: 30 zile.
    private const val RETIRED_GRACE_MS = 30L * 24 * 60 * 60 * 1000
    /**
     * When the server reports fewer than PREKEY_LOW (20) one-time prekeys, a full batch of 100 is
     * made. Kyber keys work the same way: fewer than 5 leads to 20 new ones.
     */
    private const val PREKEY_BATCH = 100
    private const val PREKEY_LOW = 20
    private const val KYBER_BATCH = 20
    private const val KYBER_LOW = 5
    /**
     * nextId keeps ids below this 24-bit limit and restarts its counter when it reaches it.
     */
    private const val MAX_ID = (1 shl 24) - 1                   // int24 = 16777215
    /**
     * Serializes ensureKeysUploaded so that two runs cannot generate and upload overlapping
     * batches or move the same id counters at once.
     */
    private val mutex = Mutex()

    /** Capabilitățile publicate de acest client la upload-ul cheilor. */
    val FEATURES = listOf(
        "kt_gossip", "groups_v2",
        "empty_push", "sealed_sender", "sealed_sender_v2", "sync_v2",
        "meta_v2", "view_once",
    )

    // (timestamp, set) per contact.
    private val featureCache = ConcurrentHashMap<String, Pair<Long, Set<String>>>()

    /**
     * Capabilitățile contactului, de la server, cache-uite o oră.
     *
     * Implicit false: fără token, la eroare de rețea sau răspuns nereușit.
     */
    suspend fun contactSupports(context: Context, contactUserId: String, feature: String): Boolean {
        val cached = featureCache[contactUserId]
        // An entry stays valid for 3,600,000 ms. For example, one stored 59 minutes ago is
        // answered from memory with no request.
        if (cached != null && System.currentTimeMillis() - cached.first < 60 * 60 * 1000) {
            return feature in cached.second
        }
        // With no auth token the answer is false, and no request is made.
        val token = SecureKeyStorage(context).getAuthToken() ?: return false
        val resp = try {
            RetrofitClient.api.getSignalFeatures(contactUserId, "Bearer $token")
        } catch (_: Exception) { return false } // rețea: false, dar NU cache-uim
        if (!resp.isSuccessful) return false // eroare: false, dar NU cache-uim
        // A missing body or a null feature list also gives false, and nothing is cached. Only a
        // full answer reaches the cache below.
        val feats = resp.body()?.features?.toSet() ?: return false
        featureCache[contactUserId] = System.currentTimeMillis() to feats
        return feature in feats
    }

    /** Invalidează capabilitățile cache-uite ale contactului. */
    fun invalidateFeatures(contactUserId: String) { featureCache.remove(contactUserId) }

    /** Recover the session with one of my own devices after an opaque sync failed to decrypt. */
    fun sealedSyncFallback(context: Context, me: String, device: Int) =
        SignalMessenger.resetSession(context, me, device)

    /** Forgets the cached "no bundle" miss, so the next send fetches fresh bundles. */
    fun invalidateBundles(userId: String) = SignalMessenger.markContactOnSignal(userId)

    /** Forgets the cached device list of [userId]. */
    fun invalidateRoster(userId: String) = DeviceDirectory.invalidate(userId)

    /**
     * Decodes the Base64 private and public keys from SecureKeyStorage. It returns null when
     * either key is absent. Parse failures are reported under "signal_identity_invalid" and also
     * give null.
     */
    fun identityKeyPair(context: Context): IdentityKeyPair? {
        val sks = SecureKeyStorage(context)
        val prv = sks.getPrivateKey() ?: return null
        val pub = sks.getPublicKey() ?: return null
        return try {
            val privateKey = ECPrivateKey(Base64.decode(prv, Base64.NO_WRAP))
            val publicKey = ECPublicKey.fromPublicKeyBytes(Base64.decode(pub, Base64.NO_WRAP))
            IdentityKeyPair(IdentityKey(publicKey), privateKey)
        } catch (e: Exception) {
            ErrorReporter.report("signal_identity_invalid", e); null
        }
    }

    fun registrationId(context: Context, userId: String): Int {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val k = "reg_$userId"
        // A stored 0 or a negative value counts as unset. A new id is drawn from 1..16380 (nextInt
        // gives 0..16379, then +1) and kept under reg_<userId>, so it stays the same for that
        // user.
        var r = p.getInt(k, 0)
        if (r <= 0) {
            r = SecureRandom().nextInt(16380) + 1
            p.edit().putInt(k, r).commit()
        }
        return r
    }

    fun store(context: Context): FirSignalStore? {
        // Needs both a user id and a loadable identity; otherwise callers get null and skip key
        // work.
        val userId = SecureKeyStorage(context).getUserId() ?: return null
        val identity = identityKeyPair(context) ?: return null
        return FirSignalStore(context.applicationContext, identity, registrationId(context, userId), userId)
    }

    suspend fun ensureAll(context: Context, authToken: String, userId: String) {
        // Runs in this order: key upload, then KeyTransparency.refresh, then the once-per-version
        // self-check.
        ensureKeysUploaded(context, authToken, userId)
        KeyTransparency.refresh(context)
        reportOncePerVersion(context)
    }

    /**
     * O dată pe versiune a aplicației raportează dacă identitatea locală se poate încărca.
     */
    private fun reportOncePerVersion(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val version = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) { null }
        // If versionName cannot be read, version is null. That matches an unset entry, so no
        // report is sent.
        if (p.getString("reported_version", null) == version) return
        // The version is recorded before reporting, so the check runs once per version whatever
        // its outcome.
        p.edit().putString("reported_version", version).apply()
        val identityOk = identityKeyPair(context) != null
        ErrorReporter.report(
            if (identityOk) "keys_selfcheck_ok" else "keys_selfcheck_problem",
            IllegalStateException("identity=${if (identityOk) "ok" else "MISSING"}"),
        )
    }

    suspend fun ensureKeysUploaded(context: Context, authToken: String, userId: String) {
        mutex.withLock {
            // Cancellation is rethrown so the coroutine can stop. Any other failure is reported
            // and swallowed, so callers never see upload errors.
            try { ensureLocked(context.applicationContext, authToken, userId) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { ErrorReporter.report("signal_keys_upload_failed", e) }
        }
    }

    private suspend fun ensureLocked(context: Context, authToken: String, userId: String) {
        val store = store(context) ?: return
        val identity = store.identityKeyPair
        val regId = store.localRegistrationId
        val auth = "Bearer $authToken"
        // These local ids are captured before anything is deleted or generated. The orphan check
        // below then compares the server's ids only with keys that existed before this run.
        val storeLocalPre = store.preKeyIds().toSet()
        val storeLocalKyber = store.oneTimeKyberIds().toSet()

        val statusResp = RetrofitClient.api.getSignalKeyStatus(auth)
        val status = if (statusResp.isSuccessful) statusResp.body() else null
        // Without a readable status nothing is generated or uploaded.
        if (status == null) {
            return
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The feature lists are compared as sets, so order and duplicates do not trigger a sync.
        var needSync = status.registrationId != regId || status.features.orEmpty().toSet() != FEATURES.toSet()
        val now = System.currentTimeMillis()

        // 1) Signed PreKey — rotate if expired
        val spkId = prefs.getInt("spk_$userId", -1)
        // A stored pointer counts only if the store still holds that record.
        val existing = if (spkId >= 0 && store.containsSignedPreKey(spkId)) store.loadSignedPreKey(spkId) else null
        val spk = if (existing != null && now - existing.timestamp < ROTATE_MS) existing
        else {
            val newId = nextId(prefs, "next_spk_$userId")
            val kp = Curve.generateKeyPair()
            // The new public key is signed with the identity private key, and the record is
            // timestamped now so its age can be checked on later runs.
            val sig = identity.privateKey.calculateSignature(kp.publicKey.serialize())
            SignedPreKeyRecord(newId, now, kp, sig).also {
                store.storeSignedPreKey(newId, it)
                prefs.edit().putInt("spk_$userId", newId).commit()
            }
        }
        // Only sent when the server's signed prekey id differs from the one chosen here.
        val spkReq = if (status.signedPreKeyId != spk.id) {
            needSync = true
            SignalSignedKeyBody(
                spk.id,
                Base64.encodeToString(spk.keyPair.publicKey.serialize(), Base64.NO_WRAP),
                Base64.encodeToString(spk.signature, Base64.NO_WRAP),
            )
        } else null

        // 2) Last-resort Kyber — rotate periodically; reuse only if non-expired
        val kyberStored = prefs.getInt("lr_kyber_$userId", -1)
        // The id saved in prefs is tried first. If that record is gone, the id the server
        // advertises is tried as a fallback.
        val existingKyber = store.lastResortKyberRecords().firstOrNull { it.id == kyberStored }
            ?: status.lastResortKyberPreKeyId?.let { s -> store.lastResortKyberRecords().firstOrNull { it.id == s } }
        val lastResort = if (existingKyber != null && now - existingKyber.timestamp < ROTATE_MS) existingKyber
        else {
            val nid = nextId(prefs, "next_kyber_$userId")
            // Uses the same next_kyber counter as the one-time Kyber keys, so the two kinds draw
            // ids from one sequence.
            newKyber(nid, identity).also { store.storeLastResortKyberPreKey(nid, it) }
        }
        // Written even when the key is reused, so a key found through the server fallback becomes
        // the local pointer.
        prefs.edit().putInt("lr_kyber_$userId", lastResort.id).commit()
        val kyberReq = if (status.lastResortKyberPreKeyId != lastResort.id) {
            needSync = true
            SignalSignedKeyBody(
                lastResort.id,
                Base64.encodeToString(lastResort.keyPair.publicKey.serialize(), Base64.NO_WRAP),
                Base64.encodeToString(lastResort.signature, Base64.NO_WRAP),
            )
        } else null

        // Anti-divergență: dacă serverul are one-time keys pe care store-ul local nu le mai are,
        // ștergem toate one-time keys locale și cerem reset la upload
        val srvPre = status.preKeyIds.orEmpty()
        val srvKyber = status.kyberPreKeyIds.orEmpty()
        // Counts server ids missing locally. For example, server prekeys [5,6,7] against local
        // {5,7} give 1 orphan.
        val orphan = srvPre.count { it !in storeLocalPre } + srvKyber.count { it !in storeLocalKyber }
        if (orphan > 0) {
            // Runs before the batches below, so the freshly generated keys are not deleted. The
            // effective counts then drop to 0, which forces full batches of 100 and 20.
            store.deleteAllOneTime()
            ErrorReporter.report("signal_prekeys_orphans_reset", IllegalStateException("orphans=$orphan serverPre=${srvPre.size} serverKyber=${srvKyber.size}"))
        }
        val effPre = if (orphan > 0) 0 else srvPre.size
        val effKyber = if (orphan > 0) 0 else srvKyber.size

        // 3) Replenish one-time PreKeys (PFS per sesiune)
        val preBatch = if (effPre < PREKEY_LOW) {
            (0 until PREKEY_BATCH).map {
                val nid = nextId(prefs, "next_pre_$userId")
                val kp = Curve.generateKeyPair()
                val rec = PreKeyRecord(nid, kp)
                // Each key is stored locally before the request is built, so the private half
                // exists by the time the server can hand out the public half.
                store.storePreKey(nid, rec)
                SignalPreKeyBody(
                    nid, Base64.encodeToString(rec.keyPair.publicKey.serialize(), Base64.NO_WRAP)
                )
            }
        } else emptyList()

        // 4) Replenish one-time Kyber (PQXDH per sesiune)
        val kBatch = if (effKyber < KYBER_LOW) {
            (0 until KYBER_BATCH).map {
                val nid = nextId(prefs, "next_kyber_$userId")
                val rec = newKyber(nid, identity)
                store.storeKyberPreKey(nid, rec)
                SignalSignedKeyBody(
                    nid,
                    Base64.encodeToString(rec.keyPair.publicKey.serialize(), Base64.NO_WRAP),
                    Base64.encodeToString(rec.signature, Base64.NO_WRAP),
                )
            }
        } else emptyList()

        // When nothing differs, the run only prunes and makes no upload.
        if (!needSync && !(orphan > 0) && preBatch.isEmpty() && kBatch.isEmpty()) {
            pruneRetired(store, spk.id, lastResort.id, now)
            return
        }

        // Unchanged parts are sent as null. replaceOneTime is set only after an orphan reset.
        val req = SignalKeysUploadRequest(
            registrationId = regId,
            signedPreKey = spkReq,
            preKeys = preBatch.takeIf { it.isNotEmpty() },
            kyberPreKeys = kBatch.takeIf { it.isNotEmpty() },
            lastResortKyberPreKey = kyberReq,
            replaceOneTime = orphan > 0,
            features = FEATURES,
        )
        val keyUp = RetrofitClient.api.uploadSignalKeys(req, auth)
        // On HTTP failure the run reports and returns without pruning.
        if (!keyUp.isSuccessful) {
            ErrorReporter.report("signal_keys_upload_failed", IllegalStateException("HTTP ${keyUp.code()}"))
            return
        }
        pruneRetired(store, spk.id, lastResort.id, now)
    }

    /**
     * Șterge cheile retrase: cea curentă rămâne mereu; o cheie retrasă se șterge doar
     * după ce succesoarea ei există de mai mult decât perioada de grație.
     */
    private fun pruneRetiredEntries(
        now: Long,
        entries: List<Pair<Int, Long>>,
        current: Int,
        remove: (Int) -> Unit,
    ) {
        // Sortăm după timestamp, vechi -> nou: grația se măsoară de la momentul
        // în care a apărut cheia următoare, nu de acum.
        val sorted = entries.sortedBy { it.second }
        // Example: keys A at day 0, B at day 10 and current C at day 45, checked at day 50. A's
        // successor B is 40 days old (>30), so A is removed. B's successor C is 5 days old, so B
        // is kept. C is skipped as current.
        sorted.forEachIndexed { i, (id, _) ->
            if (id == current) return@forEachIndexed // cheia curentă nu se șterge
            // The newest entry has no successor and is never removed here.
            val successorAt = sorted.getOrNull(i + 1)?.second ?: return@forEachIndexed
            if (now - successorAt > RETIRED_GRACE_MS) remove(id)
        }
    }

    private fun pruneRetired(store: FirSignalStore, currentSpkId: Int, currentLrId: Int, now: Long) {
        // Signed prekeys are pruned with the current signed prekey id kept.
        pruneRetiredEntries(now, store.loadSignedPreKeys().map { it.id to it.timestamp }, currentSpkId) {
            store.removeSignedPreKey(it)
        }
        // Last-resort Kyber records are pruned with the current last-resort id kept.
        pruneRetiredEntries(now, store.lastResortKyberRecords().map { it.id to it.timestamp }, currentLrId) {
            store.removeKyberPreKey(it)
        }
    }

    private fun newKyber(id: Int, identity: IdentityKeyPair): KyberPreKeyRecord {
        // Generates a Kyber-1024 key pair, signs its public key with the identity key and
        // timestamps the record with the current time.
        val kp = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val sig = identity.privateKey.calculateSignature(kp.publicKey.serialize())
        return KyberPreKeyRecord(id, System.currentTimeMillis(), kp, sig)
    }

    /** Next id; restarts from a random value when unset or at MAX_ID (avoid 0, keep int24). */
    private fun nextId(prefs: SharedPreferences, key: String): Int {
        var cur = prefs.getInt(key, 0)
        // A counter that is unset, non-positive or at MAX_ID restarts at a random value in
        // 1..8388607, the lower half of the 24-bit range.
        if (cur <= 0 || cur >= MAX_ID) cur = SecureRandom().nextInt(8388607) + 1
        // The current value is returned and the next one is saved. For example, a counter at 5000
        // returns 5000 and stores 5001.
        val next = cur + 1
        prefs.edit().putInt(key, next).commit()
        return cur
    }
}
