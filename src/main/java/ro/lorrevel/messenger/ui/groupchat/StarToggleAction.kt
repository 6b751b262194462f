/*
 * A no-argument callback that flips a message's starred flag in StarredMessages, keyed by message
 * id.
 */
package ro.lorrevel.messenger.ui.groupchat

import android.content.Context
import ro.lorrevel.messenger.data.StarredMessages
import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Toggles the starred state of a message. */
class StarToggleAction(
    private val context: Context, private val message: DecryptedMessage,
) : () -> Unit {
    override fun invoke() {
        // Reads the flag and writes its negation, so two invocations restore the original state.
        StarredMessages.set(context, message.id, !StarredMessages.isStarred(context, message.id))
    }
}
