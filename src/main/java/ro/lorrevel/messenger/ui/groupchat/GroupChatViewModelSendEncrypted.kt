/*
 * Sends a group timer message when messageType is "timer", and a text message otherwise. It
 * reports any errors and records SENT or FAILED under the local id.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.model.MessageStatus
import ro.lorrevel.messenger.network.ErrorReporter

/** Sends an outgoing group text or timer message and updates its status. */
internal suspend fun sendEncrypted(
    localId: String,
    messageType: String,
    model: GroupChatViewModel,
    text: String,
    reply: GroupsV2.ReplyRef?,
    mentions: List<String>,
    urgent: Boolean,
    onServerTime: ((String?) -> Unit)?
) {
    val result = try {
        if (messageType == "timer") {
            // The "local-" prefix is stripped from the id before sending, so "local-abc" goes out
            // as "abc". Reply, mentions and urgent apply only to text.
            GroupsV2.sendTimer(model.context, model.group.groupId, localId.removePrefix("local-"), text)
        } else {
            GroupsV2.sendText(model.context, model.group.groupId, localId.removePrefix("local-"), text, reply, mentions, urgent)
        }
    } catch (e: Exception) {
        // A failure becomes a false result with no server id.
        ErrorReporter.report("groups2_send_failed", e)
        false to null
    }
    
    val success = result.first
    val serverId = result.second
    
    model.updateMessageStatus(localId, if (success) MessageStatus.SENT else MessageStatus.FAILED, null)

    if (success) {
        // The callback runs only on success, and it may still receive null.
        onServerTime?.invoke(serverId)
    }
}
