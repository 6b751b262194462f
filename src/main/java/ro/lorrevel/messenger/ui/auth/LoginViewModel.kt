/*
 * Drives the login screen as a state machine over AuthUiState, held in Compose state. login sends
 * the credentials with this install's id and device name, then does one of three things: persists
 * a pending approval on 202, finishes the session, or maps the failure to a message. Finishing
 * stores the token and user id, registers the push token in the background, and copies the user's
 * saved key pair into the active slots. If no pair is saved, it moves to NeedsNewKeys instead.
 * startWithNewKeys reads back the token and user id that completeLogin wrote. Recovery results go
 * through a separate recoveryMessage, which the screen clears after showing it.
 */
package ro.lorrevel.messenger.ui.auth

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import org.json.JSONObject

import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.ApprovalInfo
import ro.lorrevel.messenger.data.model.FcmTokenBody
import ro.lorrevel.messenger.data.model.LoginRequest
import ro.lorrevel.messenger.data.model.NewIdentityBody
import ro.lorrevel.messenger.data.model.RecoveryRequestBody
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SessionManager

/**
 * LoginViewModel - Gestionează logica pentru ecranul de autentificare.
 *
 * Prima autentificare pe acest telefon creează cheile și le leagă de username.
 * Orice autentificare ulterioară cu același username reutilizează cheile salvate.
 */
class LoginViewModel(private val context: Context) : ViewModel() {

    /**
     * Every flow here reads and writes the token, user id, pending approval and both per-user and
     * active keys through this instance.
     */
    private val secureStorage = SecureKeyStorage(context)

    /**
     * This is declared after secureStorage, so storage already exists when this initializer calls
     * loadPendingApproval. Swapping the two declarations would make the initializer read a field
     * that is not yet set.
     */
    var uiState by mutableStateOf<AuthUiState>(
        // Supraviețuiește închiderii aplicației: dacă autentificarea așteaptă
        // aprobare, revenim direct la acel ecran în locul unui formular gol.
        loadPendingApproval()?.let { AuthUiState.NeedsApproval(it) } ?: AuthUiState.Idle
    )
        private set

    // Mesajul afișat după o cerere de recuperare a accesului.
    var recoveryMessage by mutableStateOf<String?>(null)
        private set

    /**
     * A parse failure of the stored JSON yields null, so malformed saved data starts the screen at
     * Idle instead of failing construction.
     */
    private fun loadPendingApproval(): ApprovalInfo? = try {
        secureStorage.getPendingApproval()?.let { Gson().fromJson(it, ApprovalInfo::class.java) }
    } catch (_: Exception) {
        null
    }

    /** Autentificarea a fost aprobată: finalizăm login-ul. */
    fun onApproved(token: String, userId: String) {
        // The saved approval is cleared first, so a restart after this point no longer reopens the
        // waiting screen.
        secureStorage.savePendingApproval(null)
        completeLogin(token, userId)
    }

    /** Renunță la cerere: revenim la formularul de autentificare. */
    fun cancelApproval() {
        secureStorage.savePendingApproval(null)
        uiState = AuthUiState.Idle
    }

    /** Sesiune nouă: cheile acestui username sunt puse în uz. */
    private fun completeLogin(token: String, userId: String) {
        // These are saved before the key lookup because startWithNewKeys reads both back when the
        // flow ends in NeedsNewKeys.
        secureStorage.saveAuthToken(token)
        secureStorage.saveUserId(userId)
        // Token push, ca la înregistrare (best-effort).
        viewModelScope.launch {
            // A failure to fetch or upload the push token is swallowed, and the login state never
            // waits for this coroutine.
            try {
                val fcmToken = FirebaseMessaging.getInstance().token.await()
                RetrofitClient.api.saveFcmToken(FcmTokenBody(fcmToken), "Bearer $token")
            } catch (_: Exception) {}
        }
        val privateKey = secureStorage.getPrivateKeyForUser(userId)
        val publicKey = secureStorage.getPublicKeyForUser(userId)
        // Both halves must be found; if only one is stored, the user is treated as having no keys.
        if (privateKey != null && publicKey != null) {
            secureStorage.savePrivateKey(privateKey)
            secureStorage.savePublicKey(publicKey)
            uiState = AuthUiState.Success
        } else {
            uiState = AuthUiState.NeedsNewKeys
        }
    }

