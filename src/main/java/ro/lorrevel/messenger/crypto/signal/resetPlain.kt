package ro.lorrevel.messenger.crypto.signal

import android.content.Context

/**
 * The return type is inferred from whatever SignalMessenger.resetSession returns.
 */
suspend fun resetPlain(context: Context, me: String, device: Int) =
    SignalMessenger.resetSession(context, me, device)
