package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.Message

/** Orders server messages by creation time, oldest first. */
internal val createdAtAscending: Comparator<Message> =
    Comparator { a, b -> compareValues(a.created_at, b.created_at) }
