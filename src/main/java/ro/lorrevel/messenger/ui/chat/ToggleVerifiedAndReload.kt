/*
 * Flips the verified mark of the given security code on the IO dispatcher, then refreshes the
 * screen by passing the five state holders to reload.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.crypto.signal.SecurityCode
import ro.lorrevel.messenger.data.Contact

private suspend fun toggleVerifiedAndReload(
    context: Context,
    contact: Contact,
    current: SecurityCode.Result,
    result: MutableState<SecurityCode.Result?>,
    loaded: MutableState<Boolean>,
    autoVerified: MutableState<Boolean>,
    ktAlarm: MutableState<String?>,
    ktResolved: MutableState<Boolean>,
) {
    // The new mark is the negation of current.verified, and withContext returns only after the
    // write, so reload starts after it.
    withContext(Dispatchers.IO) { toggleVerified(context, contact, current) }
    reload(context, contact, result, loaded, autoVerified, ktAlarm, ktResolved)
}
