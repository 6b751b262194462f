package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.ServiceId
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.zkgroup.InvalidInputException
import org.signal.libsignal.zkgroup.ServerPublicParams
import org.signal.libsignal.zkgroup.VerificationFailedException
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPni
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPniResponse
import org.signal.libsignal.zkgroup.auth.ClientZkAuthOperations
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher
import org.signal.libsignal.zkgroup.groups.GroupMasterKey
import org.signal.libsignal.zkgroup.groups.GroupSecretParams
import org.signal.libsignal.zkgroup.groups.UuidCiphertext
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.call.GroupCalls
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.AttachmentTransfer
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.GroupMember
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.NoticeReminder
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.data.ViewOnce
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.decodeWaveform
import ro.lorrevel.messenger.data.local.toDecrypted
import ro.lorrevel.messenger.data.local.toEntity
import ro.lorrevel.messenger.data.model.AttachmentState
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.network.ServerConfig
import ro.lorrevel.messenger.network.optStringOrNull

/**
 * Version-2 groups: each record holds the group key, version, title and
 * member list, plus a signed roster log, and is stored as JSON.
 *
 * Groups v2 peste zkgroup (libsignal-client): fiecare grup are propria cheie
 * principală (32 octeți), din care se derivă id-ul grupului și cifrurile pentru
 * membri și pentru starea grupului.
 *
 * The group state is stored on the server encrypted under the group's master
 * key, together with a version number (`groups2/`). The roster log rides
 * inside the encrypted state.
 */
object GroupsV2 {

    /** Feature key. */
    const val FEATURE = "groups_v2"

    /** Marker key inside the payload. */
    private const val MARK = "fir_g2"

    private const val DAY_SECONDS = 86400L

    private const val ROLE_ADMIN = 1
    private const val ROLE_MEMBER = 0

    private const val SEND_ATTEMPTS = 3

    /** createdAt-ul ultimului mesaj trimis cu succes. */
    @Volatile
    private var lastCreatedAt: String? = null

    private val random = SecureRandom()

    /** One lock per group id. */
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    // Process-wide flows.
    private val _incoming = MutableSharedFlow<Pair<String, DecryptedMessage>>(extraBufferCapacity = 64)
    /** Decrypted content addressed to group threads: threadKey → message. */
    val incoming: SharedFlow<Pair<String, DecryptedMessage>> = _incoming

    private val _changed = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Group ids whose local state changed. */
    val changed: SharedFlow<String> = _changed

    /**
     * Routed group deliveries, keyed by serverMessageId.
     * Access-ordered LRU capped at 200 entries so it never grows unbounded.
     */
    private val routed = object : LinkedHashMap<String, Pair<String, String?>>(64, 0.75f, true) {
        // The eldest is dropped once a put makes the size 201, keeping at most 200 deliveries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<String, String?>>?) =
            size > 200
    }

    // sender id -> (time seen, group id, text) of the last group envelope routed from that sender
    private val routedBySender = ConcurrentHashMap<String, Triple<Long, String, String?>>()

    /** Envelopes that came before their group was stored (a later row of the same catch-up stores it): handled then. */
    private val early = ConcurrentHashMap<String, MutableList<suspend () -> Unit>>()

    private val mentionedAt = ConcurrentHashMap<String, Long>()
    private val mentionBypassAt = ConcurrentHashMap<String, Long>()
    private val urgentAt = ConcurrentHashMap<String, Long>()
    private val urgentBypassAt = ConcurrentHashMap<String, Long>()

    private val saveLock = Any()

    private val credentialMutex = Mutex()

    /** Ops are applied one at a time: two members' votes, come through two conversations, read and write one poll row. */
    private val controlLock = Mutex()

    internal val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * Concurrent callers for one group id get the same Mutex instance.
     */
    private fun mutexFor(groupId: String): Mutex = mutexes.getOrPut(groupId) { Mutex() }

    /**
     * Access order means even a lookup reorders the map, so reads need the lock too.
     */
    fun routedInfo(serverMessageId: String): Pair<String, String?>? =
        synchronized(routed) { routed[serverMessageId] }

    /**
     * Most recently routed group message from [senderId] if it is no older
     * than [sinceMillis]; the first element is the routing time in millis.
     */
    fun routedFromSince(senderId: String, sinceMillis: Long): Triple<Long, String, String?>? =
        routedBySender[senderId]?.takeIf { it.first >= sinceMillis }

    /** Consume an active mention for a group (returns true once). */
    fun consumeMention(groupId: String): Boolean {
        val now = System.currentTimeMillis()
        // Removing first means a mention is spent even when it is then rejected as expired or
        // rate-limited, so a stale one never waits for a later call.
        val at = mentionedAt.remove(groupId) ?: return false
        // A mention counts only within 120 s; at exactly 120 000 ms it is already expired.
        if (now - at >= 120_000L) return false
        val last = mentionBypassAt[groupId] ?: 0L
        // At most one bypass per group per 60 s. With no earlier bypass, last is 0, so the first
        // one always passes; e.g. bypasses at t=0 s and t=59 s allow only the first.
        if (now - last < 60_000L) return false   // rate-limited
        mentionBypassAt[groupId] = now
        return true
    }

    /** Consume an active @urgent for a group (returns true once). */
    fun consumeUrgent(groupId: String): Boolean {
        // Same rules as consumeMention: the mark is spent on read, lives 120 s and allows one
        // bypass per 60 s.
        val now = System.currentTimeMillis()
        val at = urgentAt.remove(groupId) ?: return false
        if (now - at >= 120_000L) return false
        val last = urgentBypassAt[groupId] ?: 0L
        if (now - last < 60_000L) return false
        urgentBypassAt[groupId] = now
        return true
    }

    /** Mention marker for everyone in the group. */
    const val ALL_MENTION = "*"

    /** User ids of members mentioned as "@name", plus [ALL_MENTION] for "@toți/toti/all/everyone". */
    fun mentionsIn(text: String, members: Map<String, String>): List<String> {
        // Keyed by user id and insertion-ordered, so each member appears once, in the order of
        // members.
        val names = LinkedHashMap<String, String>()
        members.forEach { (uid, name) ->
            if (name.isBlank()) return@forEach
            // Escaping makes names with regex symbols match literally. The lookarounds reject
            // matches inside words, so "@Ana" does not match in "@Anabel" or "x@Ana".
            val re = Regex("(?<![\\p{L}\\p{N}_])@${Regex.escape(name)}(?![\\p{L}\\p{N}_])",
                RegexOption.IGNORE_CASE)
            if (re.containsMatchIn(text)) names[uid] = name
        }
        val out = names.keys.toMutableList()
        val allRe = Regex("(?<![\\p{L}\\p{N}_])@(toți|toti|all|everyone)(?![\\p{L}\\p{N}_])",
            RegexOption.IGNORE_CASE)
        // Added once at the end, however many "@all" forms the text holds.
        if (allRe.containsMatchIn(text)) out.add(ALL_MENTION)
        return out
    }

    // ── Persistence (encrypted prefs, keyed by own userId) ───────────────

    private fun prefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
        context, "fir_groups_v2",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    private fun myId(context: Context): String? = SecureKeyStorage(context).getUserId()

    /**
     * Localized admin-change notice. [promoted] = made admin, else demoted.
     */
    private fun adminLine(context: Context, userId: String, names: Map<String, String>,
                          promoted: Boolean = true): String =
        if (userId == myId(context))
            context.getString(
                if (promoted) ro.lorrevel.messenger.R.string.group_you_admin
                else ro.lorrevel.messenger.R.string.group_you_not_admin)
        else {
            val name = names[userId] ?: context.getString(ro.lorrevel.messenger.R.string.someone)
            context.getString(
                if (promoted) ro.lorrevel.messenger.R.string.group_member_admin
                else ro.lorrevel.messenger.R.string.group_member_not_admin, name)
        }

    /**
     * Promotion/demotion of people who STAY in the group (separate
     * from membership changes): returned list [(userId, nowAdmin)].
     * We compare old vs (fresh − added) so the add + role changes
     * issued in the same event don't mix.
     */
    private fun roleChanges(
        old: List<Member>, fresh: List<Member>, added: Collection<String>,
    ): List<Pair<String, Boolean>> {
        val oldAdmins = old.filter { it.role == ROLE_ADMIN }.map { it.userId }.toSet()
        val oldIds = old.map { it.userId }.toSet()
        // Example: old {A admin, B member}, fresh {A member, B admin, C admin}, added {C} gives
        // [(A,false),(B,true)]. C is skipped as newly added, and members who left are absent from
        // fresh.
        return fresh
            .filter { it.userId !in added && it.userId in oldIds }
            .filter { (it.role == ROLE_ADMIN) != (it.userId in oldAdmins) }
            .map { it.userId to (it.role == ROLE_ADMIN) }
    }

    fun all(context: Context): List<Record> {
        // Groups are stored per own user id, so with no user id nothing is visible.
        val me = myId(context) ?: return emptyList()
        val json = prefs(context).getString("groups_$me", null) ?: return emptyList()
        // Malformed stored JSON makes this throw rather than return a partial list.
        return JSONArray(json).let { a -> (0 until a.length()).map { decode(a.getJSONObject(it)) } }
    }

    fun get(context: Context, groupId: String): Record? =
        all(context).firstOrNull { it.id == groupId }

    private fun save(context: Context, r: Record) {
        val me = myId(context) ?: return
        // Persist before emitting changed. Synchronized so concurrent saves
        // don't overwrite each other through read-modify-write of the JSON
        // array; commit() is blocking, so the data is stored before the emit.
        synchronized(saveLock) {
            val arr = JSONArray()
            (all(context).filter { it.id != r.id } + r).forEach { arr.put(encode(it)) }
            prefs(context).edit().putString("groups_$me", arr.toString()).commit()
        }
        // With full buffers and slow collectors this returns false and the id is not emitted, but
        // the data is already stored.
        _changed.tryEmit(r.id)
    }

