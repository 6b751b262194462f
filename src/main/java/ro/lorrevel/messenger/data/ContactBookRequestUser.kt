package ro.lorrevel.messenger.data

import android.content.Context

import org.json.JSONObject

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.data.model.FriendRequestBody
import ro.lorrevel.messenger.network.RetrofitClient

/** Sends a contact request to [userId], or accepts theirs if one is already waiting. */
internal suspend fun ContactBook.requestUser(
    context: Context, userId: String, username: String, publicKey: String?
): ContactBook.SendResult {
    // Checked first, so requesting yourself never reaches the contact or incoming checks.
    if (userId == me(context)) return ContactBook.SendResult.Self
    if (ContactsRepository(context).getAllContacts().any { it.userId == userId })
        return ContactBook.SendResult.AlreadyContact
    // A pending request from them: accepting it is all that's needed.
    if (incoming(context).any { it.userId == userId }) {
        return if (accept(context, userId))
            ContactBook.SendResult.Sent(username)
        else ContactBook.SendResult.Failed
    }
    // Adding someone clears an earlier block on them.
    if (isBlocked(context, userId)) setBlocked(context, userId, null)
    // This runs after the unblock, so a missing token still leaves the block cleared.
    val token = SecureKeyStorage(context).getAuthToken()
        ?: return ContactBook.SendResult.Failed
    // The request is recorded as outgoing only after the send succeeds, so a failed send leaves no
    // pending entry.
    if (MultiDeviceSender.metaV2(context, userId)) {
        val sent = send(context, userId, JSONObject().put("fir_contact", 1).put("k", "request"))
        if (!sent) return ContactBook.SendResult.Failed
        putOutgoing(context, userId, username)
        return ContactBook.SendResult.Sent(username)
    }
    // Otherwise fall back to the server's friend-request endpoint, only while the
    // server list is active.
    if (!serverListActive()) return ContactBook.SendResult.Failed
    val resp = try {
        RetrofitClient.api.sendFriendRequest(
            FriendRequestBody(username),
            "Bearer $token"
        )
    } catch (e: Exception) {
        return ContactBook.SendResult.Failed
    }
    // 409 maps to AlreadySent and 404 to NotFound, and any other non-2xx status is Failed. This
    // path records no local outgoing entry.
    return when {
        resp.isSuccessful -> ContactBook.SendResult.Sent(username)
        resp.code() == 409 -> ContactBook.SendResult.AlreadySent
        resp.code() == 404 -> ContactBook.SendResult.NotFound
        else -> ContactBook.SendResult.Failed
    }
}
