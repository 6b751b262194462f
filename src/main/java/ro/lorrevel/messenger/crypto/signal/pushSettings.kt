package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import kotlin.text.Charsets
import ro.lorrevel.messenger.network.ErrorReporter

/** Pushes current settings to the user's other devices. */
suspend fun pushSettings(app: Context) {
    // The settings JSON is sent as UTF-8 bytes.
    val payload = SealedSender.settingsPayload(app).toString().toByteArray(Charsets.UTF_8)
    // A false result is only reported, never thrown, so callers cannot tell whether the sync was
    // sent.
    if (!MultiDeviceSender.sendToOwnDevices(app, payload)) {
        ErrorReporter.report(
            "settings_sync_not_sent",
            IllegalStateException("own devices without sync_v2 or offline"),
        )
    }
}
