/*
 * A content-type function that gives every item null, the same type.
 */
package ro.lorrevel.messenger.ui.common

object MentionSuggestionDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
