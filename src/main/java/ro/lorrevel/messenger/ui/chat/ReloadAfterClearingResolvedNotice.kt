/*
 * Clears the key-transparency resolved notice on the IO dispatcher, then refreshes the screen by
 * passing the same five state holders to reload.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.crypto.signal.SecurityCode
import ro.lorrevel.messenger.data.Contact

private suspend fun reloadAfterClearingResolvedNotice(
    context: Context,
    contact: Contact,
    result: MutableState<SecurityCode.Result?>,
    loaded: MutableState<Boolean>,
    autoVerified: MutableState<Boolean>,
    ktAlarm: MutableState<String?>,
    ktResolved: MutableState<Boolean>,
) {
    // withContext suspends until the notice is cleared, so reload never starts before that.
    withContext(Dispatchers.IO) { clearResolvedNotice(context) }
    reload(context, contact, result, loaded, autoVerified, ktAlarm, ktResolved)
}
