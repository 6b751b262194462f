package ro.lorrevel.messenger.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A poll carried as a JSON string.
 *
 * Wire: {"q":"…","o":["…"],"mu":false,"v":{"<voter id>":[optionIndex,…]}}.
 */
data class Poll(
    val question: String,
    val options: List<String>,
    val multi: Boolean,
    /** voter id → chosen option indices */
    val votes: Map<String, List<Int>> = emptyMap(),
) {
    /** Number of voters with a non-empty vote on record. */
    val voters: Int get() = votes.values.count { it.isNotEmpty() }

    fun count(option: Int): Int = votes.values.count { option in it }

    companion object {
        const val MAX_QUESTION = 300
        const val MAX_OPTION = 100
        const val MAX_OPTIONS = 12

        /** Parses a full poll including votes; votes are pruned to those valid for the parsed poll. */
        fun parse(text: String?): Poll? {
            if (text.isNullOrBlank() || !text.startsWith("{")) return null
            return runCatching {
                val o = JSONObject(text)
                fromWire(o)?.let { p ->
                    val votes = o.optJSONObject("v")?.let { v ->
                        v.keys().asSequence().associateWith { k ->
                            val a = v.optJSONArray(k)
                            // A non-array value becomes an empty vote, which withAllValid then
                            // removes.
                            if (a == null) emptyList()
                            else List(a.length()) { i -> a.optInt(i, -1) }
                        }
                    } ?: emptyMap()
                    // Replays every vote through withVote, which drops -1 and out-of-range
                    // indices, cuts single-choice votes to one and removes voters left with
                    // nothing.
                    p.copy(votes = votes).withAllValid()
                }
            }.getOrNull()
        }

        /** The vote-free core: question + options, trimmed and capped. */
        fun fromWire(o: JSONObject): Poll? {
            val q = o.optString("q").trim().take(MAX_QUESTION)
            val opts = o.optJSONArray("o")?.let { a ->
                List(a.length()) { a.optString(it).trim().take(MAX_OPTION) }.filter { it.isNotEmpty() }
            } ?: return null
            // Blank options are filtered out before this check, so they do not count toward the
            // minimum of two.
            if (q.isEmpty() || opts.size < 2 || opts.size > MAX_OPTIONS) return null
            return Poll(q, opts, o.optBoolean("mu"))
        }
    }

    fun toJson(): String {
        val o = JSONObject().put("q", question).put("o", JSONArray(options)).put("mu", multi)
        val v = JSONObject()
        // Empty votes are left out, matching withVote, which removes them.
        for ((d, opts) in votes) if (opts.isNotEmpty()) v.put(d, JSONArray(opts))
        return o.put("v", v).toString()
    }

    /** Records a vote as a list of indices, filtered to valid, distinct, sorted ones.
     *  A single-choice poll keeps only the first. Empty list = unvote. */
    fun withVote(userId: String, picked: List<Int>): Poll {
        // Sorting comes before take(1), so a single-choice poll keeps the lowest valid index, not
        // the first one picked: [3, 1] becomes [1].
        val clean = picked.filter { it in options.indices }.distinct().sorted().let {
            if (multi) it else it.take(1)
        }
        val v = votes.toMutableMap()
        if (clean.isEmpty()) v.remove(userId) else v[userId] = clean
        return copy(votes = v)
    }

    /** Keeps only votes that are valid under this poll. */
    private fun withAllValid(): Poll {
        var out = copy(votes = emptyMap())
        for ((voter, indices) in votes) out = out.withVote(voter, indices)
        return out
    }
}
