package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

// Tipul de conținut implicit: null pentru fiecare element.
internal object ContactNullContentType : (DecryptedMessage) -> Nothing? {
    /**
     * Null for every row, so all rows share one default content type.
     */
    override fun invoke(msg: DecryptedMessage): Nothing? = null
}
