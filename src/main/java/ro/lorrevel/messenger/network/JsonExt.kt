package ro.lorrevel.messenger.network

import org.json.JSONObject

/**
 * Safe replacement for [JSONObject.optString]. `optString` returns the literal
 * string `"null"` when a field is JSON null. This returns null for missing,
 * JSON-null, or blank.
 */
internal fun JSONObject.optStringOrNull(name: String): String? {
    // isNull is true for both a missing field and JSON null. Checking it first avoids optString's
    // literal "null".
    if (isNull(name)) return null
    val s = optString(name)
    // Blank includes whitespace-only, which also maps to null.
    return s.ifBlank { null }
}
