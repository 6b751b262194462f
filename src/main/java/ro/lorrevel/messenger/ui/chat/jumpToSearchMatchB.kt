/*
 * Same as jumpToSearchMatchA: identical parameters, forwarded to jumpToMatch in the same order,
 * with newIndex moved to the end.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

internal suspend fun jumpToSearchMatchB(
    newIndex: Int,
    localSearchMatches: List<DecryptedMessage>,
    viewModel: ChatViewModel,
    listState: LazyListState,
    highlightedMessageId: MutableState<String?>
) {
    jumpToMatch(localSearchMatches, viewModel, listState, highlightedMessageId, newIndex)
}
