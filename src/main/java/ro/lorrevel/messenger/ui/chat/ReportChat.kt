/*
 * Builds optional evidence from recent chat text, sends a contact report with the stored auth
 * token, and passes success or failure to the callback.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.ReportBody
import ro.lorrevel.messenger.data.model.ReportEvidence
import ro.lorrevel.messenger.network.RetrofitClient

/**
 * Reports the contact. Optionally attaches the last 5 non-deleted, non-blank text messages
 * (including the reporter's own) as evidence.
 */
internal suspend fun reportChat(
    model: ChatViewModel,
    includeRecentMessages: Boolean,
    reason: String,
    onDone: (success: Boolean) -> Unit
) {
    // Evidence stays null when not requested; with fewer qualifying messages takeLast returns
    // fewer entries, so three qualifying texts yield three.
    val evidence = if (includeRecentMessages) {
        model.messages
            .filter { it.messageType == "text" && !it.isDeleted && it.text.isNotBlank() }
            .takeLast(5)
            .map {
                ReportEvidence(
                    mine = it.isMine,
                    text = it.text.take(1000),   // capped at 1000 characters
                    time = it.timestampMillis
                )
            }
    } else null

    // An exception or an unsuccessful response both yield false, so onDone still runs.
    val ok = try {
        val token = "Bearer " + (model.secureStorage.authToken ?: "")
        RetrofitClient.api.reportContact(
            token,
            ReportBody(model.contact.userId, reason, evidence)
        ).isSuccessful
    } catch (e: Exception) { false }
    onDone(ok)
}
