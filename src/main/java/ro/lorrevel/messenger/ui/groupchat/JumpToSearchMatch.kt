/*
 * A suspending wrapper that reads the current match index from Compose state and passes it to
 * jumpToMatch, along with the match list and the list and highlight states.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Jumps to the current search match. */
suspend fun jumpToSearchMatch(
    currentMatchIndex: MutableState<Int>,  searchMatches: List<DecryptedMessage>,
    viewModel: GroupChatViewModel,  listState: LazyListState,
    highlightedMessageId: MutableState<String?>,
) {
    // The index is read once as an Int, so later changes to currentMatchIndex do not affect a jump
    // already under way.
    jumpToMatch(searchMatches, viewModel, listState, highlightedMessageId, currentMatchIndex.value)
}
