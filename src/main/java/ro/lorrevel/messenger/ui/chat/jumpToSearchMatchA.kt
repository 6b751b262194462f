/*
 * A suspending wrapper that jumps to a search match by handing all its arguments to jumpToMatch,
 * moving newIndex from the first position to the last.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

internal suspend fun jumpToSearchMatchA(
    newIndex: Int,
    localSearchMatches: List<DecryptedMessage>,
    viewModel: ChatViewModel,
    listState: LazyListState,
    highlightedMessageId: MutableState<String?>
) {
    jumpToMatch(
        localSearchMatches,
        viewModel,
        listState,
        highlightedMessageId,
        newIndex
    )
}
