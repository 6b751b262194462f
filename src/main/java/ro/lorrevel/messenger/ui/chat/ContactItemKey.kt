/*
 * Turns a per-message key function into an index-based key lookup, resolving each index through
 * items.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class ContactItemKey(
    private val key: (DecryptedMessage) -> Any,
    private val items: List<DecryptedMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
