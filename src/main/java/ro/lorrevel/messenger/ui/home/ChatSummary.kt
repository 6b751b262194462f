/*
 * Holds one conversation's summary values in a data class of read-only properties, which Kotlin
 * gives equality, copy and destructuring.
 */
package ro.lorrevel.messenger.ui.home

import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.Group

/**
 * Contact, group and lastMessageStatus default to null, so callers may omit them.
 */
data class ChatSummary(
    val contact: Contact? = null,
    val group: Group? = null,
    val displayName: String,
    val conversationId: String,
    val lastMessagePreview: String,
    val lastMessageTimestamp: Long,
    val lastMessageIsMine: Boolean,
    val unreadCount: Int,
    val lastMessageStatus: String? = null
)
