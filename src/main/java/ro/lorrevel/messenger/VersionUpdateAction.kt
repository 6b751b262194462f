/*
 * Starts an immediate update for the policy's APK file, stores whatever error text the update call
 * returns, then clears the busy flag.
 */
package ro.lorrevel.messenger

import android.content.Context
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.network.UpdateManager
import ro.lorrevel.messenger.network.VersionPolicy

internal class VersionUpdateAction(
    private val context: Context,
    private val policy: VersionPolicy.Policy,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        error.value = UpdateManager.updateNow(context, policy.apkFileName)
                    // Cleared only after updateNow returns, so the busy state spans the whole
                    // update call.
                    busy.value = false
    }
}
