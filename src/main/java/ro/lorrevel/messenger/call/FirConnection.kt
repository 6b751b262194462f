/*
 * Connects the app's calls to Android Telecom as self-managed connections. FirConnectionService
 * creates one FirConnection per request, sets it ringing or dialing, and records it and the remote
 * user id in CallBridge. Answer, reject and disconnect requests from the system are forwarded to
 * CallBridge.listener. Reject and disconnect also end the connection, destroy it and call
 * CallBridge.clear().
 */
package ro.lorrevel.messenger.call

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle

/** Self-managed Telecom connection of the active call; system actions go to [CallBridge.listener]. */
class FirConnection(val remoteUserId: String?) : Connection() {
    init {
        // Self-managed matches the account's CAPABILITY_SELF_MANAGED; VoIP audio mode is requested
        // for the call audio.
        connectionProperties = PROPERTY_SELF_MANAGED
        audioModeIsVoip = true
    }

    /**
     * Only the listener is told; this method does not set the connection active.
     */
    override fun onAnswer() {
        CallBridge.listener?.onAnswerRequestedBySystem()
    }

    override fun onReject() {
        CallBridge.listener?.onRejectRequestedBySystem()
        // The listener is told first; then the connection ends with REJECTED and is destroyed
        // before CallBridge.clear().
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
        CallBridge.clear()
    }

    override fun onDisconnect() {
        CallBridge.listener?.onDisconnectRequestedBySystem()
        // The LOCAL cause records that the hang-up came from this device.
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        CallBridge.clear()
    }
}

/** Hands Telecom a [FirConnection] for the calls placed or reported by CallViewModel. */
class FirConnectionService : ConnectionService() {

    /**
     * The remote user id is read from the extras under "remote_user_id" and may be null.
     */
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection = newConnection(request.extras?.getString("remote_user_id")).apply { setRinging() }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection {
        // The outgoing extras sit under EXTRA_OUTGOING_CALL_EXTRAS; the address carries the user id.
        val userId = request.extras?.getString("remote_user_id") ?: request.address?.schemeSpecificPart
        // If the extras lack the id, the address supplies it; for example "x:abc" gives "abc".
        return newConnection(userId).apply { setDialing() }
    }

    private fun newConnection(userId: String?): FirConnection {
        val connection = FirConnection(userId)
        // Each new connection replaces whatever CallBridge held before.
        CallBridge.activeConnection = connection
        CallBridge.currentRemoteUserId = userId
        return connection
    }
}
