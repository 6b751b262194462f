/*
 * Turns a per-item key function into a per-index one using `items`.
 */
package ro.lorrevel.messenger.ui.common

class MentionSuggestionKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
