/*
 * Builds a callback that stores a mute expiry for the summary's conversation, passing null
 * straight to ConversationPrefs.
 */
package ro.lorrevel.messenger.ui.home

import android.content.Context
import ro.lorrevel.messenger.data.ConversationPrefs

internal fun MuteChange(
    context: Context,
    summary: ChatSummary
): (Long?) -> Unit = { until ->
    ConversationPrefs.setMuted(context, summary.conversationId, until)
}
