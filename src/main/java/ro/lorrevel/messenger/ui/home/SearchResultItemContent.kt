package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import ro.lorrevel.messenger.data.Contact

/**
 * Every search hit becomes its own row, followed by a divider.
 */
internal fun LazyListScope.SearchResultItemContent(
    items: List<SearchResultItem>,
    onSearchResultSelected: (Contact, String) -> Unit
) {
    items(items) { result ->
        SearchResultRow(
            result = result,
            onClick = remember(onSearchResultSelected, result) {
                // Keyed on callback and hit, so the lambda stays stable across recompositions.
                SearchResultClick(onSearchResultSelected, result)
            }
        )
        // Each row, including the last, is followed by a divider.
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
