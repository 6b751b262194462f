package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** A URL together with the message it came from. */
internal class LinkItem(val message: DecryptedMessage, val url: String)
