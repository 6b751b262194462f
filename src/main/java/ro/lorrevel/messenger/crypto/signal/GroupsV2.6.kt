package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ro.lorrevel.messenger.R

// This file holds one part of the GroupsV2 object. This part covers creating a new group:
// it picks the local identity, builds the group state and member list, sends it to the
// server, and then saves the record and announces it.
object GroupsV2 {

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
        val (code, res) = http("POST", "groups2", body, auth = pres)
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
            usernames = initialMembers,
            trust = GroupRoster.Trust(
                version = 0,
                membersAtV = existingRoles,
            ),
            rosterIllumination = listOf(genesis),
        )
        // Saved only after the server accepted; the record takes the server's version, while trust
        // starts at version 0.
        save(context, rec)
        addSystemLine(context, rec.id, me, context.getString(R.string.group_you_created, title), true)
        // The recipient list includes the creator.
        broadcastUpdate(context, rec, rec.members.map { it.userId }, genesis)
        return rec
    }

}
