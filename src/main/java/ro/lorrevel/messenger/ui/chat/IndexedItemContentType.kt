package ro.lorrevel.messenger.ui.chat

/** Content types for the message rows: none, every row shares the default (null). */
internal class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reading the item makes an out-of-range index fail here, as it does for the key.
        items[i]
        return null
    }
}
