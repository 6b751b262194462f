/*
 * Wraps a string iterable as a Grouping where each element is its own key.
 */
package ro.lorrevel.messenger.ui.home

import kotlin.collections.Grouping

private class ElementGroupingSecond(private val source: Iterable<String>) : Grouping<String, String> {
    /**
     * Each call starts a fresh iteration over the source, so the grouping can be run more than
     * once.
     */
    override fun sourceIterator(): Iterator<String> = source.iterator(); override fun keyOf(element: String) = element
}
