package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Orders messages by pin time, most recently pinned first. */
internal val pinnedAtDescending: Comparator<DecryptedMessage> =
    Comparator { a, b -> compareValues(b.pinnedAt, a.pinnedAt) }
