/*
 * Handles account sign-up from the UI. It checks the input, creates an identity keypair, sends the
 * keypair's public half with the credentials to the server, and stores both halves under the
 * returned user id. It then logs in with the same credentials and registers a push token. uiState
 * goes from Idle to Loading and ends in Success or Error. The network calls run one after another
 * in a single coroutine.
 */
package ro.lorrevel.messenger.ui.auth

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.FcmTokenBody
import ro.lorrevel.messenger.data.model.LoginRequest
import ro.lorrevel.messenger.data.model.RegisterRequest
import ro.lorrevel.messenger.network.RetrofitClient

class RegisterViewModel(private val context: Context) : ViewModel() {

    private val cryptoService = CryptoService()
    private val secureStorage = SecureKeyStorage(context)

    /**
     * Compose state observed by the screen; only this class can assign it.
     */
    var uiState by mutableStateOf<AuthUiState>(AuthUiState.Idle)
        private set

    fun register(username: String, password: String, recoveryEmail: String = "", inviteCode: String = "") {
        if (username.isBlank() || password.isBlank()) {
            uiState = AuthUiState.Error(context.getString(R.string.fill_username_password))
            return
        }
        // Runs after the credential check, so blank credentials report their own error first.
        if (inviteCode.isBlank()) {
            uiState = AuthUiState.Error(context.getString(R.string.invite_code_required))
            return
        }

        // Set before launching, so the screen shows progress before any network work starts.
        uiState = AuthUiState.Loading
        viewModelScope.launch {
            try {
                // 1. Generate identity keypair in-process
                val keys = cryptoService.generateIdentityKeys()
                // The first element of the generated pair is sent as the public key, and the
                // second is kept only on the device.
                val publicKeyB64 = keys.component1()
                val privateKeyB64 = keys.component2()
                // 2. Register with server (sends username, password, public key, optional recovery email and invite code)
                val registerResponse = RetrofitClient.api.register(
                    RegisterRequest(
                        username = username,
                        password = password,
                        publicKey = publicKeyB64,
                        email = recoveryEmail.trim().takeIf { it.isNotBlank() },
                        inviteCode = inviteCode.trim().takeIf { it.isNotBlank() }
                    )
                )
                if (!registerResponse.isSuccessful) {
                    // Reads the "error" field of a JSON error body. If the body is missing, not
                    // JSON, or has a blank field, the generic register_error is shown instead. For
                    // example, {"error":"taken"} shows "taken".
                    val serverMsg = registerResponse.errorBody()?.string()
                        ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
                        ?.takeIf { it.isNotBlank() }
                    uiState = AuthUiState.Error(serverMsg ?: context.getString(R.string.register_error))
                    return@launch
                }
                // 3. Save keys for the new user
                val userId = registerResponse.body()?.id ?: ""
                secureStorage.saveKeysForUser(userId, publicKeyB64, privateKeyB64)
                // 4. Auto-login with this install's id
                val installId = secureStorage.getOrCreateInstallId()
                val loginResponse = RetrofitClient.api.login(LoginRequest(username, password, installId, thisDeviceName()))
                // A failed auto-login still ends in Success, with no token or user id stored.
                if (loginResponse.isSuccessful) {
                    val login = loginResponse.body()
                    secureStorage.saveAuthToken(login?.token ?: "")
                    secureStorage.saveUserId(login?.userId ?: "")
                    secureStorage.savePrivateKey(privateKeyB64)
                    secureStorage.savePublicKey(publicKeyB64)
                    // 5. Save FCM token (best-effort — registration already succeeded)
                    try {
                        // Any exception from fetching or sending the push token is swallowed. The
                        // response status of saveFcmToken is not checked.
                        val fcmToken = FirebaseMessaging.getInstance().token.await()
                        RetrofitClient.api.saveFcmToken(
                            FcmTokenBody(fcmToken),
                            "Bearer ${login?.token}"
                        )
                    } catch (_: Exception) {/* ignored, registration still counts as successful */}
                }
                uiState = AuthUiState.Success
            } catch (e: Exception) {
                // Any other exception, including one from key storage, is shown as a connection
                // error.
                uiState = AuthUiState.Error(context.getString(R.string.error_connection))
            }
        }
    }
}
