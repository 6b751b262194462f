/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package ro.lorrevel.messenger.ui.home

private class SchoolDirectoryItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
