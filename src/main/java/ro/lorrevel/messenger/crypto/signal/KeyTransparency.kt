package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.KtSth
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.ServerConfig

// Key Transparency client.
// The log is an append-only Merkle tree: every registered identity key is a
// leaf, and the tree head is signed by the log with Ed25519. The log's public
// signing key is pinned in the app (the `LOG_PUBLIC_KEY` constant below). We verify:
//   - SIGNATURE: every signed head is checked against LOG_PUBLIC_KEY, never a
//     key supplied by the server.
//   - APPEND-ONLY: the current head must be CONSISTENT with the last verified
//     head (Merkle consistency proof), so the log cannot retract or rewrite history.
//   - INCLUSION: a contact's key is proven to be a leaf under the verified head.
// Contacts also exchange their verified heads (gossip) so a log showing different
// heads to different users can be noticed.
object KeyTransparency {
    private const val PREFS = "fir_kt"
    private const val PAGE = 2000

    // Alarm kinds (see the `alarm_kind_<me>` pref).
    private const val KIND_FOREIGN_KEY = "foreign_key"   // the log holds a key for MY account that isn't mine
    private const val KIND_LOG = "log"                    // signature, fork, shrink, rewrite, missing entries, root mismatch

    // The log's Ed25519 PUBLIC signing key, pinned in the app. Clients verify every
    // signed STH with THIS constant — never with a key supplied by the server.
    private val LOG_PUBLIC_KEY get() = ServerConfig.keyTransparencyLogKey

    // Carries an alarm reason to the error reporter.
    class KtFailure(message: String) : Exception(message)

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun currentUserId(c: Context): String? = SecureKeyStorage(c).getUserId()

    // Serializes refresh() so concurrent callers can't interleave head/backfill writes.
    private val mutex = Mutex()

    // SHA-256 over the concatenation of all parts.
    private fun sha256(vararg parts: ByteArray): ByteArray {
        val d = MessageDigest.getInstance("SHA-256")
        for (p in parts) d.update(p)
        return d.digest()
    }
    // Hashing domain: 0x00 = leaf, 0x01 = node.
    private fun nodeHash(left: ByteArray, right: ByteArray) = sha256(byteArrayOf(0x01), left, right)
    /**
     * This byte layout (prefix, '|' separators, decimal timestamp) must match the log's exactly,
     * or every rebuilt root and inclusion check fails.
     */
    fun leafHash(userId: String, identityKey: String, timestamp: Long): ByteArray =
        sha256(byteArrayOf(0x00), "fir-kt-v1|$userId|$identityKey|$timestamp".toByteArray())

    // Largest power of two strictly less than n.
    private fun largestPow2Below(n: Int): Int { var k = 1; while (k * 2 < n) k *= 2; return k }

    // Merkle Tree Hash (domain-separated).
    private fun rootOf(leaves: List<ByteArray>): ByteArray = when (leaves.size) {
        // The empty tree's root is SHA-256 of zero bytes, with no domain prefix.
        0 -> sha256(ByteArray(0))
        // A single leaf is the root itself, with no extra node hashing.
        1 -> leaves[0]
        else -> { val k = largestPow2Below(leaves.size); nodeHash(rootOf(leaves.subList(0, k)), rootOf(leaves.subList(k, leaves.size))) }
    }

    // Recompute the root from an inclusion proof and compare it with `root`.
    fun verifyInclusion(index: Long, treeSize: Long, leaf: ByteArray, proof: List<ByteArray>, root: ByteArray): Boolean {
        if (index >= treeSize) return false
        var fn = index; var sn = treeSize - 1; var r = leaf
        for (p in proof) {
            if (sn == 0L) return false
            if ((fn and 1L) == 1L || fn == sn) {
                r = nodeHash(p, r)
                // At the right edge (fn == sn), levels where the node has no right sibling are
                // skipped. They contribute no proof element.
                if ((fn and 1L) == 0L) { while ((fn and 1L) == 0L && fn != 0L) { fn = fn shr 1; sn = sn shr 1 } }
            } else r = nodeHash(r, p)
            fn = fn shr 1; sn = sn shr 1
        }
        // sn must reach exactly 0, so a proof with too few or too many elements fails even if a
        // hash happened to match.
        return sn == 0L && r.contentEquals(root)
    }