    private fun encode(r: Record) = JSONObject().apply {
        put("id", r.id); put("mk", r.masterKey); put("v", r.version); put("title", r.title)
        put("left", r.left)
        put("members", JSONArray().apply {
            r.members.forEach { put(JSONObject().put("u", it.userId).put("r", it.role)) }
        })
        put("names", JSONObject(r.names as Map<*, *>))
        // Trust fields are written only when trust is set, so a missing "tv" means no trust.
        r.trust?.let { t -> put("tv", t.v); put("tm", JSONObject(t.members as Map<*, *>)) }
        put("log", JSONArray().apply { r.log.forEach { put(entryJson(it)) } })
        put("unv", JSONArray(r.unverified))
        put("ao", r.adminsOnly)
    }

    private fun decode(o: JSONObject): Record {
        val arr = o.getJSONArray("members")
        val namesObj = o.optJSONObject("names")
        // A missing "ao" decodes as false, unlike the Record default of true; a missing "left"
        // also reads as false.
        return Record(
            id = o.getString("id"),
            masterKey = o.getString("mk"),
            version = o.getInt("v"),
            title = o.getString("title"),
            members = (0 until arr.length()).map {
                Member(arr.getJSONObject(it).getString("u"), arr.getJSONObject(it).getInt("r"))
            },
            names = namesObj?.keys()?.asSequence()?.associateWith { namesObj.getString(it) } ?: emptyMap(),
            left = o.optBoolean("left"),
            adminsOnly = o.optBoolean("ao"),
            trust = trustFrom(o),
            log = parseEntries(o.optJSONArray("log")),
            unverified = o.optJSONArray("unv")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        )
    }

    /** tv/tm inseparably: no iteration, no trust. */
    private fun trustFrom(o: JSONObject): GroupRoster.Trust? {
        // Trust needs both tv and tm; a tv without a tm object gives null, not a partial trust.
        if (!o.has("tv")) return null
        val tm = o.optJSONObject("tm") ?: return null
        val tv = o.getInt("tv")
        return GroupRoster.Trust(tv, tm.keys().asSequence().associateWith { tm.getInt(it) })
    }

    // --- Iteration log: [[user, role], ...]; bounded by weight ---

    private fun entryJson(e: GroupRoster.Entry) = JSONObject().apply {
        put("v", e.v); put("by", e.by); put("sig", e.sig)
        // Pairs are written in sorted user order, so the same roster always serializes the same
        // way.
        put("m", JSONArray().apply { e.members.toSortedMap().forEach { (u, r) -> put(JSONArray().put(u).put(r)) } })
    }

    private fun parseEntry(o: JSONObject?): GroupRoster.Entry? = try {
        // A null object throws here and, like any parse failure, makes the whole entry null.
        val a = o!!.getJSONArray("m")
        // Entries with more than 200 members are rejected.
        if (a.length() > 200) null
        else GroupRoster.Entry(
            v = o.get("v") as? Int ?: throw IllegalArgumentException(),
            by = o.getString("by"), sig = o.getString("sig"),
            members = (0 until a.length()).associate { val p = a.getJSONArray(it); require(p.getInt(1) == 1 || p.getInt(1) == 0); p.getString(0) to p.getInt(1) })
    } catch (e: Exception) { null }

    /**
     * Only the first 100 slots are read; unparseable ones are dropped, not replaced by later ones.
     */
    private fun parseEntries(a: JSONArray?): List<GroupRoster.Entry> =
        if (a == null) emptyList() else (0 until minOf(a.length(), 100))
            .mapNotNull { parseEntry(a.optJSONObject(it)) }

    /** Signs the entry claiming iteration v for members with the own identity key. */
    private fun signEntry(context: Context, groupId: String, v: Int, members: Map<String, Int>): GroupRoster.Entry? {
        // Without an own user id or identity key pair, nothing is signed and null is returned.
        val by = myId(context) ?: return null
        val own = SignalKeyManager.identityKeyPair(context) ?: return null
        val sig = b64(own.privateKey.calculateSignature(GroupRoster.signedBytes(groupId, v, by, members)))
        return GroupRoster.Entry(v, by, members, sig)
    }

    /** Own or contact identity key, looked up off the main thread. */
    private suspend fun identityOf(context: Context, userId: String): ECPublicKey? =
        withContext(Dispatchers.IO) { identityOfIo(context, userId) }

    /** Own key pair, Signal store, contact cache, then key transparency lookup. */
    private suspend fun identityOfIo(context: Context, userId: String): ECPublicKey? {
        // The own id always resolves to the local key pair, never to a stored or looked-up key.
        if (userId == myId(context))
            return SignalKeyManager.identityKeyPair(context)?.publicKey?.publicKey
        // The Signal store wins over the contact cache; a blank contact key falls through to key
        // transparency.
        SignalKeyManager.store(context)?.getIdentity(FirSignalStore.address(userId))?.let { return it.publicKey }
        val keyBase64 = ContactsRepository(context).getAllContacts()
            .firstOrNull { it.userId == userId }?.publicKeyBase64?.takeIf { it.isNotBlank() }
            ?: KeyTransparency.lookup(context, userId)
            ?: return null
        return try {
            // Key bytes that fail to decode give null rather than an exception.
            ECPublicKey.fromPublicKeyBytes(unb64(keyBase64))
        } catch (e: Exception) {
            null
        }
    }

    /** Valid changelog entry, signed by its author? */
    private suspend fun verifyEntry(context: Context, groupId: String, e: GroupRoster.Entry): Boolean =
        try {
            // An author with no resolvable key, or any exception, counts as unverified.
            identityOf(context, e.by)?.verifySignature(
                GroupRoster.signedBytes(groupId, e.v, e.by, e.members), unb64(e.sig)
            ) ?: false
        } catch (ex: Exception) {
            false
        }

    private fun logJson(entries: List<GroupRoster.Entry>): JSONArray =
        JSONArray().apply {
            // Trimming weighs each entry by its serialized length, the same JSON that is stored.
            GroupRoster.trim(entries, ::logJsonSize).forEach { put(entryJson(it)) }
        }

    /** Serialized size of one entry, the weight used when trimming the log. */
    private fun logJsonSize(it: GroupRoster.Entry) = entryJson(it).toString().length

    /** Groups as the chat list shows them. */
    fun groupsForUi(context: Context): List<Group> {
        val contactsById = ContactsRepository(context).getAllContacts().associateBy { it.userId }
        return all(context).map { r ->
            // Left groups are still listed, but without members.
            val members = if (r.left) emptyList()
            else r.members.map { member ->
            val contact = contactsById[member.userId]
            GroupMember(
                userId = member.userId,
                username = r.names[member.userId] ?: contact?.username ?: member.userId.take(8),
                publicKeyBase64 = contact?.publicKeyBase64 ?: "",
                role = if (member.role == 1) "admin" else "member"
            )
        }
            Group(r.id, r.title, members, true, r.names)
        }
    }

    /** Members of groups not left that are neither me nor known contacts, as contacts. */
    fun memberContacts(context: Context): List<Contact> {
        val me = myId(context)
        val known = ContactsRepository(context).getAllContacts().map { it.userId }.toSet()
        // distinctBy keeps the first group's name when a user sits in several groups.
        return all(context).filterNot { it.left }.flatMap { r ->
            r.members.filter { it.userId != me && it.userId !in known }
                .map { Contact(it.userId, r.names[it.userId] ?: it.userId.take(8), "") }
        }.distinctBy { it.userId }
    }

    /** Contactul membru cu id-ul dat, dacă există. */
    fun contactFor(context: Context, userId: String): Contact? =
        memberContacts(context).firstOrNull { it.userId == userId }

    // ------------------------------------------------------------- criptografie

    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
    /** Id base64url, fără padding și fără rupere de linie. */
    private fun urlId(b: ByteArray): String =
        Base64.encodeToString(b, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)

    /**
     * The master key must decode to the 32 bytes that newMasterKey produces.
     */
    private fun secret(masterKey: String) = GroupSecretParams.deriveFromMasterKey(GroupMasterKey(unb64(masterKey)))

    private fun newMasterKey(): String = b64(ByteArray(32).also { random.nextBytes(it) })

    /**
     * The id is derived only from the master key, so every holder of the key computes the same id.
     */
    private fun groupIdOf(masterKey: String): String =
        urlId(secret(masterKey).publicParams.groupIdentifier.serialize())

    private fun encryptMember(masterKey: String, userId: String): String =
        b64(ClientZkGroupCipher(secret(masterKey))
            .encrypt(ServiceId.Aci(UUID.fromString(userId)))
            .serialize())

    /**
     * Returns null if decryption fails or the ciphertext holds a service id that is not an ACI.
     */
    private fun decryptMember(masterKey: String, ciphertext: String): String? =
        try {
            (ClientZkGroupCipher(secret(masterKey))
                .decrypt(UuidCiphertext(unb64(ciphertext)))
                    as? ServiceId.Aci)?.rawUUID?.toString()
        } catch (_: Exception) { null }

    /** Starea grupului ca JSON, completată cu spații până la un multiplu de 256 de
     * octeți (ca lungimea să nu trădeze conținutul), criptată cu cheia grupului. */
    private fun encryptState(masterKey: String, state: JSONObject): String {
        // Pads with one-byte ASCII spaces up to the next multiple of 256, e.g. 300 bytes gets 212
        // spaces to make 512. Exactly 256 bytes gets none, because of the outer modulo.
        val json = state.toString().let { s -> s + " ".repeat((256 - s.toByteArray().size % 256) % 256) }
        return b64(ClientZkGroupCipher(secret(masterKey)).encryptBlob(json.toByteArray()))
    }

    /**
     * Returns null for a wrong key, a corrupt blob, or invalid JSON.
     */
    private fun decryptState(masterKey: String, blob: String): JSONObject? =
        try {
            // trim() removes the padding spaces added by encryptState.
            JSONObject(String(
                ClientZkGroupCipher(secret(masterKey)).decryptBlob(unb64(blob)),
            ).trim())
        } catch (_: Exception) { null }

    // ------------------------------------------------------- certificate & server

