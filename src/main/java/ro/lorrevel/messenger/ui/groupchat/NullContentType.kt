package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

// Every item shares the default (null) content type.
class NullContentType(private val items: List<DecryptedMessage>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the element is unused.
        items[index]
        return null
    }
}
