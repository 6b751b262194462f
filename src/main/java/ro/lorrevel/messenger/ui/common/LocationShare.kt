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
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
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

    fun message(context: Context, loc: Location): String =
        "\uD83D\uDCCD ${context.getString(R.string.location_message)}\n" + link(loc.latitude, loc.longitude)

    @SuppressLint("MissingPermission")
    suspend fun current(context: Context): Location? {
        // Returns null when no LocationManager is available, the same as when no provider is
        // usable.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // GPS is tried first only with precise-location permission; otherwise only the network
        // provider is used.
        val withGps = if (fine) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER)
        // isProviderEnabled may throw; a failing provider counts as disabled and is dropped.
        val providers = withGps.filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return null

        // Ultimul fix valabil (≤2 min) — instant; comută pe unul fresh (getCurrentLocation).
        providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < 120_000_000_000L }
            .minByOrNull { it.accuracy }
            ?.let { return it }

        // Ciclu complet de căutare (20s) — NU când avem deja o poziție.
        return withTimeoutOrNull(20_000L) {
            // Only the first enabled provider (GPS when allowed) is asked for a fresh fix; after
            // 20 s the result is null.
            suspendCancellableCoroutine<Location?> { cont ->
                val provider = providers.first()
                try {
                    // getCurrentLocation exists from API 30 (R); older versions use the deprecated
                    // single update.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val cancelSignal = CancellationSignal()
                        // Cancelling the coroutine, including on timeout, cancels the pending
                        // request.
                        cont.invokeOnCancellation { cancelSignal.cancel() }
                        lm.getCurrentLocation(provider, cancelSignal, ContextCompat.getMainExecutor(context)) { loc ->
                            if (cont.isActive) cont.resume(loc)
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        lm.requestSingleUpdate(provider, object : LocationListener {
                            // The isActive check keeps a late callback from resuming the
                            // continuation after the timeout.
                            override fun onLocationChanged(location: Location) { if (cont.isActive) cont.resume(location) }
                        }, Looper.getMainLooper())
                    }
                } catch (e: Exception) {
                    // Any failure while requesting resolves to null instead of throwing.
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }
}