    /** Parametrii publici zkgroup ai serverului, memorați într-o preferință. */
    private suspend fun serverPublic(context: Context): ServerPublicParams {
        val p = prefs(context)
        p.getString("server_public", null)?.let { return ServerPublicParams(unb64(it)) }
        val (code, response) = http("GET", "groups2/params")
        // optString yields an empty string for a missing field, and isNullOrBlank also covers a
        // null response.
        val b64 = response?.optString("serverPublicParams").takeIf { code == 200 && !it.isNullOrBlank() }
            ?: error("groups2/params HTTP $code")
        val out = ServerPublicParams(unb64(b64))
        // Sincron: commit(), nu apply().
        p.edit().putString("server_public", b64).commit()
        return out
    }

    private const val DAY = 86400L

    /** Prezentarea zkgroup a certificatului de azi, pentru grupul cu cheia dată. */
    private suspend fun presentation(context: Context, masterKey: String): String {
        val today = todaysCredential(context)
        val presentation =
            ClientZkAuthOperations(serverPublic(context)).createAuthCredentialPresentation(random, secret(masterKey), today)
        return b64(presentation.serialize())
    }

    /** Certificatul zkgroup pentru ziua de azi. Certificatele primite de la server
     * sunt memorate în preferințe, câte unul pe zi; [credentialMutex] împiedică
     * cererile concurente. */
    private suspend fun todaysCredential(context: Context): AuthCredentialWithPni {
        // A second caller waits here and then finds the credential the first caller cached,
        // instead of fetching again.
        return credentialMutex.withLock {
            val identity = myId(context) ?: error("Nelogat")
            // Floors the current epoch seconds to UTC midnight, e.g. 1000000 gives 950400. Cache
            // keys and the comparison with redemptionTime use this value, so both must use the
            // same day unit.
            val day = System.currentTimeMillis() / 1000 / DAY * DAY
            val p = prefs(context)
            // This return leaves the function from inside withLock, and the mutex is still
            // released.
            p.getString("cred_${identity}_$day", null)?.let { return AuthCredentialWithPni(unb64(it)) }
            (SecureKeyStorage(context).getAuthToken() ?: error("Fără token"))
                .let { jwt ->
                    val (code, response) = http("GET", "groups2/credentials", bearer = jwt)
                    if (code != 200 || response == null) error("groups2/credentials HTTP $code")
                    val params = serverPublic(context)
                    val salt = unb64(response.getString("salt"))
                    val responses = response.getJSONArray("credentials")

                    // Stale days for this identity are dropped in the same commit that stores the
                    // new batch.
                    val editor = p.edit().also { e ->
                        // Șterge certificatele salvate anterior pentru acest utilizator.
                        p.all.keys.filter { it.startsWith("cred_${identity}_") }.forEach(e::remove)
                    }
                    var today: AuthCredentialWithPni? = null
                    for (i in 0 until responses.length()) {
                        val r = responses.getJSONObject(i)
                        val day2 = r.getLong("redemptionTime")
                        val credential = ClientZkAuthOperations(params)
                            .receiveAuthCredentialWithPniAsServiceId(
                                ServiceId.Aci(UUID.fromString(identity)),
                                ServiceId.Pni(UUID.fromString(response.getString("pni"))), day2,
                                AuthCredentialWithPniResponse(r.getString("credential").let(::unb64)),
                            )
                        editor.putString("cred_${identity}_$day2", b64(credential.serialize()))
                        if (day2 == day) today = credential
                    }
                    // Sincron: commit(), nu apply().
                    editor.commit()
                    // Throws if the batch has no entry for today. The other days are still cached
                    // by the commit above.
                    today ?: error("Fără certificat pt. azi")
                }
        }
    }

    // --------------------------------------------------------------- http

