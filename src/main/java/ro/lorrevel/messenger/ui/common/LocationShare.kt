/*
 * Finds the device's position and turns it into a chat message with an OpenStreetMap link, and
 * `rememberLocationShare` wraps this in a dialog flow. The returned trigger either asks for
 * location permission or calls `fetch` directly. `fetch` shows a progress dialog, awaits
 * `LocationShare.current`, then opens either a confirmation dialog or a timeout notice. The three
 * Compose states `fetching`, `confirmFix` and `timedOut` are owned by the composable and changed
 * by `fetch` only through the setter lambdas passed to it.
 */
package ro.lorrevel.messenger.ui.common

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.coroutines.resume
import ro.lorrevel.messenger.R

/**
 * Partajează locația curentă ca link OpenStreetMap. GPS-ul e folosit doar cu
 * permisiunea de locație precisă; altfel doar rețeaua.
 */
object LocationShare {
    /** Link unificat, OpenStreetMap (nu geo:/Google). */
    fun link(lat: Double, lon: Double): String =
        String.format(Locale.US, "https://www.openstreetmap.org/?mlat=%.5f&mlon=%.5f#map=17/%.5f/%.5f", lat, lon, lat, lon)

    /**
     * The link always uses a dot as decimal separator and five decimals, because `link` formats
     * with Locale.US, so latitude 44.4268 is written as 44.42680.
     */
    fun message(context: Context, loc: Location): String =
        "\uD83D\uDCCD ${context.getString(R.string.location_message)}\n" + link(loc.latitude, loc.longitude)

    /**
     * Lint's permission check is silenced here; the fine-location check below only decides whether
     * GPS is tried at all.
     */
    @SuppressLint("MissingPermission")
    suspend fun current(context: Context): Location? {
        // A null result here ends up as the timeout notice in `fetch`, the same as a failed
        // search.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // GPS is listed first so that, when it is enabled, `providers.first()` below asks GPS for
        // the fresh fix.
        val withGps = if (fine) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER)
        // A provider whose enabled check throws is treated as disabled rather than failing the
        // whole lookup.
        val providers = withGps.filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return null

        // Ultimul fix valabil (≤2 min) — instant; comută pe unul fresh (getCurrentLocation).
        providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < 120_000_000_000L }
            .minByOrNull { it.accuracy }
            ?.let { return it }

        // Ciclu complet de căutare (20s) — NU când avem deja o poziție.
        return withTimeoutOrNull(20_000L) {
            // Only the first enabled provider is asked for a fresh fix; when the timeout expires,
            // this block is cancelled and `withTimeoutOrNull` returns null.
            suspendCancellableCoroutine<Location?> { cont ->
                val provider = providers.first()
                try {
                    // On API 30 and newer `getCurrentLocation` is used with a cancellation signal;
                    // older versions fall back to a single listener update.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val cancelSignal = CancellationSignal()
                        // The signal is hooked up before the request starts, so a timeout or a
                        // cancelled scope also cancels the pending platform request.
                        cont.invokeOnCancellation { cancelSignal.cancel() }
                        // The callback runs on the main thread and may deliver null; the
                        // `isActive` check avoids resuming a coroutine that was already cancelled.
                        lm.getCurrentLocation(provider, cancelSignal, ContextCompat.getMainExecutor(context)) { loc ->
                            if (cont.isActive) cont.resume(loc)
                        }
                    } else {
                        val listener = object : LocationListener {
                            override fun onLocationChanged(location: Location) { if (cont.isActive) cont.resume(location) }
                        }
                        // Cancelling the coroutine, including on timeout, removes the pending
                        // listener.
                        cont.invokeOnCancellation { lm.removeUpdates(listener) }
                        // `requestSingleUpdate` is only reached below API 30, so its deprecation
                        // warning is suppressed.
                        @Suppress("DEPRECATION")
                        lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                    }
                } catch (e: Exception) {
                    // Any exception from the request ends the wait at once with null instead of
                    // waiting out the full timeout.
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }
}

/**
 * The "share my location" flow: permission → a one-shot position → a
 * per-chat *confirmation* carrying the accuracy radius.
 *
 * Returns a trigger. It stays silent when the permission is refused.
 */
@Composable
fun rememberLocationShare(
    conversationName: String,
    onSend: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // The scope is tied to this composition, so leaving the screen cancels a running fetch and its
    // location request.
    val scope = rememberCoroutineScope()

    // While true, the non-dismissable progress dialog is shown.
    var fetching by remember { mutableStateOf(false) }
    // A non-null value opens the confirmation dialog for that fix.
    var confirmFix by remember { mutableStateOf<Location?>(null) }
    var timedOut by remember { mutableStateOf(false) }

    // When every permission is refused, the callback does nothing, so the trigger stays silent.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        // Fine or coarse: either grant is enough to go on.
        if (grants.values.any { it }) fetch(scope, { fetching = it }, context, { timedOut = it }, { confirmFix = it })
    }

    // With an empty confirm button and a no-op dismiss, the user cannot close this dialog; only
    // `fetch` closes it.
    if (fetching) AlertDialog(
        onDismissRequest = { /* not dismissable while the position is being fetched */ },
        confirmButton = {},
        title = { Text(stringResource(R.string.location_progress_title)) },
        text = { Text(stringResource(R.string.location_progress_body)) },
    )

    // Accuracy is a radius in metres, truncated and raised to at least 1, so 0.4 m is shown as 1.
    // Send clears the state before calling `onSend`.
    confirmFix?.let { fix ->
        AlertDialog(
            onDismissRequest = { confirmFix = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmFix = null
                    onSend(LocationShare.message(context, fix))
                }) { Text(stringResource(R.string.compose_send)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmFix = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.location_confirm_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.location_confirm_body,
                        conversationName,
                        fix.accuracy.toInt().coerceAtLeast(1),
                    ),
                )
            },
        )
    }

    // This also appears when no provider is enabled or the service is missing, because `current`
    // returns null in those cases as well.
    if (timedOut) AlertDialog(
        onDismissRequest = { timedOut = false },
        confirmButton = {
            TextButton(onClick = { timedOut = false }) { Text(stringResource(R.string.ok)) }
        },
        title = {},
        text = {
            Text(stringResource(R.string.location_timed_out))
        },
    )

    return {
        // Permission is checked again on every call, since it can be revoked between calls.
        val has = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        if (!has) {
            // Both permissions are requested together; if the user grants only coarse, the network
            // provider is still used.
            permissions.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
        } else {
            fetch(scope, { fetching = it }, context, { timedOut = it }, { confirmFix = it })
        }
    }
}

private fun fetch(
    scope: CoroutineScope,
    fetching: (Boolean) -> Unit,
    context: Context,
    timedOut: (Boolean) -> Unit,
    confirm: (Location) -> Unit,
) {
    // Set before the coroutine starts, so the progress dialog appears on the next frame.
    fetching(true)
    scope.launch {
        val fix = LocationShare.current(context)
        // Cleared before the result is shown, so the progress dialog and the result dialogs never
        // appear together.
        fetching(false)
        if (fix == null) timedOut(true) else confirm(fix)
    }
}
