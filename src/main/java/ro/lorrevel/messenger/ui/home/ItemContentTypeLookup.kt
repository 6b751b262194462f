/*
 * Adapts a per-slip content-type function into a lookup by position in a fixed list.
 */
package ro.lorrevel.messenger.ui.home

private class ItemContentTypeLookup(
    private val contentType: (SlipItem) -> Any?,
    private val items: List<SlipItem>,
) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
