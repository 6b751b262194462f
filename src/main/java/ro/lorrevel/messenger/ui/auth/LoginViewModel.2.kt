package ro.lorrevel.messenger.ui.auth

import org.json.JSONObject

/**
 * Null when the body is absent, not JSON, or has a blank error.
 */
internal fun serverError(body: String?): String? =
    body?.let { runCatching { JSONObject(it).optString("error") }.getOrNull()?.takeIf { e -> e.isNotBlank() } }
