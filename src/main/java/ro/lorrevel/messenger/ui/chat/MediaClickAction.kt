/*
 * Chooses what a click on a media entry does: an image that has a local path opens in the image
 * viewer.
 */
package ro.lorrevel.messenger.ui.chat

import ro.lorrevel.messenger.data.model.DecryptedMessage

// Deschide imaginea locală dacă există, altfel deschide fișierul media.
internal class MediaClickAction(
    private val isImage: Boolean,
    private val local: String?,
    private val onOpenImage: (String) -> Unit,
    private val onOpenMedia: (DecryptedMessage) -> Unit,
    private val m: DecryptedMessage,
) : () -> Unit {
    override fun invoke() {
        // A non-image, or an image whose local path is null, falls back to onOpenMedia(m).
        if (isImage && local != null) onOpenImage(local) else onOpenMedia(m)
    }
}
