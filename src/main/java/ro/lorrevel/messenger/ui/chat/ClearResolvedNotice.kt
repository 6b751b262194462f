package ro.lorrevel.messenger.ui.chat

import android.content.Context
import ro.lorrevel.messenger.crypto.signal.KeyTransparency

/** Clear the key-transparency "resolved" notice. */
internal fun clearResolvedNotice(context: Context) = KeyTransparency.clearResolvedNotice(context)
