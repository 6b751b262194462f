package ro.lorrevel.messenger.call

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.network.SocketManager

/**
 * Receiver-ul global de respingere apel.
 *
 * Scop: permite respingerea unui apel dintr-o notificare
 * FĂRĂ să deschidă aplicația.
 *
 * Trimite `call_reject` pe socket dacă există un token de autentificare,
 * apoi oprește IncomingCallService. NU atinge niciun singleton din `CallBridge`.
 */
class CallDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val fromUserId = intent.getStringExtra("from_user_id") ?: return
        val callType = intent.getStringExtra("call_type") ?: "audio"
        val appCtx = context.applicationContext
        val groupCallGroupId = intent.getStringExtra("group_call_group_id")

        val notifManager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifManager.cancel(IncomingCallService.notificationIdFor(fromUserId, groupCallGroupId))

        if (groupCallGroupId != null) {
            // Reject-ul de grup nu trimite nimic pe socket; doar oprim
            // IncomingCallService-ul.
            appCtx.stopService(Intent(appCtx, IncomingCallService::class.java))
            return
        }

        // Respingerea trimite reject-ul pe socket și log-ul apelului.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val userLalId = SecureKeyStorage(appCtx).getAuthToken()
                if (userLalId != null) {
                    val alreadyConnected = SocketManager.isConnected
                    SocketManager.connect(userLalId)
                    if (!alreadyConnected) delay(800)
                    SocketManager.sendCallReject(fromUserId)
                    CallLogSender.send(appCtx, fromUserId, callType)
                    // Pauză scurtă ca reject-ul și cererea de log să plece
                    // înainte de deconectare.
                    delay(300)
                    if (!alreadyConnected) SocketManager.disconnect()
                }
            } finally {
                appCtx.stopService(Intent(appCtx, IncomingCallService::class.java))
                pending.finish()
            }
        }
    }
}