    // Prove tree (size=first, root=firstRoot) is a prefix of
    // tree (size=second, root=secondRoot), i.e. the log only APPENDED.
    // Verifies both reconstructed roots.
    fun verifyConsistency(first: Long, second: Long, firstRoot: ByteArray, secondRoot: ByteArray, proofIn: List<ByteArray>): Boolean {
        // Equal sizes need no proof, so any supplied elements fail the check.
        if (first == second) return proofIn.isEmpty() && firstRoot.contentEquals(secondRoot)
        // A size-0 old tree is rejected. An empty proof can never link two different sizes.
        if (first < 1 || first > second || proofIn.isEmpty()) return false
        // If `first` is an exact power of two, prepend the first root.
        val proof = if ((first and (first - 1L)) == 0L) listOf(firstRoot) + proofIn else proofIn
        var fn = first - 1; var sn = second - 1
        // Drop the trailing 1-bits of first-1 so the walk starts at the old tree's last full
        // subtree. For example, first=6 gives fn=5 (101b), which shifts once to fn=2, and sn
        // shifts with it.
        while ((fn and 1L) == 1L) { fn = fn shr 1; sn = sn shr 1 }
        var firstHash = proof[0]; var secondHash = proof[0]
        for (p in proof.drop(1)) {
            if (sn == 0L) return false
            if ((fn and 1L) == 1L || fn == sn) {
                firstHash = nodeHash(p, firstHash); secondHash = nodeHash(p, secondHash)
                if ((fn and 1L) == 0L) { while ((fn and 1L) == 0L && fn != 0L) { fn = fn shr 1; sn = sn shr 1 } }
            } else secondHash = nodeHash(secondHash, p)
            fn = fn shr 1; sn = sn shr 1
        }
        // Both roots must match. Checking only secondRoot would not prove the old head is a
        // prefix.
        return sn == 0L && firstHash.contentEquals(firstRoot) && secondHash.contentEquals(secondRoot)
    }

