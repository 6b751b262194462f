package ro.lorrevel.messenger.ui.chat

// Default content type of the media list items: none for every item.
internal object MediaGridNullKey : (Any?) -> Nothing? {
    /**
     * Every item reports the same null type.
     */
    override fun invoke(content: Any?): Nothing? = null
}
