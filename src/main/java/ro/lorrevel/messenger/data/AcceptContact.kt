package ro.lorrevel.messenger.data

import android.content.Context

import ro.lorrevel.messenger.crypto.signal.SealedSender

/**
 * Accept an incoming contact request: send the requester our access key so
 * they can seal messages to us, then save them as a contact. Returns false
 * when there is no such request or the accept message could not be sent.
 */
internal suspend fun acceptContact(context: Context, userId: String): Boolean {
    // The request is read before it is removed, because its key and username are saved below.
    val inc = ContactBook.incoming(context).firstOrNull { it.userId == userId } ?: return false
    val sent = ContactBook.send(context, userId, org.json.JSONObject()
        .put("fir_contact", 1)
        .put("k", "accept")
        .put("ak", SealedSender.myAccessKey(context)))
    // If the send fails, the request stays pending and no contact is saved, so accepting can be
    // retried.
    if (!sent) return false
    // Turn the pending request into a saved contact with the request's key.
    ContactBook.removeIncoming(context, userId)
    ContactBook.addContact(context, Contact(inc.userId, inc.username, inc.publicKey))
    return true
}
