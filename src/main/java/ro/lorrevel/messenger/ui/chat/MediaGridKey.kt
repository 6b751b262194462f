/*
 * Adapts a per-message key function into an index-based one by reading the message from items.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class MediaGridKey(
    private val key: (DecryptedMessage) -> Any,
    private val items: List<DecryptedMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
