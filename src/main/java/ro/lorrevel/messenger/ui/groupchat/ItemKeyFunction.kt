package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

// Maps a list index to the key of the item at that position.
class ItemKeyFunction(private val key: (Int, Any?) -> Any, private val items: List<DecryptedMessage>) : (Int) -> Any {
    /**
     * Throws when index is out of range, so items must match the list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
