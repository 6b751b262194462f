package ro.lorrevel.messenger.call

/**
 * Stare partajată pentru apelul activ: conexiunea curentă, interlocutorul
 * și listener-ul pentru comenzile venite de la sistem.
 */
object CallBridge {

    // Listener global pentru comenzi de la sistem (answer/reject/disconnect)
    interface Listener {
        fun onAnswerRequestedBySystem()
        fun onRejectRequestedBySystem()
        fun onDisconnectRequestedBySystem()
    }

    var listener: Listener? = null

    // Referința la FirConnection activă (null dacă niciun apel ConnectionService)
    var activeConnection: FirConnection? = null
        internal set

    // Userul cu care e sesiunea activă
    var currentRemoteUserId: String? = null
        internal set

    fun clear() {
        activeConnection = null
        currentRemoteUserId = null
        listener = null
    }
}
