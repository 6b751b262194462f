package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.protocol.ecc.ECPublicKey
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.GroupMember

/**
 * Version-2 groups: each record holds the group key, version, title and
 * member list, plus a signed roster log, and is stored as JSON.
 */
object GroupsV2 {

    data class Member(val userId: String, val role: Int) // role: 0 member, 1 admin

    data class Record(
        val id: String,
        val keyBase64: String,
        val version: Int,
        val title: String,
        val members: List<Member>,
        /** Member display names (userId -> name), used for the names shown inside the group. */
        val names: Map<String, String> = emptyMap(),
        /** Own departure: the group stays stored but lists no members. */
        val left: Boolean = false,
        /** Trusted roster iteration (tv/tm); null when none is stored. */
        val trust: GroupRoster.Trust? = null,
        /** Signed iteration log. */
        val log: List<GroupRoster.Entry> = emptyList(),
        /** Members not yet verified (stored as "unv"). */
        val unverified: List<String> = emptyList(),
        /** Admin-only flag (stored as "ao"). */
        val adminOnly: Boolean = true
    )

    fun all(context: Context): List<Record> {
        val bag = Storage.read(context, StorageId.groupV2) ?: return emptyList()
        /**
         * A record that fails to decode is skipped, so one bad entry never hides the other groups.
         */
        return bag.keys.mapNotNull { id ->
            runCatching { decode(JSONObject(Storage.text(bag, id))) }.getOrNull()
        }
    }

    private fun decode(o: JSONObject): Record {
        val arr = o.getJSONArray("members")
        val namesObj = o.optJSONObject("names")
        // A missing "ao" decodes as false, unlike the Record default of true; a missing "left"
        // also reads as false.
        return Record(
            id = o.getString("id"),
            keyBase64 = o.getString("mk"),
            version = o.getInt("v"),
            title = o.getString("title"),
            members = (0 until arr.length()).map {
                Member(arr.getJSONObject(it).getString("u"), arr.getJSONObject(it).getInt("r"))
            },
            names = namesObj?.keys()?.asSequence()?.associateWith { namesObj.getString(it) } ?: emptyMap(),
            left = o.optBoolean("left"),
            adminOnly = o.optBoolean("ao"),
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

}
