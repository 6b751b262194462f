/*
 * Adapts a per-message content-type function to a lazy list's index-based contentType callback by
 * looking up items[index].
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class ContactItemContentType(
    private val contentType: (DecryptedMessage) -> Any?,
    private val items: List<DecryptedMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
