package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import ro.lorrevel.messenger.network.ErrorReporter

/**
 * Encrypts [plaintext] for every device in [devices], in sorted order. Returns null when the
 * contact isn't on Signal (see [SignalMessenger.ContactNotOnSignal]); any other per-device
 * failure is reported, that device's session is reset and the device is skipped.
 */
internal suspend fun encryptAllDevices(
    devices: List<Int>,
    context: Context,
    userId: String,
    plaintext: ByteArray,
    pad: Boolean,
): List<MultiDeviceSender.Copy>? {
    val copies = mutableListOf<MultiDeviceSender.Copy>()
    // Sorting makes copy order independent of the caller's list order.
    for (device in devices.sorted()) {
        try {
            val encrypted = SignalMessenger.encrypt(context, userId, device, plaintext, pad)
            copies += MultiDeviceSender.Copy(device, encrypted)
        } catch (_: SignalMessenger.ContactNotOnSignal) {
            // Drops any copies already made. This catch must stay before the generic one, which
            // would otherwise catch it.
            return null
        } catch (e: Exception) {
            ErrorReporter.report("signal_encrypt_failed", e)
            // Failed devices are skipped, so the result may be shorter than devices, or empty.
            SignalMessenger.resetSession(context, userId, device)
        }
    }
    return copies
}