    /**
     * Autentificare.
     * 202 → cererea așteaptă aprobare ([AuthUiState.NeedsApproval]).
     */
    fun login(identifier: String, password: String) {
        // Whitespace-only input such as "  " counts as blank, and no request is sent.
        if (identifier.isBlank() || password.isBlank()) {
            uiState = AuthUiState.Error(context.getString(R.string.fill_username_password))
            return
        }
        uiState = AuthUiState.Loading
        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.login(
                    LoginRequest(
                        identifier,
                        password,
                        secureStorage.getOrCreateInstallId(),
                        thisDeviceName()
                    )
                )
                val body = response.body()
                val approval = body?.approval
                // A 202 without an approval object falls through. Since 202 is a success code, a
                // body that also carries a token then completes the login.
                if (response.code() == 202 && approval != null) {
                    // persist before showing the waiting screen
                    secureStorage.savePendingApproval(Gson().toJson(approval))
                    uiState = AuthUiState.NeedsApproval(approval)
                    return@launch
                }
                val token = body?.token
                // The body != null check lets the compiler smart-cast body so that userId can be
                // read.
                if (response.isSuccessful && token != null && body != null) {
                    completeLogin(token, body.userId)
                } else if (response.code() == 403 || response.code() == 429) {
                    // 403 și 429: serverul poate trimite un mesaj explicativ — nu invalid_credentials
                    val serverMessage = serverError(response.errorBody()?.string())
                        ?: context.getString(R.string.too_many_logins)
                    uiState = AuthUiState.Error(serverMessage)
                } else if (response.code() == 429) {
                    uiState = AuthUiState.Error(context.getString(R.string.too_many_logins))
                } else {
                    // Any other code, including a 2xx reply without a token, is reported as
                    // invalid credentials.
                    uiState = AuthUiState.Error(context.getString(R.string.invalid_credentials))
                }
            } catch (e: Exception) {
                // Any thrown exception, not only a network failure, shows the connection error.
                uiState = AuthUiState.Error(context.getString(R.string.error_connection))
            }
        }
    }

    /** Din NeedsNewKeys: generează chei noi și le înregistrează pe server. */
    fun startWithNewKeys() {
        // If either value is missing, this returns without changing the state.
        val token = secureStorage.getAuthToken() ?: return
        val userId = secureStorage.getUserId() ?: return
        uiState = AuthUiState.Loading
        viewModelScope.launch {
            try {
                // The pair is created locally, and only the public half is sent to the server.
                val keys = CryptoService().generateIdentityKeys()
                val response = RetrofitClient.api.newIdentity(
                    NewIdentityBody(keys.publicKeyBase64),
                    "Bearer $token"
                )
                if (response.isSuccessful) {
                    // Keys are stored only after the server accepts them. Saving them under the
                    // user id lets the next completeLogin for this username find them and reach
                    // Success directly.
                    secureStorage.saveKeysForUser(
                        userId, keys.publicKeyBase64, keys.privateKeyBase64
                    )
                    secureStorage.savePrivateKey(keys.privateKeyBase64)
                    secureStorage.savePublicKey(keys.publicKeyBase64)
                    uiState = AuthUiState.Success
                } else {
                    // The HTTP code is passed as a format argument into the message.
                    uiState = AuthUiState.Error(
                        context.getString(R.string.new_keys_failed, response.code())
                    )
                }
            } catch (e: Exception) {
                uiState = AuthUiState.Error(context.getString(R.string.error_connection))
            }
        }
    }

    /** Renunță: nu se activează nimic, totul revine curat. */
    fun cancelLogin() {
        // anunțăm serverul să revoce sesiunea token-ului
        SessionManager.logoutOnServer(secureStorage.getAuthToken())
        secureStorage.clearSession()
        // The form is shown again after the local session is cleared.
        uiState = AuthUiState.Idle
    }

    /** Cere recuperarea accesului pentru username și email. */
    fun requestRecovery(username: String, email: String) {
        // Trimming happens only when the request is built, so a blank check on " x " passes and
        // "x" is sent.
        if (username.isBlank() || email.isBlank()) {
            recoveryMessage = context.getString(R.string.fill_username_email)
            return
        }
        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.requestRecovery(
                    RecoveryRequestBody(username.trim(), email.trim())
                )
                // Only 429 gets its own message; every other non-2xx code shows the
                // check-your-details text.
                recoveryMessage = when {
                    response.isSuccessful -> context.getString(R.string.recovery_sent)
                    response.code() == 429 -> context.getString(R.string.too_many_requests)
                    else -> context.getString(R.string.check_username_email)
                }
            } catch (e: Exception) {
                recoveryMessage = context.getString(R.string.error_connection)
            }
        }
    }

    /** Consumă anunțul de recuperare (după ce a fost afișat la ecran). */
    fun clearRecoveryMessage() {
        // Null means there is nothing to show, so the same message is not displayed twice.
        recoveryMessage = null
    }
}

/**
 * Returns the non-blank "error" field of a JSON body, or null otherwise. For example,
 * {"error":"Blocked"} gives "Blocked", while {"error":""}, plain text or a null body give null,
 * because optString yields "" for a missing key.
 */
internal fun serverError(body: String?): String? =
    body?.let { runCatching { JSONObject(it).optString("error") }.getOrNull()?.takeIf { e -> e.isNotBlank() } }
