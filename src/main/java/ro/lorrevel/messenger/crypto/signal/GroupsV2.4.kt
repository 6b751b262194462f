package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.network.ErrorReporter

object GroupsV2 {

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
        val advanced = GroupRoster.advance(known?.trust, signed + listOfNotNull(direct)) { text: String ->
            addSystemLine(context, groupId, groupId, text, false)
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
}
