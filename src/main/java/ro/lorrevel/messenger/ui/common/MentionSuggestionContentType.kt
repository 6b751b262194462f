/*
 * Turns a per-item content-type function into a per-index one by reading from `items`.
 */
package ro.lorrevel.messenger.ui.common

class MentionSuggestionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
