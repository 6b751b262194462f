/*
 * Builds a click handler that reports the hit's contact and message id.
 */
package ro.lorrevel.messenger.ui.home

import ro.lorrevel.messenger.data.Contact

internal fun SearchResultClick(
    onSearchResultSelected: (Contact, String) -> Unit,
    result: SearchResultItem
): () -> Unit = { onSearchResultSelected(result.contact, result.message.id) }
