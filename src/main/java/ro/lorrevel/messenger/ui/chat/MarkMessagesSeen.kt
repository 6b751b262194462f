package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.MessageStatus

/** Marks the messages with the given server ids as SEEN and persists them. */
internal suspend fun markMessagesSeen(model: ChatViewModel, messageIds: List<String>) {
    val idSet = messageIds.toSet()
    model.messages = model.messages.map {
        if (it.serverId in idSet) it.copy(status = MessageStatus.SEEN) else it
    }
    // Each message is persisted after the update, so every saved copy already carries SEEN;
    // unmatched messages are not saved.
    model.messages.filter { it.serverId in idSet }.forEach { model.persist(it) }
}
