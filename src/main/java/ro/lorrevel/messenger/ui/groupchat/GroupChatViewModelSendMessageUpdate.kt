/*
 * Copies serverTime onto the in-memory message matching localId, then persists that copy. An
 * unknown id changes nothing.
 */
package ro.lorrevel.messenger.ui.groupchat

/** Applies the server timestamp to the local message and persists it. */
internal suspend fun sendMessageUpdate(model: GroupChatViewModel, localId: String, serverTime: Long) {
    model.messages = model.messages.map {
        if (it.id == localId) it.copy(timestampMillis = serverTime) else it
    }
    model.messages.find { it.id == localId }?.let { model.persist(it) }
}
