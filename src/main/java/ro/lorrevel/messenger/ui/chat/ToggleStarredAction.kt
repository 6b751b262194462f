/*
 * A no-argument callback that flips one message's starred flag in StarredMessages, keyed by
 * message id.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.Context
import ro.lorrevel.messenger.data.StarredMessages
import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class ToggleStarredAction(
    private val context: Context,
    private val message: DecryptedMessage
) : () -> Unit {
    /**
     * Reads the stored flag on every call and writes its negation, so repeated calls alternate
     * between starred and unstarred.
     */
    override fun invoke() =
        StarredMessages.set(
            context,
            message.id,
            !StarredMessages.isStarred(
                context,
                message.id
            )
        )
}
