/*
 * Deletes every stored message row for this chat's contact userId.
 */
package ro.lorrevel.messenger.ui.chat

internal suspend fun ChatViewModel.deleteStoredMessages() {
    messageDao.deleteAllForContact(contact.userId)
}
