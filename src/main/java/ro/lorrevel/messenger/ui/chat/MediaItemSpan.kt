/*
 * Adapts a per-message span function to the grid's index-based span callback, passing the span
 * scope through unchanged.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class MediaItemSpan(
    private val span: (LazyGridItemSpanScope, DecryptedMessage) -> GridItemSpan,
    private val items: List<DecryptedMessage>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items; the scope is forwarded so span can use its line-span
     * values.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
