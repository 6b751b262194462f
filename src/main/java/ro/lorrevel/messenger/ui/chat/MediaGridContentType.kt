/*
 * Adapts a per-message content-type function into an index-based one by reading the message from
 * items.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class MediaGridContentType(
    private val contentType: (DecryptedMessage) -> Any?,
    private val items: List<DecryptedMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
