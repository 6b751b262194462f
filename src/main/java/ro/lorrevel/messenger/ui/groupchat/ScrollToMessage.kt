package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Scroll to a specific message by index in the group chat.
 *  Uses inverted indexing. */
suspend fun scrollToMessage(
    listState: LazyListState, viewModel: GroupChatViewModel, idx: Int,
    target: DecryptedMessage, highlightedMessageId: MutableState<String?>,
) {
    // The list is drawn reversed, so index 0 maps to the last item. With 10 messages, idx 0 gives
    // 9 and idx 9 gives 0. idx must be in 0 until size.
    val targetIndex = viewModel.messages.size - 1 - idx
    listState.animateScrollToItem(targetIndex)
    // Set after the scroll call returns, so the highlight follows the finished scroll.
    highlightedMessageId.value = target.id
}
