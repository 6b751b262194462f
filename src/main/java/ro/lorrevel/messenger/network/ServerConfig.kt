package ro.lorrevel.messenger.network

/**
 * One setting for the servers the app talks to and the server keys it pins.
 *
 * Read from system properties (set before the app starts):
 *  - `fir.server.url`       one base URL that replaces every server host below (e.g. http://10.0.0.5:8080/)
 *  - `fir.server.trustRoot` sealed-sender trust root (public key, base64)
 *  - `fir.server.ktLogKey`  key-transparency log signing key (Ed25519, base64)
 * Without them the given values stay in force.
 */
object ServerConfig {
    const val PROP_URL = "fir.server.url"
    const val PROP_TRUST_ROOT = "fir.server.trustRoot"
    const val PROP_KT_LOG_KEY = "fir.server.ktLogKey"

    private val override: String? get() = System.getProperty(PROP_URL)?.trim()?.trimEnd('/')?.ifBlank { null }

    private fun host(default: String) = override ?: default

    /** REST API (Retrofit), with the trailing slash Retrofit needs. */
    val apiBaseUrl: String get() = host("https://chat.messenger.example") + "/"
    /** Socket.IO signalling. */
    val socketUrl: String get() = host("https://messenger.example")
    /** Diagnostics (error reports). */
    val diagnosticsUrl: String get() = host("https://messenger.example")
    /** User lookups. */
    val lookupUrl: String get() = host("https://api.messenger.example")
    /** Version policy and update downloads. */
    val updatesUrl: String get() = host("https://updates.example")
    /** Call credentials (TURN). */
    val callsUrl: String get() = host("https://server.example")

    /** Base URL for plain HttpURLConnection calls to the API server (groups, files). */
    fun defaultHttpUrl(): String = apiBaseUrl

    /** Pinned sealed-sender trust root (public key, base64). */
    val sealedSenderTrustRoot: String
        get() = System.getProperty(PROP_TRUST_ROOT)?.ifBlank { null } ?: "BdFBR2WbXSzYU81jxNQJRFfeZccjalo49mjS8y/kCJJs"

    /** Pinned key-transparency log key (Ed25519 public key, base64). */
    val keyTransparencyLogKey: String
        get() = System.getProperty(PROP_KT_LOG_KEY)?.ifBlank { null } ?: "72iEMqKPiMOMHQzdAOJW9L2U/1ggEVpEqEnRK74v/Bk="
}
