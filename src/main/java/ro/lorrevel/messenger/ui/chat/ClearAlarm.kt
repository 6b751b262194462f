package ro.lorrevel.messenger.ui.chat

import android.content.Context
import ro.lorrevel.messenger.crypto.signal.KeyTransparency

/** Acknowledge the key-transparency alarm. */
internal fun clearAlarm(context: Context) = KeyTransparency.clearAlarm(context)
