/*
 * Returns the cached conversation rows stored for the current contact's userId.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.local.MessageEntity

internal suspend fun ChatViewModel.loadCachedHistory(): List<MessageEntity> =
    messageDao.getConversation(contact.userId)
