package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import org.json.JSONObject

/**
 * Thin wrapper that hands the context and row to SealedSender.synthetic as given.
 */
suspend fun inboxSynthetic(context: Context, row: JSONObject): JSONObject =
    SealedSender.synthetic(context, row)
