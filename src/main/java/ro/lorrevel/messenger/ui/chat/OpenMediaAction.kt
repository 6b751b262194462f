/*
 * Wraps a message and onOpenMedia into a no-argument click callback that opens that message.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class OpenMediaAction(
    private val onOpenMedia: (DecryptedMessage) -> Unit,
    private val m: DecryptedMessage,
) : () -> Unit {
    override fun invoke() {
        onOpenMedia(m)
    }
}
