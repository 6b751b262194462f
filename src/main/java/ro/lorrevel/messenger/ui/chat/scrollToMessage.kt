/*
 * Converts idx into a list position through listIndexOf before scrolling, then stores the target
 * message id as the highlighted id in shared state.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

// Scrolls to the message's list position, then highlights it.
internal suspend fun scrollToMessage(
    listState: LazyListState,
    idx: Int,
    target: DecryptedMessage,
    viewModel: ChatViewModel,
    highlightedMessageId: MutableState<String?>
) =
        listState.animateScrollToItem(listIndexOf(viewModel, idx))
            .also {
                // Runs only after animateScrollToItem returns, so the highlight is set once
                // scrolling finishes; if the scroll is cancelled, no highlight is set.
                highlightedMessageId.value = target.id
            }