    private suspend fun http(
        method: String,
        path: String,
        body: JSONObject? = null,
        groupAuth: String? = null,
        bearer: String? = null,
    ): Pair<Int, JSONObject?> = withContext(Dispatchers.IO) {
        val base = ServerConfig.defaultHttpUrl()
        val conn = URL("${base.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        // If both groupAuth and bearer are given, the Bearer value replaces the Basic one, because
        // setRequestProperty overwrites the header.
        if (groupAuth != null)
            conn.setRequestProperty("Authorization", "Basic $groupAuth")
        if (bearer != null)
            conn.setRequestProperty("Authorization", "Bearer $bearer")
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading responseCode is what sends the request.
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.readText()
        conn.disconnect()
        // A blank body becomes null. A non-JSON body throws JSONException.
        code to text?.ifBlank { null }?.let { JSONObject(it) }
    }

    /** Citește starea grupului de pe server și o descifrează. La 403 nu există
     *  Record; o versiune mai veche decât cea cunoscută e respinsă. */
    private suspend fun fetch(
        context: Context, masterKey: String, known: Record?, direct: GroupRoster.Entry? = null
    ): Pair<Int, Record?> {
        // With no known record the floor is 0, so any server version is accepted.
        val knownVersion = known?.version ?: 0
        val knownNames = known?.names ?: emptyMap()
        val groupId = groupIdOf(masterKey)
        val (code, body) = http("GET", "groups2/$groupId", null, presentation(context, masterKey))
        // A 403 returns a null Record instead of throwing, so callers can tell denied access apart
        // from other failures.
        if (code == 403) return code to null
        if (code != 200 || body == null) throw IllegalStateException("groups2 GET HTTP $code")
        val version = body.getInt("version")
        // Equal versions pass and only a strictly older one is reported and rejected.
        if (version < knownVersion) {
            ErrorReporter.report("groups2_rollback", IllegalStateException("known=$knownVersion got=$version"))
            throw SecurityException("Versiune de grup mai veche dec\u00e2t cea cunoscut\u0103")
        }
        val state = decryptState(masterKey, body.getString("state"))
            ?: throw SecurityException("Stare de grup indescifrabil\u0103")
        val arr = body.getJSONArray("members")
        // Membrii care nu pot fi descifrați sunt omiși.
        val members = (0 until arr.length()).mapNotNull { i ->
            val m = arr.getJSONObject(i)
            decryptMember(masterKey, m.getString("member"))?.let { Member(it, m.getInt("role")) }
        }
        val names = state.optJSONObject("names")?.let { n ->
            n.keys().asSequence().associateWith { n.getString(it) }
        } ?: emptyMap()
        val signed = parseEntries(state.optJSONArray("signed"))
        val me = myId(context) ?: throw IllegalStateException("Nelogat")
        // The direct entry goes after the signed log, and advancing starts from the previous trust
        // state.
        val advanced = GroupRoster.advance(known?.trust, signed + listOfNotNull(direct)) { entry ->
            verifyEntry(context, groupId, entry)
        }
        val roles = members.associate { it.userId to it.role }
        val (trust, effective) = GroupRoster.effective(advanced, roles, me, version, System.currentTimeMillis())
        // Only members with an effective role are kept, under that role; the others are listed as
        // unverified. Server names override known names with the same key.
        return code to Record(
            groupId, masterKey, version, state.optString("title", "Grup"),
            members.filter { effective.containsKey(it.userId) }
                .map { Member(it.userId, effective.getValue(it.userId)) },
            knownNames + names,
            trust = trust, log = signed,
            unverified = members.map { it.userId }.filter { !effective.containsKey(it) },
            adminsOnly = state.optString("sendMessages") == "admins"
        )
    }

    private fun stateJson(
        title: String, names: Map<String, String>, log: List<GroupRoster.Entry>, adminsOnly: Boolean = false
    ): JSONObject {
        val o = JSONObject()
        o.put("title", title)
        o.put("addMembers", "admins")
        // This must match fetch, which treats only "admins" as admins-only.
        o.put("sendMessages", if (adminsOnly) "admins" else "all")
        o.put("names", JSONObject(names))
        o.put("signed", logJson(log))
        return o
    }

    /** Adaugă câte o linie de sistem pentru fiecare membru nou neverificat. */
    private suspend fun unverifiedLines(context: Context, groupId: String, old: Record?, fresh: Record) {
        val someone = context.getString(R.string.someone)
        // Only members unverified now but not in the old record get a line; with no old record,
        // every unverified member does.
        for (userId in fresh.unverified - (old?.unverified ?: emptyList()).toSet()) {
            val text = context.getString(R.string.group_member_unverified, fresh.names[userId] ?: someone)
            addSystemLine(context, groupId, userId, text, false)
        }
    }

    private suspend fun signIfUnsigned(context: Context, rec: Record): Record {
        val me = myId(context) ?: return rec
        if (rec.left || rec.log.isNotEmpty() || rec.members.isEmpty()) return rec
        // Only an admin self-authors the first roster entry.
        if (rec.members.none { it.userId == me && it.role == 1 }) return rec
        // The entry is signed for the next version, while the request body carries the current
        // version the change applies to.
        val v = rec.version + 1
        val members = rec.members.associate { it.userId to it.role }
        val entry = signEntry(context, rec.id, v, members) ?: return rec
        val body = JSONObject()
            .put("version", rec.version)
            .put("state", encryptState(rec.masterKey, stateJson(rec.title, rec.names, listOf(entry), rec.adminsOnly)))
        if (http("POST", "groups2/${rec.id}/changes", body, presentation(context, rec.masterKey))
                .first != 200) return rec

        // The record is taken from a fresh fetch after the write, not rebuilt locally. On any
        // failure the unsigned original is returned and nothing is saved.
        val merged = fetch(context, rec.masterKey, rec, entry).second ?: return rec
        save(context, merged)
        broadcastUpdate(context, merged, merged.members.map { it.userId }, entry)
        return merged
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /** Cached username for [me]; looked up on the server and cached, else the id's first 8 chars. */
    private suspend fun myUsername(context: Context, me: String): String {
        val p = prefs(context)
        p.getString("name_$me", null)?.let { return it }
        val token = SecureKeyStorage(context).getAuthToken() ?: return me.take(8)
        val (_, j) = http("GET", "users/lookup-id/$me", null, null, bearer = token)
        val name = j?.optString("username")?.takeIf { it.isNotBlank() }
        // Only a non-blank name is cached. The id prefix fallback is never stored, so a later call
        // retries the lookup.
        if (name != null) { p.edit().putString("name_$me", name).apply(); return name }
        return me.take(8)
    }

    /**
     * Keeps input order. Empty input gives an empty list.
     */
    suspend fun unsupported(context: Context, userIds: List<String>): List<String> =
        userIds.filterNot { SignalKeyManager.contactSupports(context, it, "groups_v2") }

    // ── Creating a group ──────────────────────────────────────────────────

    suspend fun create(
        context: Context,
        title: String,
        members: Map<String, String>,
    ): Record {
        val me = myId(context) ?: error("Nelogat")
        val myName = myUsername(context, me)
        // Map plus replaces any entry the caller gave for the creator, so the creator is always
        // present under the local username.
        val initialMembers = members + (me to myName)
        val masterKey = newMasterKey()
        val paramsB64 = b64(secret(masterKey).publicParams.serialize())
        // Excluding the creator keeps them from being listed twice, once with role 0.
        val others = members.keys.filter { it != me }
        // Creatorul = admin (rol 1), ceilalţi membri au rolul 0.
        val existingRoles = mutableMapOf<String, Int>().apply {
            others.forEach { put(it, 0) }
            put(me, 1)
        }
        // Fondatorul semnează intrarea de la versiunea 0.
        val genesis = signEntry(context, groupIdOf(masterKey), 0, existingRoles)
            ?: error("Fără identitate locală")
        val body = JSONObject().apply {
            put("publicParams", paramsB64)
            put("state", encryptState(masterKey, stateJson(title, initialMembers, listOf(genesis))))
            val picksJA = JSONArray()
            picksJA.put(JSONObject().put("member", encryptMember(masterKey, me)).put("role", 1))
            for (uid in others) picksJA.put(
                JSONObject().put("member", encryptMember(masterKey, uid)).put("role", 0),
            )
            put("members", picksJA)
        }
        val pres = presentation(context, masterKey)
        val (code, res) = http("POST", "groups2", body, groupAuth = pres)
        // Only a 201 with a body counts as success; any other result throws before anything is
        // saved or announced.
        if (code != 201 || res == null) error("groups2 create HTTP $code ${res?.optString("error")}")
        val rec = Record(
            id = groupIdOf(masterKey),
            masterKey = masterKey,
            version = res.getInt("version"),
            title = title,
            members = listOf(Member(me, 1)) +
                others.map { Member(it, 0) },
            names = initialMembers,
            trust = GroupRoster.Trust(
                v = 0,
                members = existingRoles,
            ),
            log = listOf(genesis),
        )
        // Saved only after the server accepted; the record takes the server's version, while trust
        // starts at version 0.
        save(context, rec)
        addSystemLine(context, rec.id, me, context.getString(R.string.group_you_created, title), true)
        // The recipient list includes the creator.
        broadcastUpdate(context, rec, rec.members.map { it.userId }, genesis)
        return rec
    }

    /** Turns the admins-only send setting on or off; only an admin of a group we haven't left may change it. */
    suspend fun setAdminsOnly(context: Context, groupId: String, on: Boolean): Record? {
        // The per-group lock serializes changes, so the version sent matches the record read here;
        // finally releases it even when the request throws.
        val mutex = mutexFor(groupId)
        mutex.lock()
        try {
            val record = get(context, groupId) ?: return null
            val myId = myId(context) ?: return null
            if (record.left || !record.members.any { it.userId == myId && it.role == 1 }) return null
            // Already in the requested state: no request and no broadcast.
            if (record.adminsOnly == on) return record
            val body = JSONObject().put("version", record.version)
                .put("state", encryptState(record.masterKey, stateJson(record.title, record.names, record.log, on)))
            val pres = presentation(context, record.masterKey)
            val code = http("POST", "groups2/$groupId/changes", body, pres).first.toInt()
            // A non-200 response throws instead of returning null, so callers can tell a failed
            // request from a refused one.
            if (code != 200) throw IllegalStateException("groups2 changes HTTP $code")
            // Confirm + derive the new record, fan the update out to all members.
            val (_, updated) = fetch(context, record.masterKey, record)
            // If the fetch yields no record, nothing is saved, broadcast or logged.
            val fresh = updated ?: return null
            save(context, fresh)
            broadcastUpdate(context, fresh, fresh.members.map { it.userId })
            val line = adminsOnlyLine(context, myId, fresh.names, on)
            addSystemLine(context, groupId, myId, line, true)
            return fresh
        } finally {
            mutex.unlock()
        }
    }

    /** Renames the group; only an admin of a group we haven't left may do it. */
    suspend fun rename(context: Context, groupId: String, title: String): Record? = mutexFor(groupId).withLock {
        val record = get(context, groupId) ?: return null
        val me = myId(context) ?: return null
        if (record.left || record.members.none { it.userId == me && it.role == 1 }) return null
        if (record.title == title) return record
        val body = JSONObject().put("version", record.version)
            .put("state", encryptState(record.masterKey, stateJson(title, record.names, record.log, record.adminsOnly)))
        val code = http("POST", "groups2/$groupId/changes", body, presentation(context, record.masterKey)).first
        if (code != 200) throw IllegalStateException("groups2 changes HTTP $code")
        // The new title is read back from the server's state, then fanned out to all members.
        val fresh = fetch(context, record.masterKey, record).second ?: return null
        save(context, fresh)
        broadcastUpdate(context, fresh, fresh.members.map { it.userId })
        fresh
    }

    private fun adminsOnlyLine(context: Context, by: String, names: Map<String, String>, on: Boolean): String {
        val who = if (by == myId(context)) context.getString(R.string.you_short)
        else names[by] ?: context.getString(R.string.someone)
        return context.getString(if (on) R.string.group_admins_only_on else R.string.group_admins_only_off, who)
    }

    /** May the local identity SEND in [groupId]? In admins-only groups only admins may send;
     *  true for unknown groups or when the local identity is unknown. */
    fun canSend(context: Context, groupId: String): Boolean {
        // Unknown groups and an unknown identity both allow sending.
        val g = get(context, groupId) ?: return true
        val myId = myId(context) ?: return true
        if (g.adminsOnly && g.members.none { it.userId == myId && it.role == 1 }) return false
        return true
    }

    /** Is the local identity (or [userId]) an ADMIN of [groupId]? */
    fun isAdmin(context: Context, groupId: String, userId: String? = null): Boolean {
        val g = get(context, groupId) ?: return false
        val id = userId ?: myId(context) ?: return false
        return g.members.any { it.userId == id && it.role == 1 }
    }

    // ─── Schimbare de grup ────────────────────────────────────────────────────────

    /**
     * Aplică o schimbare lanțată (membri/roluri/nume). Retry o singură dată pe 409.
     * Return record nou, null dacă reîncărcarea după 409 nu dă un grup, sau record-ul
     * marcat șters dacă grupul e șters.
     */
    suspend fun change(
            context: Context,
            groupId: String,
            add: Map<String, String> = emptyMap(), // userId → nume
            remove: List<String> = emptyList(),
            makeAdmin: List<String> = emptyList()
    ): Record? {
        // One mutex per group, so changes to the same group run one at a time.
        val lock = mutexFor(groupId)
        lock.withLock {
            var record = get(context, groupId) ?: error("Grup necunoscut")
            val me = myId(context) ?: error("Nelogat")
            // Two passes at most. The first is the normal attempt; a 409 on it reloads the group
            // and retries once. A second 409 reaches the error check below.
            repeat(2) {
                val names = record.names + add
                val roster = record.members.associate { it.userId to it.role }.toMutableMap()
                for (userId in remove) roster -= userId
                // Removals run first and additions after, so a user listed in both stays, as role
                // 0.
                for (userId in add.keys) roster[userId] = 0
                // Promotion only touches users still in the roster, so a removed user is never
                // added back.
                for (userId in makeAdmin) if (userId in roster) roster[userId] = 1
                // Leaving alone (only self removed) never signs a log entry, even when the caller
                // is admin.
                val selfLeaves = remove == listOf(me) && add.isEmpty() && makeAdmin.isEmpty()
                val isAdmin = record.members.any { it.userId == me && it.role == 1 }
                val adminEntry = if (isAdmin && !selfLeaves)
                        // The entry is signed for version + 1, while the body carries the current
                        // version.
                        signEntry(context, groupId, record.version + 1, roster) else null
                val body =
                        JSONObject().apply {
                            put("version", record.version)
                            // State is re-encrypted only when there is a new log entry or new
                            // names to store.
                            if (adminEntry != null || add.isNotEmpty()) {
                                put(
                                        "state",
                                        encryptState(
                                                record.masterKey,
                                                stateJson(
                                                        record.title,
                                                        names,
                                                        record.log + listOfNotNull(adminEntry),
                                                        record.adminsOnly
                                                )
                                        )
                                )
                            }
                            put(
                                    "add",
                                    JSONArray().apply {
                                        for (userId in add.keys)
                                                put(JSONObject().put("member", encryptMember(record.masterKey, userId)).put("role", 0))
                                    }
                            )
                            put("remove", JSONArray().apply { for (userId in remove) put(encryptMember(record.masterKey, userId)) })
                            put(
                                    "roles",
                                    JSONArray().apply {
                                        for (userId in makeAdmin)
                                                put(JSONObject().put("member", encryptMember(record.masterKey, userId)).put("role", 1))
                                    }
                            )
                        }
                val (code, json) =
                        http("POST", "groups2/$groupId/changes", body, presentation(context, record.masterKey))
                if (code == 200 && json != null && json.optBoolean("deleted")) {
                    val deleted = record.copy(members = emptyList(), left = true)
                    save(context, deleted)
                    return deleted
                }
                // The group is reloaded and saved before retrying. A null reload returns null.
                if (code == 409 && it == 0) {
                    val fresh = fetch(context, record.masterKey, record).second
                        ?: return null
                    record = fresh
                    save(context, record)
                    return@repeat
                }
                if (code != 200) error(json?.optString("error")?.ifBlank { null } ?: "HTTP $code")
                // The merged names go into the record that fetch builds from.
                val provisional = record.copy(names = names)
                val (_, after) = fetch(context, record.masterKey, provisional, adminEntry)
                if (after == null) {
                    val deleted = record.copy(members = emptyList(), left = true)
                    save(context, deleted)
                    broadcastUpdate(
                            context,
                            record, // înainte de ștergere: lista veche de membri
                            record.members.map { it.userId }.filter { it != me }
                    )
                    return deleted
                }
                save(context, after)
                broadcastUpdate(
                        context,
                        after,
                        (after.members.map { it.userId } + remove).distinct(),
                        adminEntry
                )
                return after
            }
            return null
        }
    }

    /** Bring a group up to date with the server, save it, and append system
     *  lines for membership and role changes. Returns the updated record, or
     *  null for an unknown group. When the fetch yields no record, the group
     *  is saved as left with no members. */
    suspend fun refresh(context: Context, groupId: String): Record? {
        // One lock per group, so overlapping refreshes cannot both diff against the same old
        // record and post the same lines twice.
        val mutex = mutexFor(groupId)
        mutex.lock()
        try {
            val known = get(context, groupId) ?: return null
            if (known.left) return known
            val (_, fresh) = fetch(context, known.masterKey, known)
            if (fresh == null) {
                val left = known.copy(members = emptyList(), left = true)
                save(context, left)
                return left
            }
            save(context, fresh)
            unverifiedLines(context, groupId, known, fresh)
            val unknown = context.getString(R.string.someone)
            // With known [a, b] and fresh [b, c], added is [c] and left is [a].
            val addedIds = fresh.members.map { it.userId } - known.members.map { it.userId }.toSet()
            val leftIds = known.members.map { it.userId } - fresh.members.map { it.userId }.toSet()
            for (id in addedIds) {
                val name = fresh.names[id] ?: unknown
                addSystemLine(context, groupId, id, context.getString(R.string.group_member_added, name), false)
            }
            for (id in leftIds) {
                val name = known.names[id] ?: unknown
                addSystemLine(context, groupId, id, context.getString(R.string.group_member_left, name), false)
            }
            // Role changes get their own lines.
            for ((id, promoted) in roleChanges(known.members, fresh.members, addedIds)) {
                addSystemLine(context, groupId, id, adminLine(context, id, fresh.names, promoted), false)
            }
            // The fetched record is already saved, so a signing failure still returns it.
            return try {
                signIfUnsigned(context, fresh)
            } catch (e: Exception) {
                fresh // signing is best-effort; keep the fetched record
            }
        } finally {
            mutex.unlock()
        }
    }

    /** Groups not left, for the link-device sync (master key + trust roster). */
    fun linkPayload(context: Context): JSONArray {
        val arr = JSONArray()
        // Groups we have left are not synced.
        for (r in all(context).filter { !it.left }) {
            val obj = JSONObject()
                .put("id", r.id)
                .put("mk", r.masterKey)
                .put("v", r.version)
            // Groups without a trust roster get no "tv" or "tm" keys.
            if (r.trust != null) {
                obj.put("tv", r.trust.v)
                obj.put("tm", JSONObject(r.trust.members))
            }
            arr.put(obj)
        }
        return arr
    }

    /** Send our own text into a group; it is stored as pending, then as sent or failed. */
    suspend fun postOwnText(context: Context, groupId: String, text: String): Boolean {
        val me = myId(context) ?: return false
        // Despite its name this is a random UUID; it becomes the row id after "local-" and is
        // passed to sendText, so sharedId of the row yields the same value.
        val timestamp = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val message = DecryptedMessage(
            id = "local-$timestamp", senderId = me, text = text, isMine = true,
            timestamp = clock(now), status = MessageStatus.PENDING,
            timestampMillis = now)
        persist(context, groupId, message)
        // Any exception counts as a failed send, so the row is still moved out of PENDING.
        val result = try {
            sendText(context, groupId, timestamp, text)
        } catch (e: Exception) {
            false to null
        }
        // copy keeps the id, so this persists under the same id as the pending row.
        persist(context, groupId, message.copy(
            status = if (result.first) MessageStatus.SENT else MessageStatus.FAILED))
        return result.first
    }

    /** Drop the local-/g2- row prefixes. */
    fun sharedId(rowId: String): String = rowId.removePrefix("local-").removePrefix("g2-")

    /**
     * Posts a file the local user picked to the group. The message is stored as pending
     * first, then the file is prepared and uploaded and its metadata sent. The stored
     * message ends up SENT or FAILED. Returns whether it was delivered.
     */
    suspend fun postOwnFile(
        context: Context,
        groupId: String,
        uri: Uri,
        mimeType: String?,
        fileName: String?,
        voiceDurationMs: Long? = null,
        voiceWaveform: List<Int>? = null,
    ): Boolean {
        // Without a local id, nothing is stored or sent.
        val myId = myId(context) ?: return false
        // The same id goes out to the group, while the stored copy carries it with a "local-"
        // prefix.
        val messageId = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        val optimistic = DecryptedMessage(
            id = "local-$messageId", senderId = myId, text = "", isMine = true, timestamp = clock(timestamp),
            status = MessageStatus.PENDING, messageType = "file", fileName = fileName, mimeType = mimeType,
            attachmentState = AttachmentState.DOWNLOADED, localFileUri = uri.toString(), timestampMillis = timestamp,
            voiceDurationMs = voiceDurationMs, voiceWaveform = voiceWaveform,
        )
        // The message is stored as PENDING before the slower preparation and upload. Every later
        // persist is a copy of this message, so it keeps the same "local-" id.
        persist(context, groupId, optimistic)
        val prepared = AttachmentTransfer.prepare(
            context, uri, mimeType ?: "application/octet-stream", fileName ?: "fisier", allMetaV2(context, groupId),
        )
        // When preparation fails, nothing is uploaded or sent, and the pending entry is marked
        // FAILED.
        if (prepared == null) {
            persist(context, groupId, optimistic.copy(status = MessageStatus.FAILED))
            return false
        }
        // If there is no own copy, the message keeps the URI the user picked.
        val uploaded = optimistic.copy(
            attachmentPath = prepared.attachmentPath, fileSize = prepared.size, symmetricKeyBase64 = prepared.keyBase64,
            fileNonce = prepared.nonce, mimeType = prepared.mimeType, localFileUri = prepared.ownCopyUri ?: optimistic.localFileUri,
        )
        persist(context, groupId, uploaded)
        // Any exception from building the metadata or sending counts as not delivered. Only the
        // first element of sendFile's result is used.
        val delivered = try {
            val json = prepared.metadataJson(voiceDurationMs, voiceWaveform)
            sendFile(context, groupId, messageId, json, prepared.attachmentPath, prepared.size).first
        } catch (e: Exception) { false }
        // From here the stored status is always SENT or FAILED, never left PENDING.
        persist(context, groupId, uploaded.copy(status = if (delivered) MessageStatus.SENT else MessageStatus.FAILED))
        return delivered
    }

    /** A text message to the group, optionally replying to a message, tagging members or marked urgent. */
    suspend fun sendText(
        context: Context,
        groupId: String,
        messageId: String,
        text: String,
        reply: ReplyRef? = null,
        /** The people this message tags; at most 64 are sent. */
        mentions: List<String> = emptyList(),
        /** Marks the message as urgent. */
        urgent: Boolean = false,
    ): Pair<Boolean, String?> {
        val json = JSONObject().put("k", "msg").put("id", messageId).put("b", text)
        // "u" is only present for urgent messages.
        if (urgent) json.put("u", 1)
        if (reply != null) {
            json.put("r", JSONObject()
                .put("i", reply.targetId)
                .put("p", reply.preview.take(200)) // a preview, never the whole quoted body
                .put("s", reply.senderId))
        }
        // The "m" key is left out when nobody is tagged. Mentions after the 64th are dropped.
        if (mentions.isNotEmpty()) json.put("m", JSONArray(mentions.take(64)))
        return send(context, groupId, json)
    }

    /**
     * The sender's notice to the group: its text plus its deadline,
     * or JSON null when there is no deadline.
     */
    suspend fun sendNotice(
        context: Context,
        groupId: String,
        messageId: String,
        notice: Notice,
    ): Pair<Boolean, String?> = send(
        context,
        groupId,
        JSONObject()
            .put("k", "notice")
            .put("id", messageId)
            .put("b", notice.text)
            .put("d", notice.deadline ?: JSONObject.NULL),
    )

    /**
     * A poll to the whole group: its question, its options and whether
     * more than one option may be chosen.
     */
    suspend fun sendPoll(context: Context, groupId: String, messageId: String, poll: Poll): Pair<Boolean, String?> =
        send(
            context, groupId,
            JSONObject()
                .put("k", "poll")
                .put("id", messageId)
                .put("q", poll.question)
                .put("o", org.json.JSONArray(poll.options))
                .put("mu", poll.multi),
        )

    // ─── Control (ne-mesaj) ──────────────────────────────────────────────────

    /** Trimite un control v2. */
    suspend fun sendControl(
        context: Context,
        groupId: String,
        kind: String,
        targetId: String,
        extra: JSONObject.() -> Unit = {},
    ): Boolean {
        val content = JSONObject()
            .put("k", kind)
            .put("id", UUID.randomUUID().toString())
            .put("t", targetId)
        extra(content)
        // The createdAt is dropped here.
        return send(context, groupId, content).first
    }

    suspend fun sendTimer(
        context: Context,
        groupId: String,
        messageId: String,
        payload: String,
    ): Pair<Boolean, String?> {
        val content = JSONObject()
            .put("k", "timer")
            .put("id", messageId)
            .put("b", payload)
        return send(context, groupId, content)
    }

    /** Trimite un fișier al grupului. */
    suspend fun sendFile(
        context: Context,
        groupId: String,
        messageId: String,
        metadataJson: String,
        attachmentPath: String,
        attachmentSize: Long,
    ): Pair<Boolean, String?> {
        val content = JSONObject()
            .put("k", "file")
            .put("id", messageId)
            .put("b", metadataJson)
            .put("ap", attachmentPath)
            .put("as", attachmentSize)
        return send(context, groupId, content, attachmentPath, attachmentSize)
    }

    // ─── Capabilities ────────────────────────────────────────────────────────

    /** true dacă toți membrii grupului (inclusiv eu) suportă meta v2. */
    suspend fun allMetaV2(context: Context, groupId: String): Boolean {
        val rec = get(context, groupId) ?: return false
        val me = myId(context) ?: return false
        val members = (rec.members.map { it.userId } + me).distinct()
        return members.all { MultiDeviceSender.metaV2(context, it) }
    }

    /** Trimite mesajul la toți membrii (minus mine). Returnează (ok, createdAt). */
    private suspend fun send(
        context: Context,
        groupId: String,
        content: JSONObject,
        ap: String? = null,
        asize: Long? = null,
    ): Pair<Boolean, String?> {
        val rec = get(context, groupId) ?: return false to null
        // After leaving the group nothing is sent.
        if (rec.left) return false to null
        val me = myId(context) ?: return false to null
        content.put("fir_g2", 1)
        content.put("g", groupId).put("v", rec.version)
        val bytes = content.toString().toByteArray(Charsets.UTF_8)
        var allOk = true
        var refId: String? = null
        // Own-device sync is requested only for the first recipient, so own devices get one copy.
        // With no other members nothing is sent and (true, null) is returned.
        rec.members.map { it.userId }.filter { it != me }.forEachIndexed { i, uid ->
            val ok = sendOne(context, uid, bytes, withSync = i == 0, ap, asize)
            // refId is the createdAt of the first member that succeeded. It is read right after
            // that member's send. A later failure still makes allOk false.
            if (!ok) allOk = false else if (refId == null) refId = lastCreatedAt
        }
        return allOk to refId
    }

    /** Trimite la un singur membru, cu până la 3 încercări și pauză crescătoare între ele. */
    private suspend fun sendOne(
        context: Context,
        userId: String,
        bytes: ByteArray,
        withSync: Boolean,
        ap: String? = null,
        asize: Long? = null,
    ): Boolean {
        repeat(3) { attempt ->
            val msgId = UUID.randomUUID().toString()
            when (
                val result = MultiDeviceSender.send(
                    context, userId, msgId, bytes, "text",
                    ap, asize,
                    withSync = withSync,
                )
            ) {
                is MultiDeviceSender.Result.Sent -> {
                    lastCreatedAt = result.createdAt
                    return true
                }
                // Not retried, because another attempt cannot change this result.
                MultiDeviceSender.Result.NotOnSignal -> return false
                // Only Failed is retried. The pause grows 1500, 3000, then 4500 ms, and it also
                // runs after the last attempt, so a member that always fails costs about 9 s
                // before false is returned.
                MultiDeviceSender.Result.Failed -> delay(1500L * (attempt + 1))
            }
        }
        return false
    }

    // ── Messages the group screen sends ───────────────────────────────────

    /** A message of [messageType] to the group; text goes out as a "msg" with its reply, tags and urgency. */
    suspend fun send(
        context: Context,
        groupId: String,
        messageId: String,
        text: String,
        messageType: String,
        reply: ReplyRef? = null,
        mentions: List<String> = emptyList(),
        urgent: Boolean = false,
    ): Pair<Boolean, String?> =
        if (messageType == "text") sendText(context, groupId, messageId, text, reply, mentions, urgent)
        else send(context, groupId, JSONObject().put("k", messageType).put("id", messageId).put("b", text))

    /** Sends an already uploaded attachment again, under the same id, with its stored key and nonce. */
    suspend fun resendFile(context: Context, groupId: String, messageId: String, m: DecryptedMessage): Pair<Boolean, String?> {
        val path = m.attachmentPath ?: return false to null
        val prepared = AttachmentTransfer.Prepared(
            m.localFileUri, path, m.fileSize ?: 0L, m.symmetricKeyBase64 ?: return false to null,
            m.fileNonce ?: return false to null, m.mimeType ?: "application/octet-stream", m.fileName ?: "fisier",
        )
        return sendFile(context, groupId, messageId, prepared.metadataJson(m.voiceDurationMs, m.voiceWaveform), path, prepared.size)
    }

    /**
     * Forwards [m] into [groupId] as our own message: an uploaded file by its existing attachment,
     * anything else as text. Stored as pending, then as sent or failed.
     */
    suspend fun forward(context: Context, groupId: String, m: DecryptedMessage): Boolean {
        if (m.messageType != "file" || m.attachmentPath == null) return postOwnText(context, groupId, m.text)
        val me = myId(context) ?: return false
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val row = DecryptedMessage(
            id = "local-$id", senderId = me, text = "", isMine = true, timestamp = clock(now),
            status = MessageStatus.PENDING, messageType = "file", attachmentPath = m.attachmentPath,
            fileName = m.fileName, mimeType = m.mimeType, fileSize = m.fileSize,
            symmetricKeyBase64 = m.symmetricKeyBase64, fileNonce = m.fileNonce,
            attachmentState = m.attachmentState, localFileUri = m.localFileUri, timestampMillis = now,
            voiceDurationMs = m.voiceDurationMs, voiceWaveform = m.voiceWaveform,
        )
        persist(context, groupId, row)
        val ok = try { resendFile(context, groupId, id, row).first } catch (e: Exception) { false }
        persist(context, groupId, row.copy(status = if (ok) MessageStatus.SENT else MessageStatus.FAILED))
        return ok
    }

    // Resending keys, broadcasting group updates to members, and routing incoming group
    // messages by their control kind.
    /** (re)sends the group update with the master key to the given members */
    suspend fun resendKey(context: Context, groupId: String, userIds: List<String>) {
        val record = get(context, groupId) ?: return
        // Once the group is left, no key is resent.
        if (record.left) return
        // only for current members (a request from outside the group is ignored)
        val members = record.members.map { it.userId }.toSet()
        broadcastUpdate(context, record, userIds.filter { it in members })
    }

    private suspend fun broadcastUpdate(context: Context, record: Record, userIds: List<String>, newEntry: GroupRoster.Entry? = null) {
        val myId = myId(context) ?: return
        val env = JSONObject().put("fir_g2", 1).put("k", "update")
            .put("g", record.id).put("v", record.version).put("mk", record.masterKey)
        if (newEntry != null) env.put("ros", entryJson(newEntry))
        val bytes = env.toString().toByteArray(Charsets.UTF_8)
        // only the first recipient gets withSync=true (a single sync to our devices)
        userIds.filter { it != myId }.forEachIndexed { index, uid -> sendOne(context, uid, bytes, withSync = index == 0) }
    }

    // ==================== Incoming ====================

    /**
     * Processes an already-decrypted incoming message. Returns true if it was
     * a groups v2 envelope.
     */
    suspend fun tryHandleIncoming(context: Context, senderId: String, isMine: Boolean, plaintext: String, serverMessageId: String, createdAt: String): Boolean {
        // Cheap text check before JSON parsing; anything else returns false for the normal chat
        // path.
        if (!plaintext.startsWith("{") || !plaintext.contains("\"fir_g2\"")) return false
        val o = runCatching { JSONObject(plaintext) }.getOrNull() ?: return false
        if (!o.has("fir_g2")) return false
        // A blank group id still counts as handled: the envelope is dropped, not shown.
        val groupId = o.optString("g").ifBlank { return true }
        // Recorded before dispatch, so the mapping stays even if handling fails.
        synchronized(routed) { routed[serverMessageId] = groupId to null }
        // Our own messages never update the per-sender record.
        if (!isMine) routedBySender[senderId] = Triple(System.currentTimeMillis(), groupId, null)
        try {
            // Unknown kinds match no branch and are ignored, yet still count as handled.
            when (o.optString("k")) {
                "update" -> onUpdate(context, senderId, groupId, o)
                "gc" -> onCallSignal(context, senderId, isMine, groupId, o, createdAt)
                // Polls and timer changes are persisted like chat; votes go
                // through the control path below.
                "notice", "msg", "file", "poll", "timer" -> onMessage(context, senderId, isMine, groupId, o, serverMessageId, createdAt)
                "ack", "del", "pin", "edit",
                "vote", "react" -> controlLock.withLock { onControl(context, senderId, isMine, groupId, o, createdAt) }
            }
            if (get(context, groupId) != null) early.remove(groupId)?.forEach { it() }
        } catch (e: Exception) {
            ErrorReporter.report("groups2_incoming_failed", e)
        }
        // Returns true even when a handler threw, so a failed group envelope is never passed on as
        // plain chat.
        return true
    }

    /**
     * Handles a group-update notice from [senderId]: re-fetches the group under the announced
     * master key, stores the new snapshot and posts system lines for what changed since the
     * stored one.
     */
    @Throws(JSONException::class, InvalidInputException::class, VerificationFailedException::class)
    private suspend fun onUpdate(context: Context, senderId: String, groupId: String, o: JSONObject) {
        // Notices for one group are handled one at a time, so two of them cannot both diff against
        // the same stored snapshot.
        mutexFor(groupId).withLock {
            val me = myId(context) ?: return
            val mk = o.optString("mk").takeUnless { it.isBlank() }
            // The master key must be the one this group id is derived from.
            if (mk == null || groupIdOf(mk) != groupId) return
            val known = get(context, groupId)
            // A stored group keeps its master key; a notice carrying a different key is dropped.
            if (known != null && known.masterKey != mk) return
            // A roster entry only counts when the sender is its author.
            val direct = parseEntry(o.optJSONObject("ros"))?.takeIf { it.by == senderId }
            val (_, fresh) = fetch(context, mk, known, direct)
            // No snapshot for a group we still count ourselves in marks it left with an empty
            // roster. This happens once, since a group already marked left falls through to the
            // return below.
            if (fresh == null && known != null && !known.left) {
                save(context, known.copy(members = emptyList(), left = true))
                addSystemLine(context, groupId, senderId, context.getString(R.string.group_you_left), false)
                return
            }
            // Ignore snapshots that do not list us as a member.
            if (fresh == null || fresh.members.none { it.userId == me }) return
            save(context, fresh)
            if (known == null) {
                val who = fresh.names[senderId] ?: context.getString(R.string.someone)
                addSystemLine(
                    context, groupId, senderId,
                    context.getString(R.string.group_added_you, who, fresh.title), false,
                )
            } else {
                val freshIds = fresh.members.map { it.userId }
                val knownIds = known.members.map { it.userId }
                // List minus set keeps the order of the fresh roster, e.g. known [a, b] and fresh
                // [b, c] give added [c] and removed [a].
                val added = freshIds - knownIds.toSet()
                val removed = knownIds - freshIds.toSet()
                for (id in added) {
                    val name = fresh.names[id] ?: context.getString(R.string.someone)
                    addSystemLine(
                        context, groupId, senderId,
                        context.getString(R.string.group_member_added, name), false,
                    )
                }
                for (id in removed) {
                    val name = known.names[id] ?: context.getString(R.string.someone)
                    addSystemLine(
                        context, groupId, senderId,
                        context.getString(R.string.group_member_left, name), false,
                    )
                }
                for ((id, promoted) in roleChanges(known.members, fresh.members, added)) {
                    addSystemLine(context, groupId, senderId, adminLine(context, id, fresh.names, promoted), false)
                }
                if (known.adminsOnly != fresh.adminsOnly) {
                    addSystemLine(
                        context, groupId, senderId,
                        adminsOnlyLine(context, senderId, fresh.names, fresh.adminsOnly), false,
                    )
                }
            }
            // This also runs for a newly joined group, with known null.
            unverifiedLines(context, groupId, known, fresh)
        }
    }

    /**
     * Reads the stored record for a group, retrying up to 10 times with a short pause
     * between attempts. Returns null if no record appears.
     */
    private suspend fun awaitRecord(context: Context, groupId: String): Record? {
        // Rows of the group already wait for it: waiting again, under the conversation's lock, only holds up the row that stores it.
        if (early.containsKey(groupId)) return null
        repeat(10) {
            // Take the group's lock so this read cannot interleave with a concurrent save.
            val mutex = mutexFor(groupId)
            mutex.lock()
            val found: Record? = try {
                get(context, groupId)
            } finally {
                mutex.unlock()
            }
            if (found != null) return found
            // Sleeping outside the lock lets a pending save run during the pause.
            delay(300)
        }
        // Ten misses cost about three seconds of delays in total.
        return null
    }

    private fun defer(groupId: String, handle: suspend () -> Unit) {
        early.getOrPut(groupId) { Collections.synchronizedList(mutableListOf()) }.add(handle)
    }

    private suspend fun onMessage(
        context: Context,
        senderId: String,
        isMine: Boolean,
        groupId: String,
        p: JSONObject,
        serverId: String,
        createdAt: String,
    ) {
        var rec = get(context, groupId) ?: awaitRecord(context, groupId)
            ?: return defer(groupId) { onMessage(context, senderId, isMine, groupId, p, serverId, createdAt) }

        if (rec.left) return

        // A sender missing from the cached member list triggers one refresh, because the cached
        // list may be stale. Senders already marked unverified skip the refresh.
        if (!isMine && rec.members.none { it.userId == senderId }) {
            if (senderId in rec.unverified) return // sender is known to be unverified
            rec = refresh(context, groupId) ?: return
            if (rec.members.none { it.userId == senderId }) return
        }
        // announcements: only the admins of the group can post in it (timer changes excepted)
        if (rec.adminsOnly && p.optString("k") != "timer") {
            if (rec.members.none { it.userId == senderId && it.role == 1 }) return
        }
        // A blank payload id falls back to the server id. The duplicate check relies on this id,
        // so a resend carrying the same payload id is dropped.
        val contentId = "g2-${p.optString("id").ifBlank { serverId }}"
        val existing = withContext(Dispatchers.IO) { FirDatabase.getInstance(context).messageDao().getById(contentId) }
        if (existing != null) return // duplicates

        val body = p.optString("b")
        // Server time is used when it parses, otherwise the device clock. Expiry checks and row
        // timestamps both use this value.
        val eventTs = DisappearingMessages.serverMillis(createdAt) ?: System.currentTimeMillis()
        val message = if (p.optString("k") == "timer") {
            // Timer messages are never expiry-checked. They change the setting before their system
            // row is built.
            val ctl = DisappearingMessages.parseControl(body) ?: return
            DisappearingMessages.apply(context, groupId, ctl.seconds, eventTs)
            DecryptedMessage(
                id = contentId, senderId = senderId,
                text = DisappearingMessages.systemText(
                    context, ctl.seconds, isMine, rec.names[senderId] ?: context.getString(R.string.someone),
                ),
                isMine = isMine, timestamp = clock(eventTs), status = ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId, messageType = "timer", timestampMillis = eventTs,
            )
        } else if (p.optString("k") == "file") {
            if (DisappearingMessages.isExpired(context, groupId, eventTs)) return
            val f = runCatching { JSONObject(body) }.getOrNull() ?: return
            // org.json returns the text "null" for a JSON null, so that text is rejected here
            // along with blanks.
            val key = p.optString("ap").takeIf { it.isNotBlank() && it != "null" } ?: return

            val row = DecryptedMessage(
                id = contentId, senderId = senderId,
                text = "",
                isMine = isMine, timestamp = clock(eventTs),
                status = if (isMine) ro.lorrevel.messenger.data.model.MessageStatus.SENT
                         else ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId, messageType = "file",
                attachmentPath = key,
                fileName = f.optString("fileName").takeIf { it.isNotBlank() },
                mimeType = f.optString("mimeType").takeIf { it.isNotBlank() },
                fileSize = if (p.isNull("as")) null else p.optLong("as"),
                symmetricKeyBase64 = f.optString("symmetricKeyBase64").takeIf { it.isNotBlank() },
                fileNonce = f.optString("fileNonce").takeIf { it.isNotBlank() },
                attachmentState = ro.lorrevel.messenger.data.model.AttachmentState.NOT_DOWNLOADED,
                timestampMillis = eventTs,
                voiceDurationMs = f.takeIf { it.has("durationMs") }?.optLong("durationMs")?.takeIf { it > 0 },
                voiceWaveform = decodeWaveform(f.optStringOrNull("waveform")),
                viewOnce = f.opt("viewOnce") == true,
            )

            // Our own view-once file is stored already consumed.
            if (row.viewOnce && isMine) ViewOnce.consumed(row) else row
        } else if (p.optString("k") == "notice") {
            // notices: only admins of the group, or an announcer
            val isStaff = rec.members.any { it.userId == senderId && it.role == 1 }
            // Role 1 marks a group admin. Non-admins pass only when they are an announcer.
            if (!isStaff && !School.isAnnouncerOffline(context, senderId)) return
            if (DisappearingMessages.isExpired(context, groupId, eventTs)) return
            val notice = Notice.fromWire(p) ?: return
            // Reminders are scheduled only for other people's notices that have a deadline.
            if (!isMine) notice.deadline?.let {
                NoticeReminder.schedule(context, groupId, contentId, it)
            }
            DecryptedMessage(
                id = contentId, senderId = senderId, text = notice.toJson(),
                isMine = isMine, timestamp = clock(eventTs),
                status = if (isMine) ro.lorrevel.messenger.data.model.MessageStatus.SENT
                         else ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId, messageType = "notice", timestampMillis = eventTs,
            )
        } else if (p.optString("k") == "poll") {
            if (DisappearingMessages.isExpired(context, groupId, eventTs)) return
            val poll = Poll.fromWire(p) ?: return
            DecryptedMessage(
                id = contentId, senderId = senderId, text = poll.toJson(),
                isMine = isMine, timestamp = clock(eventTs),
                status = if (isMine) ro.lorrevel.messenger.data.model.MessageStatus.SENT
                         else ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId, messageType = "poll", timestampMillis = eventTs,
            )
        } else {
            if (DisappearingMessages.isExpired(context, groupId, eventTs)) return
            // mentions: who was named, and is it me
            val isStaffSender = rec.members.any { it.userId == senderId && it.role == 1 }
            if (!isMine) {
                val me = myId(context)
                val mentions = p.optJSONArray("m")?.let { ja ->
                    (0 until ja.length()).map { ja.optString(it) }
                }.orEmpty()
                // "*" mentions everyone, but only when a role 1 member sends it.
                if (me in mentions || ("*" in mentions && isStaffSender)) {
                    mentionedAt[groupId] = System.currentTimeMillis()
                }
                // the urgent flag: only from an admin who is also a manager
                if (p.optInt("u") == 1 && isStaffSender && School.isManagerOffline(context, senderId)) {
                    urgentAt[groupId] = System.currentTimeMillis()
                }
            }
            val r = p.optJSONObject("r")
            DecryptedMessage(
                id = contentId, senderId = senderId, text = body,
                isMine = isMine, timestamp = clock(eventTs),
                status = if (isMine) ro.lorrevel.messenger.data.model.MessageStatus.SENT
                         else ro.lorrevel.messenger.data.model.MessageStatus.DELIVERED,
                serverId = serverId,
                timestampMillis = eventTs,
                replyToMessageId = r?.optStringOrNull("i"),
                replyToPreviewText = r?.optStringOrNull("p")?.take(200),
                replyToSenderId = r?.optStringOrNull("s"),
            )
        }
        persist(context, groupId, message)
        // remember which group the sender's message was routed to
        if (!isMine && message.messageType != "timer") {
            val text = when (message.messageType) {
                "file", "poll", "notice" -> ro.lorrevel.messenger.ui.chat.replyLabel(context, message)
                else -> body
            }
            synchronized(routed) { routed[serverId] = groupId to text }
            routedBySender[senderId] = Triple(System.currentTimeMillis(), groupId, text)
        }
        // The emit comes after persist, so collectors can already find the row.
        _incoming.tryEmit(groupId to message)
    }

    /**
     * Apply a read-ack / delete / pin / edit / vote / reaction op to an existing group message,
     * found by the message id in `"t"`. Deletes are allowed to the sender or an admin, edits only
     * to the sender.
     */
    private suspend fun onControl(context: Context, senderId: String, isMine: Boolean, groupId: String, o: JSONObject, createdAt: String) {
        // An op arriving before its group record is available waits for it; with no record yet it is
        // handled once a later row stores the group.
        val record = get(context, groupId) ?: awaitRecord(context, groupId)
            ?: return defer(groupId) { controlLock.withLock { onControl(context, senderId, isMine, groupId, o, createdAt) } }
        if (record.left) return
        val me = myId(context) ?: return
        val memberIds = record.members.map { it.userId }
        // A roster-scoped op must come from a roster member; our own echo only if it's us.
        if (!isMine && senderId !in memberIds) return
        if (isMine && senderId != me) return
        val ref = o.optStringOrNull("t") ?: return

        val dao = FirDatabase.getInstance(context).messageDao()
        // The id lookup is not scoped to a group, so the target must belong to this group; timer
        // rows never take ops.
        // The target is looked up under its group-v2 id first, then its local id.
        val target = withContext(Dispatchers.IO) { listOf("g2-$ref", "local-$ref").firstNotNullOfOrNull { dao.getById(it) } }
            ?.takeIf { it.contactUserId == groupId && it.messageType != "timer" } ?: return
        val dm0 = target.toDecrypted() ?: return

        val dm = when (o.optString("k")) {
            "ack" -> {
                // Record the acking member on the notice; the notice's own sender is ignored.
                val sender = dm0.senderId
                if (dm0.messageType != "notice" || dm0.isDeleted || sender == senderId) return
                val n = Notice.parse(dm0.text) ?: return
                // Falls back to the device clock when createdAt cannot be parsed.
                val at = DisappearingMessages.serverMillis(createdAt) ?: System.currentTimeMillis()
                val updated = n.withAck(senderId, at).toJson()
                dm0.copy(text = updated)
            }
            "del" -> {
                // Role 1 is an admin.
                val isAdmin = record.members.any { it.userId == senderId && it.role == 1 }
                if (dm0.senderId != senderId && !isAdmin) return
                // Clearing reactions, pin and attachment fields leaves no content behind on a
                // deleted row.
                dm0.copy(
                    text = "",
                    isDeleted = true,
                    reactions = emptyMap(),
                    pinnedAt = null,
                    attachmentPath = null,
                    symmetricKeyBase64 = null,
                    fileName = null,
                    mimeType = null,
                )
            }
            "pin" -> {
                // `"p" == 1` pins at the sender's createdAt, anything else unpins.
                if (dm0.isDeleted) return
                dm0.copy(pinnedAt = if (o.optInt("p") == 1) DisappearingMessages.serverMillis(createdAt) ?: System.currentTimeMillis() else null)
            }
            "edit" -> {
                val nt = o.optString("b")
                if (dm0.senderId != senderId || dm0.isDeleted) return
                if (dm0.messageType != "text") return
                // optString yields "" for a missing `"b"`, so this also rejects edits without a
                // body.
                if (nt.isBlank()) return
                dm0.copy(text = nt, isEdited = true)
            }
            "vote" -> {
                if (dm0.messageType != "poll" || dm0.isDeleted) return
                val poll = Poll.parse(dm0.text) ?: return
                val arr = o.optJSONArray("o")
                // A missing `"o"` gives an empty option list; entries that are not integers become
                // -1.
                val options = if (arr == null) emptyList() else (0 until arr.length()).map { arr.optInt(it, -1) }
                dm0.copy(text = poll.withVote(senderId, options).toJson())
            }
            "react" -> {
                // A blank or over-long emoji removes the sender's reaction.
                val e = o.optString("e").takeIf { !it.isBlank() && it.length <= 16 }
                val reactions = dm0.reactions.toMutableMap()
                if (e == null) reactions.remove(senderId) else reactions[senderId] = e
                dm0.copy(reactions = reactions)
            }
            else -> return
        }
        persist(context, groupId, dm)
        // tryEmit never suspends; if a subscriber lags and the 64-slot buffer is full, the row is
        // still persisted but this emission is dropped.
        _incoming.tryEmit(groupId to dm)
    }

    /**
     * Forward a group call signal to [GroupCalls]. Ignored from ourselves, a non-member, when we
     * are not a member, or once we've left.
     */
    private suspend fun onCallSignal(context: Context, senderId: String, isMine: Boolean, groupId: String, o: JSONObject, createdAt: String) {
        if (isMine) return
        // Unlike onControl there is no wait for the record, so a signal arriving before it is
        // dropped.
        val record = get(context, groupId) ?: return
        if (record.left) return
        if (record.members.none { it.userId == senderId }) return
        val me = myId(context) ?: return
        if (record.members.none { it.userId == me }) return
        // The timestamp may be null when createdAt cannot be parsed.
        GroupCalls.onSignal(context, me, senderId, groupId, o, DisappearingMessages.serverMillis(createdAt))
    }

    // ── GROUP CALL signalling ───────────────────────────────────────────────

    /**
     * Fans a v2-group call signal out to every other member (or only to [to],
     * when given), one multi-device send per recipient.
     * Returns true only if there was at least one recipient and every send succeeded.
     */
    suspend fun sendCallSignal(
        context: Context,
        groupId: String,
        content: JSONObject,
        to: String?,
    ): Boolean {
        val rec = get(context, groupId) ?: return false
        if (rec.left) return false
        val myId = myId(context) ?: return false
        // Mutates the caller's JSONObject in place and overwrites any existing keys with these
        // names. Each call gets a fresh id, even when resending the same signal.
        content.put("fir_g2", 1).put("k", "gc").put("id", UUID.randomUUID().toString())
        content.put("g", groupId).put("v", rec.version)
        val body = content.toString().toByteArray(Charsets.UTF_8)
        val recipients = rec.members.map { it.userId }
            .filter { it != myId && (to == null || it == to) }
        // Starts false when no one matches, so a group with only us, or a [to] that is not a
        // member, reports failure.
        var ok = recipients.isNotEmpty()
        for (member in recipients) {
            // A throwing send counts as a failure but does not stop the loop, so the remaining
            // members are still tried.
            val result = try {
                val ourRef = UUID.randomUUID().toString()
                MultiDeviceSender.send(
                    context, member, ourRef, body, "text",
                    withSync = false,
                )
            } catch (_: Exception) {
                MultiDeviceSender.Result.Failed
            }
            if (result !is MultiDeviceSender.Result.Sent) ok = false
        }
        return ok
    }

    /**
     * Records a group-call timeline line when a member (or the local user)
     * starts a call.
     */
    suspend fun addCallLine(context: Context, groupId: String, senderId: String, isMine: Boolean, video: Boolean) {
        val rec = get(context, groupId) ?: return
        // Falls back to the first 8 characters of the id when no name is known.
        val name = rec.names[senderId] ?: senderId.take(8)
        val text = when {
            isMine -> context.getString(if (video) R.string.group_call_started_me_video else R.string.group_call_started_me)
            else -> context.getString(if (video) R.string.group_call_started_video else R.string.group_call_started, name)
        }
        addSystemLine(context, groupId, senderId, text, isMine)
    }

    /**
     * Appends a "timer"-kind system line to the group, persists it and emits it
     * to the incoming flow.
     */
    private suspend fun addSystemLine(context: Context, groupId: String, senderId: String, text: String, isMine: Boolean) {
        val now = System.currentTimeMillis()
        val m = DecryptedMessage(
            id = "g2sys-" + UUID.randomUUID(),
            senderId = senderId, text = text, isMine = isMine,
            timestamp = clock(now), status = MessageStatus.DELIVERED,
            messageType = "timer",
            timestampMillis = now,
        )
        // If the append throws, nothing is emitted.
        persist(context, groupId, m)
        _incoming.tryEmit(groupId to m)
    }

    private suspend fun persist(context: Context, groupId: String, m: DecryptedMessage) {
        withContext(Dispatchers.IO) {
            val dao = FirDatabase.getInstance(context).messageDao()
            // Any type other than the known special ones is stored as plain text.
            val type = m.messageType
            val storedType = if (type != "timer" && type != "file" && type != "poll" && type != "notice") "text" else type
            // ViewOnce.guard sees the entity after type normalisation, and whatever it returns is
            // what gets stored.
            val entity = m.copy(messageType = storedType)
                .toEntity(groupId, true)
                .let { ViewOnce.guard(context, it) }
            dao.upsert(entity)
        }
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not safe to share across threads. Uses
     * the default locale and time zone.
     */
    private fun clock(ms: Long): String = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))

    // ── Wipe ────────────────────────────────────────────────────────────────

    /** Drops every stored credential entry (keys starting with "cred_"). */
    fun clearCredentials(context: Context) {
        val sp = prefs(context)
        val edit = sp.edit()
        for (k in sp.all.keys) if (k.startsWith("cred_")) edit.remove(k)
        edit.apply()
    }

    data class Member(val userId: String, val role: Int) // role: 0 member, 1 admin

    /**
     * Stored state of a group: its key, version, title, members and trust data. A Record built
     * from required fields alone has left and adminsOnly false, trust null, and empty log and
     * unverified lists.
     */
    data class Record(
        val id: String,
        val masterKey: String,
        val version: Int,
        val title: String,
        val members: List<Member>,
        /** Member display names (userId -> name), used for the names shown inside the group. */
        val names: Map<String, String>,
        /** Own departure: the group stays stored but lists no members. */
        val left: Boolean = false,
        /** Trusted roster iteration (tv/tm); null when none is stored. */
        val trust: GroupRoster.Trust? = null,
        /** Signed iteration log. */
        val log: List<GroupRoster.Entry> = emptyList(),
        /** Members not yet verified (stored as "unv"). */
        val unverified: List<String> = emptyList(),
        /** Admin-only flag (stored as "ao"). */
        val adminsOnly: Boolean = false,
    )

    /** A reply reference: the original message's id, a preview of it and its sender. */
    data class ReplyRef(
        val targetId: String,
        val preview: String,
        val senderId: String,
    )
}
