/*
 * Turns a two-argument file-action callback into a one-argument one by fixing the message.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Handles file actions for group chat attachments. */
class FileActionHandler(
    private val onFileAction: (DecryptedMessage, String) -> Unit,
    private val message: DecryptedMessage,
) : (String) -> Unit {
    /**
     * The action string is passed on unchanged, and onFileAction decides what it means.
     */
    override fun invoke(action: String) { onFileAction(message, action) }
}
