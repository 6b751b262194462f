package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.lorrevel.messenger.data.model.DecryptedMessage

// Conținutul unui element din listă: miniatura fotografiei, care la apăsare o deschide.
internal class ContactItemContent(
    private val items: List<DecryptedMessage>,
    private val onOpenImage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item here must carry a localFileUri; a null one throws when this row is composed.
        val m = items[index]
        PhotoThumb(
            uri = m.localFileUri!!,
            onClick = { onOpenImage(m.localFileUri) },
        )
    }
}
