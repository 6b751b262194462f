package ro.lorrevel.messenger.data

import android.content.Context

import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Fetch the undelivered contact messages from up to 20 distinct senders and
 * process them. A failed fetch counts as no messages for that sender.
 */
internal suspend fun fetchPending(context: Context, senders: List<String>) {
    val token = SecureKeyStorage(context).getAuthToken() ?: return
    // Duplicates are dropped before the cap, so up to 20 distinct senders are fetched.
    senders.distinct().take(20).forEach { sender ->
        val msgs = try {
            RetrofitClient.api.getConversation(sender, "Bearer $token")
                .let { if (it.isSuccessful) it.body() else null }.orEmpty()
        } catch (e: Exception) { emptyList() }
        // Keeps undelivered contact messages from this sender only; a null envelope becomes an
        // empty string.
        msgs.filter { it.message_type == "contact" && it.sender_id == sender && !it.delivered }
            .forEach { ContactBook.process(context, it.id, sender, it.sender_device_id,
                it.ratchet_envelope ?: "", it.ciphertext) }
    }
}
