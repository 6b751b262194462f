/*
 * Removes one failed message from the local store by its id.
 */
package ro.lorrevel.messenger.ui.groupchat

/** Deletes a failed message locally. */
internal suspend fun deleteFailedMessage(model: GroupChatViewModel, id: String) {
    model.messageDao.deleteByIds(listOf(id))
}
