package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

// Tipul de conținut implicit: null pentru fiecare element.
internal object MediaNullContentType : (DecryptedMessage) -> Nothing? {
    /**
     * Null for every item, so all grid items share one content type.
     */
    override fun invoke(item: DecryptedMessage): Nothing? = null
}
