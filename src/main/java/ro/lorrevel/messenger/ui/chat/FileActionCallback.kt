/*
 * Turns a two-argument file-action handler into a one-argument callback by fixing the message when
 * it is built.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

internal class FileActionCallback(
    private val onFileAction: (DecryptedMessage, String) -> Unit,
    private val message: DecryptedMessage
) : (String) -> Unit {
    override fun invoke(action: String) =
        onFileAction(message, action)
}
