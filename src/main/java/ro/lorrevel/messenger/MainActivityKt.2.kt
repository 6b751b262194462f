package ro.lorrevel.messenger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.lorrevel.messenger.data.model.AccountDeletionStatus
import ro.lorrevel.messenger.network.VersionPolicy

@Composable
private fun versionDialogConfirmButton(onConfirm: () -> Unit, downloading: MutableState<Boolean>) {
    // Confirm is disabled while the downloading flag is true, so it cannot be pressed again
    // mid-download.
    TextButton(onClick = onConfirm, enabled = !readFlag(downloading)) { Text(Strings.versionUpdate) }
}

/**
 * With no stored timestamp, the default 0 makes the elapsed time huge, so a prompt that was never
 * snoozed never counts as snoozed. The window is 604,800,000 ms.
 */
private fun batteryPromptSnoozed(context: Context): Boolean {
    val snoozedAt = context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE)
        .getLong("battery_prompt_snoozed_at", 0L)
    // Snooze expires after 7 days
    return System.currentTimeMillis() - snoozedAt < 7L * 24 * 60 * 60 * 1000
}

/**
 * apply() saves asynchronously, but the in-memory preferences update at once, so
 * batteryPromptSnoozed sees the new time immediately.
 */
private fun snoozeBatteryPrompt(context: Context) =
    context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE).edit()
        .putLong("battery_prompt_snoozed_at", System.currentTimeMillis()).apply()

private fun batteryExemptionIntent(context: Context) =
    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))

/** True when the runtime POST_NOTIFICATIONS permission is granted (always true before API 33). */
private fun hasNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/**
 * True when this app is already exempt from battery optimisation.
 */
private fun hasBatteryOptimizationExemption(context: Context): Boolean {
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(context.packageName)
}

private suspend fun fetchUsernameForUserId(authToken: String, userId: String): String? = withContext(Dispatchers.IO) {
    try {
        // Uri.encode keeps a userId containing "/" or "?" inside a single path segment.
        val conn = URL("https://api.messenger.example/users/lookup-id/${Uri.encode(userId)}")
            .openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $authToken")
        // Each timeout is 8 seconds, and a timeout throws and ends in null.
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        // Any status other than 200, any thrown exception, or a missing or blank "username" field
        // all give null, so callers see one failure value.
        if (conn.responseCode != 200) return@withContext null
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("username").ifBlank { null }
    } catch (_: Exception) { null }
}


/** Reads the current value of a Boolean state. */
private fun readFlag(state: State<Boolean>): Boolean = state.value

/** Reads the current value of a Boolean state. */
private fun readStateFlag(state: State<Boolean>): Boolean = state.value

private fun setScreen(state: MutableState<Screen>, v: Screen) { state.value = v }

private fun setVersionText(state: MutableState<String>, v: String) { state.value = v }

private fun setMessage(state: MutableState<String>, v: String) { state.value = v }

private fun setPolicy(state: MutableState<VersionPolicy.Policy>, v: VersionPolicy.Policy) { state.value = v }

private fun setDeletionStatus(state: MutableState<AccountDeletionStatus>, v: AccountDeletionStatus) { state.value = v }

private fun setText(state: MutableState<String>, v: String) { state.value = v }
