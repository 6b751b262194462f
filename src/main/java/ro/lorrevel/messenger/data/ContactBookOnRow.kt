package ro.lorrevel.messenger.data

import android.content.Context

import org.json.JSONObject

/** Hands one mailbox row, field by field, to [ContactBook.process]. */
internal suspend fun ContactBook.processRow(app: Context, row: JSONObject) {
    // Missing fields don't throw, and an absent sender_device_id counts as device 1.
    process(
        app,
        row.optString("id"),
        row.optString("sender_id"),
        row.optInt("sender_device_id", 1),
        row.optString("ratchet_envelope"),
        row.optString("ciphertext")
    )
}
