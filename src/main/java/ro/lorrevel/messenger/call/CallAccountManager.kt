package ro.lorrevel.messenger.call

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** The app's self-managed Telecom phone account, served by [FirConnectionService]. */
object CallAccountManager {
    private const val ACCOUNT_ID = "fir_calls"

    /** Returns the account handle, registering the account with Telecom on first use. */
    fun getPhoneAccountHandle(context: Context): PhoneAccountHandle {
        val handle = PhoneAccountHandle(ComponentName(context, FirConnectionService::class.java), ACCOUNT_ID)
        val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        val account = PhoneAccount.builder(handle, "Fir")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build()
        telecom.registerPhoneAccount(account)
        return handle
    }
}
