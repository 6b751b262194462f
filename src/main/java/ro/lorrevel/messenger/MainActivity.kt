package ro.lorrevel.messenger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import ro.lorrevel.messenger.call.IncomingCallService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.i18n.AppLanguage
import ro.lorrevel.messenger.network.SessionManager
import ro.lorrevel.messenger.notifications.MessageNotifier

/**
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
 */
private const val BATTERY_PROMPT_SNOOZE_MS = 7L * 24L * 60L * 60L * 1000L
private const val KEY_BATTERY_PROMPT_SNOOZED_AT = "battery_prompt_snoozed_at"

/**
 * Liest den über "Teilen" (ACTION_SEND, text/…) empfangenen Text samt Betreff.
 * Liefert null, wenn nichts Verwertbares geteilt wurde.
 */
private fun sharedText(intent: Intent?): String? {
    if (intent?.action != Intent.ACTION_SEND) return null
    val type = intent.type ?: return null
    // Only text MIME types such as "text/plain" are accepted; other shares are ignored.
    if (!type.startsWith("text/")) return null
    val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
    val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
    val shared = when {
        // Der Betreff kommt in eine eigene Zeile vor den Text, sofern der Text ihn nicht schon enthält.
        subject.isNotEmpty() && !text.contains(subject) -> "$subject\n$text"
        else -> text
    }
    // Blank results become null, e.g. no subject and whitespace-only text.
    return shared.takeUnless { it.isBlank() }
}

/**
 * Ein Anruf-Intent gilt nur als vertrauenswürdig, wenn er einen gültigen
 * Start-Token von IncomingCallService trägt.
 */
fun isTrustedIncomingCallIntent(intent: Intent?): Boolean =
    intent?.getStringExtra("call_action") == "incoming" &&
        IncomingCallService.isValidLaunchToken(intent.getStringExtra("call_launch_token"))

/**
 * Nimmt die Anzeige über dem Sperrbildschirm und das Einschalten bzw.
 * Wachhalten des Bildschirms wieder zurück.
 */
private fun Activity.leaveLockScreen() {
    // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1); older versions use window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    } else {
        @Suppress("DEPRECATION")
        window.clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }
}

private fun initialScreen(context: Context, secureStorage: SecureKeyStorage, intent: Intent?): Screen {
    val token = secureStorage.getAuthToken()
    return when {
        token == null -> Screen.Login
        // Eingeloggt, aber ohne privaten Schlüssel: Sitzung beenden und neu anmelden.
        secureStorage.getPrivateKey() == null -> {
            // Logout runs before clearSession so the stored token can still be sent to the server.
            secureStorage.getAuthToken()?.let { SessionManager.logoutOnServer(it) }
            secureStorage.clearSession()
            Screen.Login
        }
        // Einmalig wieder die Einstellungen öffnen, wenn AppLanguage das angefordert hat.
        AppLanguage.consumeReopenSettings(context) -> Screen.Settings
        else -> {
            // Vertrauenswürdiger eingehender Anruf: Gruppen- oder Einzelanruf öffnen,
            // sonst mit den übrigen Zielen weitermachen.
            if (intent != null && isTrustedIncomingCallIntent(intent)) {
                val groupId = intent.getStringExtra("group_call_group_id")
                val groupCallId = intent.getStringExtra("group_call_id")
                // A group call needs both ids; if either is missing or blank, the intent is tried
                // as a one-to-one call.
                if (!groupId.isNullOrBlank() && !groupCallId.isNullOrBlank()) {
                    return Screen.GroupCall(groupId, intent.getStringExtra("call_type") ?: "audio", groupCallId)
                }
                val fromId = intent.getStringExtra("from_user_id")
                val fromName = intent.getStringExtra("from_username") ?: fromId
                val callType = intent.getStringExtra("call_type") ?: "audio"
                val sdp = intent.getStringExtra("sdp")
                // Without a caller id and an SDP offer no call screen opens, and the intent
                // continues to the share and notification checks.
                if (!fromId.isNullOrBlank() && !sdp.isNullOrBlank()) {
                    return Screen.Call(fromId, fromName ?: fromId, callType, true, sdp)
                }
            }
            val shared = sharedText(intent)
            when {
                // Shared text is checked before the launch-origin check, so a share opens
                // ShareTarget even when not started from our notification.
                shared != null -> Screen.ShareTarget(shared)
                // Nur ein Start über die eigene Benachrichtigung darf die Geräteliste oder einen Chat öffnen.
                !MessageNotifier.isOurLaunch(context, intent) -> Screen.Home
                intent?.getBooleanExtra("open_linked_devices", false) == true -> Screen.Settings
                else -> {
                    val senderId = intent?.getStringExtra("open_contact_id")
                    // A blank id or one matching no stored contact falls back to Home.
                    senderId
                        ?.takeIf { it.isNotBlank() }
                        ?.let { id -> ContactsRepository(context).getAllContacts().firstOrNull { it.userId == id } }
                        ?.let { Screen.Chat(it) }
                        ?: Screen.Home
                }
            }
        }
    }
}
