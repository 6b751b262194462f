package ro.lorrevel.messenger.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.signal.SecurityCode
import ro.lorrevel.messenger.data.Contact

/**
 * Marcheaza contactul pe baza codului curent (pe IO), apoi reincarca panoul;
 * daca marcarea a reusit, afiseaza un toast. Ruleaza in corutina.
 */
internal suspend fun scanAndReload(
    context: Context,
    contact: Contact,
    current: SecurityCode.Result,
    result: MutableState<SecurityCode.Result?>,
    loaded: MutableState<Boolean>,
    autoVerified: MutableState<Boolean>,
    ktAlarm: MutableState<String?>,
    ktResolved: MutableState<Boolean>,
) {
    // The check runs on the IO dispatcher and finishes before the reload starts, so the reloaded
    // panel already reflects its outcome.
    val matched = withContext(Dispatchers.IO) {
        markVerified(context, contact, current)
    }
    // Reincarca panoul.
    reloadSecurityCode(context, contact, result, loaded, autoVerified, ktAlarm, ktResolved)
    // The toast appears only when the scan matched, and only after the panel has reloaded.
    if (matched) {
        Toast.makeText(context, context.getString(R.string.sc_match_toast), Toast.LENGTH_LONG).show()
    }
}
