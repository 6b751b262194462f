package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import org.json.JSONObject

/**
 * optString gives "" rather than null, so a missing key reaches decrypt as an empty string.
 */
suspend fun decryptPlain(context: Context, me: String, device: Int, row: JSONObject): ByteArray =
    SignalMessenger.decrypt(context, me, device, row.optString("ratchet_envelope"), row.optString("ciphertext"))
