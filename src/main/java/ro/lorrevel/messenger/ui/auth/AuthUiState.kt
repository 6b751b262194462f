package ro.lorrevel.messenger.ui.auth

import ro.lorrevel.messenger.data.model.ApprovalInfo

/** Starea UI a formularului de autentificare. */
sealed class AuthUiState {
    object Idle : AuthUiState()
    object Loading : AuthUiState()
    object Success : AuthUiState()
    /** Autentificarea a mers, dar nu mai exista cheile acestui username. */
    object NeedsNewKeys : AuthUiState()
    /**
     * Holds the pending request info, which is also saved so the waiting screen survives restarts.
     */
    data class NeedsApproval(val info: ApprovalInfo) : AuthUiState()
    data class Error(val message: String) : AuthUiState()
}
