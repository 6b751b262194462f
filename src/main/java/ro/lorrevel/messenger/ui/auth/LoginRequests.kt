package ro.lorrevel.messenger.ui.auth

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Bus global de evenimente pentru cererile de autentificare: emite atunci
 * când acestea s-au schimbat.
 */
object LoginRequests {
    /**
     * No replay: late subscribers miss earlier events. Four extra buffer slots let tryEmit succeed
     * without suspending.
     */
    val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
}
