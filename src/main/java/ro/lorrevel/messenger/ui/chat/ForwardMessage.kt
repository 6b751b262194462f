/*
 * Forwards one decrypted message to either a group or a single contact and reports the outcome
 * once through the callback. A group target takes priority: when toGroupId is non-null, toContact
 * is never checked. Only "text" and "file" message types are handled; any other type, or both
 * targets null, reports false. Contact targets are sent through a fresh ChatViewModel built for
 * that contact, which is then passed to disposeLater.
 */
package ro.lorrevel.messenger.ui.chat

import android.net.Uri
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.network.ErrorReporter

/** Retrimite un mesaj ([source]) în grupul [toGroupId] SAU în conversația 1-la-1 [toContact].
 *  [done] raportează succes (false pentru cazuri netratate). */
internal suspend fun ChatViewModel.forwardMessage(
    toGroupId: String?,
    source: DecryptedMessage,
    toContact: Contact?,
    done: (Boolean) -> Unit
) {
    var ok = true
    try {
        when {
            toGroupId != null && source.messageType == "text" ->
                ok = GroupsV2.postOwnText(context, toGroupId, source.text)

            // Pentru un FILE sursă se folosește fișierul local; dacă nu poate fi obținut,
            // retrimiterea eșuează.
            toGroupId != null && source.messageType == "file" -> {
                // If the file cannot be obtained, this reports false and returns at once, so the
                // final done call is skipped and done still fires only once.
                val bytes = ensureDownloaded(source) ?: run { done(false); return }
                ok = GroupsV2.postOwnFile(
                    context, toGroupId, Uri.parse(bytes), source.mimeType ?: "application/octet-stream",
                    source.fileName ?: "fisier", source.voiceDurationMs, source.voiceWaveform
                )
            }

            // In the contact branches ok stays true, so success here means only that sending did
            // not throw.
            toContact != null && source.messageType == "text" -> {
                val target = ChatViewModel(context, toContact, false)
                target.sendMessage(source.text)
                disposeLater(target)
            }

            toContact != null && source.messageType == "file" -> {
                val bytes = ensureDownloaded(source) ?: run { done(false); return }
                val target = ChatViewModel(context, toContact, false)
                target.sendFile(
                    Uri.parse(bytes), source.mimeType ?: "application/octet-stream",
                    source.fileName ?: "fisier", source.voiceDurationMs, source.voiceWaveform
                )
                disposeLater(target)
            }

            else -> ok = false
        }
    } catch (e: Exception) {
        // Any exception from the branches is reported under "forward_failed" and turned into a
        // false result instead of propagating.
        ErrorReporter.report("forward_failed", e)
        ok = false
    }
    done(ok)
}
