/*
 * Raises matching messages to DELIVERED in memory, then writes one of them back to storage.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.MessageStatus

internal suspend fun ChatViewModel.markDelivered(serverId: String) {
    messages = messages.map {
        // SEEN is excluded so a message that was already read is never downgraded.
        if (it.serverId == serverId &&
            it.status != MessageStatus.DELIVERED &&
            it.status != MessageStatus.SEEN) {
            it.copy(status = MessageStatus.DELIVERED)
        } else it
    }
    // Only the first message with this serverId is persisted.
    messages.firstOrNull { it.serverId == serverId }?.let { persist(it) }
}
