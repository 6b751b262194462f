/*
 * Forwards one decrypted message either to a group through GroupsV2 or to a single contact through
 * a short-lived ChatViewModel, then reports the outcome through done. The group target is checked
 * before the contact target, so the group wins when both are set. Unsupported types, a missing
 * download and any exception all produce false.
 */
package ro.lorrevel.messenger.ui.groupchat

import android.net.Uri
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.ui.chat.ChatViewModel

/** Worker de forward: trimite mesajul la un destinatar v2 sau 1:1. */
internal class ForwardAction(
    private val toGroupId: String?,
    private val message: DecryptedMessage,
    private val viewModel: GroupChatViewModel,
    private val done: (Boolean) -> Unit,
    private val toContact: Contact?,
) {
    suspend fun run() {
        val ok = try {
            when {
                // Only "text" and "file" messages are forwarded. Any other type, or a call with
                // neither target set, reaches the else branch and gives false.
                toGroupId != null && message.messageType == "text" ->
                    GroupsV2.postOwnText(viewModel.context, toGroupId, message.text)
                toGroupId != null && message.messageType == "file" -> {
                    // When ensureDownloaded yields null, run calls done(false) and returns at
                    // once, so the final done(ok) is not reached.
                    val path = viewModel.ensureDownloaded(message) ?: return done(false)
                    // A missing MIME type or file name falls back to a generic binary type and a
                    // default name. Voice duration and waveform pass through unchanged.
                    GroupsV2.postOwnFile(
                        viewModel.context,
                        toGroupId,
                        Uri.parse(path),
                        message.mimeType ?: "application/octet-stream",
                        message.fileName ?: "fisier",
                        message.voiceDurationMs,
                        message.voiceWaveform,
                    )
                }
                toContact != null && message.messageType == "text" -> {
                    // With startPolling = false, this view model is built only to send the
                    // message.
                    val vm = ChatViewModel(viewModel.context, toContact, startPolling = false)
                    vm.sendMessage(message.text)
                    // The view model is passed to disposeLater instead of being disposed here. The
                    // branch reports true whenever sendMessage returns without throwing.
                    viewModel.disposeLater(vm = vm)
                    true
                }
                toContact != null && message.messageType == "file" -> {
                    val path = viewModel.ensureDownloaded(message) ?: return done(false)
                    val vm = ChatViewModel(viewModel.context, toContact, startPolling = false)
                    vm.sendFile(
                        Uri.parse(path),
                        message.mimeType ?: "application/octet-stream",
                        message.fileName ?: "fisier",
                        message.voiceDurationMs,
                        message.voiceWaveform,
                    )
                    viewModel.disposeLater(vm = vm)
                    true
                }
                else -> false
            }
        } catch (e: Exception) {
            // An exception from any branch is reported under one tag and becomes a false result.
            ErrorReporter.report("forward_failed", e)
            false
        }
        done(ok)
    }
}
