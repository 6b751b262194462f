/*
 * Turns a per-slip key function into a lookup by position in the given list.
 */
package ro.lorrevel.messenger.ui.home

private class ItemKeyLookup(
    private val key: (SlipItem) -> Any,
    private val items: List<SlipItem>,
) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