    // Verify the log's signature over the tree head — checked against the pinned
    // LOG_PUBLIC_KEY, never a server-supplied key. Returns false on any failure.
    private fun verifySth(sth: KtSth): Boolean {
        return try {
            // The signed payload embeds rootHash as the Base64 text received, not its decoded
            // bytes, so it must match the log's string byte for byte.
            val payload = "fir-kt-sth-v1|${sth.treeSize}|${sth.rootHash}|${sth.timestamp}".toByteArray()
            val sig = Base64.decode(sth.signature, Base64.NO_WRAP)
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(Base64.decode(LOG_PUBLIC_KEY, Base64.NO_WRAP), 0))
            verifier.update(payload, 0, payload.size)
            verifier.verifySignature(sig)
        } catch (e: Exception) { false }
    }

    private fun leavesFile(c: Context, userId: String): File {
        // Only letters, digits and '-' are kept, so the id cannot add path separators to the file
        // name.
        val safe = userId.filter { it.isLetterOrDigit() || it == '-' }
        return File(c.filesDir, "kt_leaves_$safe.bin") // concat of 32-byte leaf hashes
    }
    private fun loadLeaves(c: Context, userId: String): MutableList<ByteArray> {
        val f = leavesFile(c, userId)
        if (!f.exists()) return mutableListOf()
        val bytes = f.readBytes()
        val out = mutableListOf<ByteArray>()
        // Trailing bytes short of a full 32-byte hash are ignored.
        for (i in 0 until bytes.size / 32) out.add(bytes.copyOfRange(i * 32, i * 32 + 32))
        return out
    }
    private fun appendLeaves(c: Context, userId: String, leaves: List<ByteArray>) {
        var out = ByteArray(0)
        for (l in leaves) out += l
        leavesFile(c, userId).appendBytes(out)
    }
    private fun latestFile(c: Context, userId: String): File {
        val safe = userId.filter { it.isLetterOrDigit() || it == '-' }
        return File(c.filesDir, "kt_latest_$safe.json")
    }
    private fun loadLatest(c: Context, userId: String): JSONObject? {
        return try {
            val f = latestFile(c, userId)
            if (f.exists()) JSONObject(f.readText()) else null
        } catch (e: Exception) { null }
    }
    private fun latestIndexOf(c: Context, contactUserId: String): Long? {
        val u = currentUserId(c) ?: return null
        val o = loadLatest(c, u) ?: return null
        return if (o.has(contactUserId)) o.optLong(contactUserId) else null
    }

    // Last Merkle-verified tree head (size, root) for the current user, or null.
    fun verifiedHead(context: Context): Pair<Long, String>? {
        val u = currentUserId(context) ?: return null
        val p = prefs(context)
        val size = p.getLong("size_$u", 0L)
        val root = p.getString("root_$u", null) ?: return null
        // A stored size of 0 counts as no verified head.
        return if (size > 0) size to root else null
    }

    fun alarm(context: Context): String? {
        val u = currentUserId(context) ?: return null
        return prefs(context).getString("alarm_$u", null)
    }

    // User-initiated dismiss: removes the alarm reason.
    fun clearAlarm(context: Context) {
        val u = currentUserId(context) ?: return
        // commit() (synchronous), not apply().
        prefs(context).edit().remove("alarm_$u").remove("alarm_kind_$u").commit()
    }

    // User-initiated dismiss from the security-code screen.
    fun dismissAlarm(context: Context) = clearAlarm(context)
    fun dismissResolved(context: Context) = clearResolvedNotice(context)

    // Marks / unmarks the contact's current key (the one the code was computed from) as verified.
    fun markVerified(context: Context, contactUserId: String, result: SecurityCode.Result): Boolean =
        SecurityCode.setVerified(context, contactUserId, result, true)
    fun markUnverified(context: Context, contactUserId: String, result: SecurityCode.Result): Boolean =
        SecurityCode.setVerified(context, contactUserId, result, false)

    fun resolvedNotice(context: Context): Boolean {
        val u = currentUserId(context) ?: return false
        return prefs(context).getBoolean("resolved_$u", false)
    }
    fun clearResolvedNotice(context: Context) {
        val u = currentUserId(context) ?: return
        prefs(context).edit().remove("resolved_$u").remove("resolved_foreign_$u").commit()
    }

    // Was the resolved alarm the foreign-key case (vs a contact-key or log-integrity reason)?
    fun resolvedForeignKey(context: Context): Boolean {
        val u = currentUserId(context) ?: return false
        return prefs(context).getBoolean("resolved_foreign_$u", false)
    }
    fun isForeignKeyAlarm(context: Context): Boolean {
        val u = currentUserId(context) ?: return false
        return prefs(context).getString("alarm_kind_$u", null) == KIND_FOREIGN_KEY
    }

    // Record an integrity alarm locally and report it. [kind] tags it so a later
    // verified refresh can auto-clear only the matching kind of alarm.
    private fun raiseAlarm(c: Context, reason: String, kind: String = KIND_LOG) {
        val u = currentUserId(c) ?: return
        prefs(c).edit().putString("alarm_$u", reason)
            .putString("alarm_kind_$u", kind)
            .remove("resolved_$u").commit() // a fresh alarm supersedes any old resolved notice
        ErrorReporter.report("kt_alarm", KtFailure(reason))
    }

    // Pull the signed head, verify its signature + the append-only consistency
    // against the cached head, then backfill+verify new leaves and advance the
    // cached verified head. Integrity failures raise an alarm; network failures
    // just return false. Returns true on a fully-verified refresh.
    suspend fun refresh(context: Context): Boolean = mutex.withLock {
        try {
        val u = currentUserId(context) ?: return@withLock false
        val token = SecureKeyStorage(context).getAuthToken() ?: return@withLock false
        val auth = "Bearer $token"
        val sthResp = RetrofitClient.api.getKtSth(auth)
        if (!sthResp.isSuccessful) return@withLock false
        val sth = sthResp.body() ?: return@withLock false
        // The signature is checked before any cached state is read or compared. An unsigned head
        // never drives alarms about shrink or fork.
        if (!verifySth(sth)) { raiseAlarm(context, "Invalid log signature (size=${sth.treeSize})"); return@withLock false }

        val p = prefs(context)
        val oldSize = p.getLong("size_$u", 0L)
        val oldRoot = p.getString("root_$u", null)

        // Freshness: the log may NEVER fall behind what we have verified before.
        if (oldSize > 0 && oldRoot != null) {
            // A signed head smaller than the cached one means the log dropped entries, so it is
            // treated as an integrity failure, not a network error.
            if (sth.treeSize < oldSize) { raiseAlarm(context, "Log shrank: $oldSize -> ${sth.treeSize}"); return@withLock false }
            if (sth.treeSize == oldSize) {
                // Same size: head MUST equal cache (a fork at one size), else alarm.
                if (sth.rootHash != oldRoot) { raiseAlarm(context, "Log forked at size $oldSize"); return@withLock false }
                // Without a cached latest map the backfill below still runs to rebuild it.
                if (latestFile(context, u).exists()) return@withLock true
            } else {
                // Tree grew: prove the log only APPENDED.
                val cResp = RetrofitClient.api.getKtConsistency(oldSize, sth.treeSize, auth)
                if (!cResp.isSuccessful) return@withLock false
                val c = cResp.body() ?: return@withLock false
                val ok = verifyConsistency(oldSize, sth.treeSize, Base64.decode(oldRoot, Base64.NO_WRAP), Base64.decode(sth.rootHash, Base64.NO_WRAP), c.proof.map { Base64.decode(it, Base64.NO_WRAP) })
                if (!ok) { raiseAlarm(context, "Log rewritten (consistency $oldSize -> ${sth.treeSize})"); return@withLock false }
            }
        }

        // Backfill the missing leaves page by page; rebuild from scratch if the
        // latest map is missing or the cached leaves outnumber the tree.
        var leaves = loadLeaves(context, u)
        var latest = loadLatest(context, u)
        // The latest map must cover every leaf from index 0, so losing it also discards the cached
        // leaves and refetches everything.
        if (latest == null) { latest = JSONObject(); leaves.clear(); leavesFile(context, u).delete() } // rebuild latest map
        // More cached leaves than the signed size cannot extend this tree, so the cache restarts
        // from empty.
        if (leaves.size > sth.treeSize) { leavesFile(context, u).delete(); leaves.clear() }
        val toAppend = mutableListOf<ByteArray>()
        var from = leaves.size.toLong()
        val myKey = SecureKeyStorage(context).getPublicKey()
        while (from < sth.treeSize) {
            // Pages are at most PAGE entries. For example, from=0 and treeSize=4500 fetch
            // [0,2000), [2000,4000) and [4000,4500).
            val to = minOf(from + PAGE, sth.treeSize)
            val eResp = RetrofitClient.api.getKtEntries(from, to, auth)
            if (!eResp.isSuccessful) return@withLock false
            val entries = eResp.body() ?: return@withLock false
            for ((i, e) in entries.entries.withIndex()) {
                val expected = from + i
                // Entries must arrive in exact index order with no gaps.
                if (e.index != expected) { raiseAlarm(context, "Missing log entries at $expected"); return@withLock false }
                if (e.userId == u) {
                    // The log holds a key for MY account: remember it, and alarm if it isn't mine.
                    p.edit().putString("mylatest_$u", e.identityKey).apply()
                    if (myKey != null && e.identityKey != myKey)
                        raiseAlarm(context, "FOREIGN key for your account in the log (entry ${e.index})", KIND_FOREIGN_KEY)
                }
                toAppend.add(leafHash(e.userId, e.identityKey, e.timestamp))
                // Later entries overwrite earlier ones, leaving the highest index per user.
                latest.put(e.userId, e.index) // latest index per user
            }
            from = to
        }

        // Verify the accumulated leaves hash to the signed root for that size.
        val candidate = leaves + toAppend
        val rebuiltRoot = rootOf(candidate)
        val expectedRoot = Base64.decode(sth.rootHash, Base64.NO_WRAP)
        // Nothing fetched in this run is written until the full leaf set hashes to the signed
        // root.
        if (!rebuiltRoot.contentEquals(expectedRoot)) {
            raiseAlarm(context, "Log contents do not match the signed root")
            // Reset the whole cache; nothing from this unverified data is persisted.
            leavesFile(context, u).delete(); latestFile(context, u).delete()
            return@withLock false
        }
        // Leaves and the map are written before the head, so the cached head never claims more
        // than what was verified and stored.
        appendLeaves(context, u, toAppend)
        latestFile(context, u).writeText(latest.toString())
        // Persist the new verified head last.
        p.edit().putLong("size_$u", sth.treeSize).putString("root_$u", sth.rootHash).commit()
        // Self-heal: if a foreign-key alarm stands and the log's latest key for my
        // account now matches my own key, clear it and mark it resolved.
        if (isForeignKeyAlarm(context) && myKey != null && p.getString("mylatest_$u", null) == myKey)
            p.edit().remove("alarm_$u").remove("alarm_kind_$u")
                .putBoolean("resolved_$u", true).putBoolean("resolved_foreign_$u", true).commit()
        true
        } catch (e: Exception) { false } // network/parse hiccup: keep current state
        // mutex unlocked by withLock on any return above
    }

    // Verify a fetched contact key is in the log as that user's latest entry under
    // the Merkle-verified head. true/false = included/not; null = unverified
    // (no verified head, no token, or the proof fetch failed). Also records/clears
    // the auto-verified flag and raises a contact-key alarm when the log's key
    // differs from the fetched one.
    suspend fun verifyContact(context: Context, contactUserId: String, identityKeyBase64: String): Boolean? {
        // The refresh result is ignored. Verification proceeds under whatever head is cached.
        refresh(context)
        val head = verifiedHead(context) ?: return null
        val (size, root) = head
        val token = SecureKeyStorage(context).getAuthToken() ?: return null
        return try {
            val pResp = RetrofitClient.api.getKtProof(contactUserId, size, "Bearer $token")
            if (!pResp.isSuccessful) return null
            val proof = pResp.body() ?: return null
            val cached = latestIndexOf(context, contactUserId)
            // The leaf is rebuilt from {userId, identityKey, timestamp}, so a response
            // that mismatches any of them cannot verify.
            val included = proof.userId == contactUserId &&
                proof.identityKey == identityKeyBase64 &&
                (cached == null || proof.index == cached) &&
                verifyInclusion(proof.index, size, leafHash(proof.userId, proof.identityKey, proof.timestamp), proof.proof.map { Base64.decode(it, Base64.NO_WRAP) }, Base64.decode(root, Base64.NO_WRAP))
            // This returns false, not null, because the proof was already fetched.
            val u = currentUserId(context) ?: return false
            val ed = prefs(context).edit()
            if (included) ed.putString("verified_${u}_$contactUserId", identityKeyBase64) else ed.remove("verified_${u}_$contactUserId")
            ed.commit() // synchronous write
            // Mismatch = the log's key for that contact differs from what we fetched.
            val reason = "Key used for $contactUserId differs from the log"
            val contactKey = "contact:$contactUserId"
            // An alarm is raised only when the log answers for this contact with a different key.
            // Other failures just drop the verified flag.
            if (!included && proof.userId == contactUserId && proof.identityKey != identityKeyBase64)
                raiseAlarm(context, reason, kind = contactKey)

            // Self-heal: once the contact's key verifies again, clear a standing alarm
            // for this contact only and mark it resolved.
            if (included && prefs(context).getString("alarm_kind_$u", null) == contactKey) {
                prefs(context).edit().remove("alarm_$u").remove("alarm_kind_$u")
                    .putBoolean("resolved_$u", true).commit()
            }
            included
        } catch (e: Exception) { null }
    }

    // Resolve a user's CURRENT key only if it is Merkle-verified under the verified
    // head; null if it can't be verified or any step fails.
    suspend fun lookup(context: Context, userId: String): String? {
        refresh(context)
        val head = verifiedHead(context) ?: return null
        val (size, root) = head
        val token = SecureKeyStorage(context).getAuthToken() ?: return null
        return try {
            val resp = RetrofitClient.api.getKtProof(userId, size, "Bearer $token")
            if (!resp.isSuccessful) return null
            val proof = resp.body() ?: return null
            val cached = latestIndexOf(context, userId)
            // Same leaf anchor as verifyContact.
            val included = proof.userId == userId &&
                (cached == null || proof.index == cached) &&
                verifyInclusion(proof.index, size, leafHash(proof.userId, proof.identityKey, proof.timestamp), proof.proof.map { Base64.decode(it, Base64.NO_WRAP) }, Base64.decode(root, Base64.NO_WRAP))
            if (included) proof.identityKey else null
        } catch (e: Exception) { null }
    }

    fun isAutoVerified(context: Context, contactUserId: String, identityKeyBase64: String): Boolean {
        val u = currentUserId(context) ?: return false
        return prefs(context).getString("verified_${u}_$contactUserId", null) == identityKeyBase64
    }

    // ── Head gossip ─────────────────────────────────────────────
    // Contacts exchange their verified (size, root) to detect a log showing
    // different heads to different users.

    // Our verified head as a gossip payload for this contact, at most once a day
    // unless the head size changed since the last send; null if nothing to send.
    fun gossipToSend(context: Context, contactUserId: String): String? {
        val u = currentUserId(context) ?: return null
        val (size, root) = verifiedHead(context) ?: return null
        val p = prefs(context)
        val lastSize = p.getLong("gossip_size_${u}_$contactUserId", -1L)
        val lastAt = p.getLong("gossip_at_${u}_$contactUserId", 0L)
        // 86_400_000 ms is 24 hours. A changed head size resends at once.
        if (lastSize == size && System.currentTimeMillis() - lastAt < 86_400_000L) return null
        // The send is recorded before returning, so a payload the caller fails to deliver still
        // counts toward the daily limit.
        p.edit().putLong("gossip_size_${u}_$contactUserId", size)
            .putLong("gossip_at_${u}_$contactUserId", System.currentTimeMillis()).apply()
        return JSONObject().put("size", size).put("root", root).toString()
    }

    // Check a contact's gossiped head against our own verified head: same size must
    // have the same root, a smaller size must be consistent with ours, and a larger
    // size counts as a mismatch. A mismatch raises a log alarm.
    suspend fun onGossip(context: Context, fromUserId: String, payload: String) {
        val headersJson: JSONObject = try { JSONObject(payload) } catch (e: Exception) { return }
        val theirSize = headersJson.optLong("size", -1)
        val theirRoot = headersJson.optString("root")
        if (theirRoot.isBlank()) return
        // Missing or non-positive sizes are ignored. verifyConsistency rejects first < 1 anyway.
        if (theirSize < 1) return
        // Comparing against an unverified head could raise false alarms, so the check stops here.
        if (!refresh(context)) return // our own head is unverified right now
        val head = verifiedHead(context) ?: return
        val (size, root) = head
        val token = SecureKeyStorage(context).getAuthToken() ?: return
        try {
            val mismatch = when {
                theirSize == size -> theirRoot != root
                theirSize < size -> {
                    // Their older head must be a prefix of our verified head.
                    val resp = RetrofitClient.api.getKtConsistency(theirSize, size, "Bearer $token")
                    // A failed or empty consistency fetch returns silently, with no alarm.
                    if (!resp.isSuccessful) return
                    val c = resp.body() ?: return
                    !verifyConsistency(theirSize, size, Base64.decode(theirRoot, Base64.NO_WRAP), Base64.decode(root, Base64.NO_WRAP), c.proof.map { Base64.decode(it, Base64.NO_WRAP) })
                }
                else -> true
            }
            if (mismatch) raiseAlarm(context, "Contactul $fromUserId vede alt registru (el: $theirSize, noi: $size)")
        } catch (e: Exception) { }
    }
}
