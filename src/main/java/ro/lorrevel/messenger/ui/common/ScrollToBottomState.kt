package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the list state and a count of messages that arrived while the user is scrolled up,
 * for a "jump to bottom" button with an unread badge.
 */
class ScrollToBottomState(val listState: LazyListState) {
    /** Messages that have arrived since the user scrolled away from the bottom. */
    var unseen by mutableIntStateOf(0)
    /** Id of the newest message we've already accounted for, to detect genuinely-new arrivals. */
    var lastNewestId: String? = null
}
