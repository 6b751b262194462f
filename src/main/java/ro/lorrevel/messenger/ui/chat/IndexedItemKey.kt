package ro.lorrevel.messenger.ui.chat

/** Keys for the message rows: the key function applied to each index and its item. */
internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads the item when called, so i must be a valid index into items.
     */
    override fun invoke(i: Int): Any? = key(i, items[i])
}
