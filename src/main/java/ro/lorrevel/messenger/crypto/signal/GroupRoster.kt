package ro.lorrevel.messenger.crypto.signal

/**
 * Trust-on-first-use group roster.
 *
 * We ratchet the *latest* trusted roster per group; a roster entry is applied only if it
 * (a) supersedes our current trusted version and (b) was signed by an admin of that
 * current trusted roster.
 */
object GroupRoster {
    // Until this cutoff, a group without a trusted roster falls back to the server roster.
    const val LEGACY_UNTIL = 1796083200000L // 2026-12-01
    const val MEMBER = 0
    const val ADMIN = 1
    const val MAX_ENTRIES = 50
    const val MAX_LOG_CHARS = 16000

    data class Entry(val v: Int, val by: String, val members: Map<String, Int>, val sig: String)
    data class Trust(val v: Int, val members: Map<String, Int>)

    /** Canonical signed bytes for a roster entry. */
    fun signedBytes(groupId: String, v: Int, by: String, members: Map<String, Int>): ByteArray {
        val mems = members.toSortedMap().entries.joinToString(",") { "${it.key}:${it.value}" }
        val s = "fir-group-roster-v1\n$groupId\n$v\n$by\n$mems"
        return s.toByteArray(Charsets.UTF_8)
    }

    /**
     * Apply a batch of roster entries in version order against an optional trusted base.
     * [verify] checks an entry's signature. An entry is accepted iff newer than the current
     * trust AND the signer is an admin in the current trust (or, with no trust yet, in the
     * entry itself) AND the signature verifies. Returns the new trusted state.
     */
    suspend fun advance(
        trusted: Trust?,
        entries: List<Entry>,
        verify: suspend (Entry) -> Boolean,
    ): Trust? {
        var cur = trusted
        for (e in entries.sortedBy { it.v }) {
            if (cur != null && e.v <= cur.v) continue
            val isAdmin = (cur?.members ?: e.members)[e.by] == ADMIN
            if (!isAdmin) continue
            if (verify(e)) cur = Trust(e.v, e.members)
        }
        return cur
    }

    /**
     * Resolve the effective roster: ratchet trust, falling back to the server roster only
     * before [LEGACY_UNTIL]. The returned roster is the trusted members pruned to the server
     * member set, and the trusted state itself is kept as is; the returned roster also
     * contains [me] as a member if the server lists it.
     */
    fun effective(
        trust: Trust?,
        server: Map<String, Int>,
        me: String,
        serverVersion: Int,
        now: Long,
    ): Pair<Trust?, Map<String, Int>> {
        val t = trust ?: run {
            if (now < LEGACY_UNTIL) return null to server // lenient: server is the roster
            Trust(serverVersion, server)
        }
        val pruned = t.members.filterKeys { server.containsKey(it) }
        val out = pruned.toMutableMap()
        if (server.containsKey(me) && !out.containsKey(me)) out[me] = MEMBER
        return t to out
    }

    /**
     * Cap the roster log to the newest MAX_ENTRIES entries and MAX_LOG_CHARS total size;
     * the newest entry is always kept.
     */
    fun trim(entries: List<Entry>, size: (Entry) -> Int): List<Entry> {
        val s = entries.sortedBy { it.v }.takeLast(MAX_ENTRIES)
        val out = ArrayDeque<Entry>()
        var total = 0
        for (e in s.asReversed()) { // newest -> oldest
            val c = size(e)
            if (out.isNotEmpty() && total + c > MAX_LOG_CHARS) break
            out.addFirst(e); total += c
        }
        return out.toList()
    }
}
