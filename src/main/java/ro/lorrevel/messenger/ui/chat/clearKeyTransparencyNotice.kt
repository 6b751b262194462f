/*
 * Asks KeyTransparency to clear its resolved notice for the given context.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.Context
import ro.lorrevel.messenger.crypto.signal.KeyTransparency

internal fun clearKeyTransparencyNotice(context: Context) {
    KeyTransparency.clearResolvedNotice(context)
}
