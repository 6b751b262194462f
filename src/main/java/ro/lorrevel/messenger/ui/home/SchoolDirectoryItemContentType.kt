/*
 * Adapts a per-item content-type function to the index-based lookup that lazy lists use.
 */
package ro.lorrevel.messenger.ui.home

private class SchoolDirectoryItemContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
