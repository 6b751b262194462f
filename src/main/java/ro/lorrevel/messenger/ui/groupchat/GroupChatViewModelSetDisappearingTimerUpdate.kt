/*
 * Stores serverSince in the timestampMillis field of the matching timer message and persists it. If no
 * message has the id, nothing is saved.
 */
package ro.lorrevel.messenger.ui.groupchat

/** Applies the server timestamp to the local timer message and persists it. */
internal suspend fun setDisappearingTimerUpdate(model: GroupChatViewModel, localId: String, serverSince: Long) {
    model.messages = model.messages.map {
        if (it.id == localId) it.copy(timestampMillis = serverSince) else it
    }
    model.messages.find { it.id == localId }?.let { model.persist(it) }
}
