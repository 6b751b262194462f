/*
 * Ignores its argument and returns null, so every caller gets the same content type.
 */
package ro.lorrevel.messenger.ui.home

private object NullContentType : (Any?) -> Any? { override fun invoke(any: Any?): Any? = null }
