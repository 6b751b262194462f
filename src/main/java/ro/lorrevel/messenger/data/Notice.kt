package ro.lorrevel.messenger.data

import org.json.JSONObject

/**
 * A group notice (announcement) every member must acknowledge, carried as a JSON string.
 *
 * Wire: {"b":"…","d":<deadline ms or null>}; stored with the acks as well:
 * {"b":"…","d":…,"a":{"<user id>":<ack ms>}}.
 */
data class Notice(
    val text: String,
    /** Deadline for acknowledging, in ms, or null for none. */
    val deadline: Long? = null,
    /** user id → time of the acknowledgement in ms */
    val acks: Map<String, Long> = emptyMap(),
) {
    companion object {
        const val MAX_TEXT = 4000

        /** Parses a stored notice including its acks; null for anything that is not one. */
        fun parse(text: String?): Notice? {
            if (text.isNullOrBlank() || !text.startsWith("{")) return null
            return runCatching {
                val o = JSONObject(text)
                fromWire(o)?.let { n ->
                    val acks = o.optJSONObject("a")?.let { a ->
                        a.keys().asSequence().associateWith { a.optLong(it) }.filterValues { it > 0 }
                    } ?: emptyMap()
                    n.copy(acks = acks)
                }
            }.getOrNull()
        }

        /** The ack-free core: text (trimmed, capped) and deadline. */
        fun fromWire(o: JSONObject): Notice? {
            val b = o.optString("b").trim().take(MAX_TEXT)
            if (b.isEmpty()) return null
            val d = if (o.isNull("d")) null else o.optLong("d").takeIf { it > 0 }
            return Notice(b, d)
        }
    }

    fun toJson(): String {
        val a = JSONObject()
        for ((u, at) in acks) a.put(u, at)
        return JSONObject().put("b", text).put("d", deadline ?: JSONObject.NULL).put("a", a).toString()
    }

    /** Records [userId]'s acknowledgement; a first acknowledgement is kept. */
    fun withAck(userId: String, at: Long): Notice =
        if (acks.containsKey(userId)) this else copy(acks = acks + (userId to at))
}
