/*
 * Callback that marks its bound message as the reply target, replacing any previous target in
 * shared state.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.runtime.MutableState

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class ReplyToMessage(private val message: DecryptedMessage, private val replyingTo: MutableState<DecryptedMessage?>) : () -> Unit {
    override fun invoke() {
        replyingTo.value = message
    }
}
