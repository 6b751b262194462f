/*
 * Restores a user's key pair from a backup code and passphrase, then logs in and stores the keys
 * and credentials once a token arrives. restore decrypts the backup, keeps the pair in memory,
 * then calls login. A 202 reply with approval data parks the flow in NeedsApproval until
 * onApproved or cancelApproval is called. finishRestore uses the held keys, so restore must have
 * decrypted them earlier in this same instance.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.data.model.FcmTokenBody
import ro.lorrevel.messenger.data.model.LoginRequest
import ro.lorrevel.messenger.network.RetrofitClient

class RestoreKeysViewModel(private val context: Context) : ViewModel() {

    private val cryptoService = CryptoService()
    private val secureStorage = SecureKeyStorage(context)

    var uiState by mutableStateOf<AuthUiState>(AuthUiState.Idle)
        private set

    /**
     * Set after a successful decrypt and cleared after saving or on cancel. A new instance starts
     * with null here, so finishRestore asks the user to re-enter the backup.
     */
    private var restoredKeys: Pair<String, String>? = null // (privateKey, publicKey)

    fun restore(identifier: String, password: String, backupCode: String, backupPassphrase: String) {
        if (identifier.isBlank() || password.isBlank() || backupCode.isBlank() || backupPassphrase
                .isBlank()
        ) {
            uiState = AuthUiState.Error(context.getString(R.string.fill_all_fields))
            return
        }
        uiState = AuthUiState.Loading
        viewModelScope.launch {
            try {
                // The backup is decrypted before any network call, so a wrong code or passphrase
                // fails without a login attempt. Only the code is trimmed.
                val keys = cryptoService.restoreFromBackup(backupCode.trim(), backupPassphrase)
                if (keys == null) {
                    uiState = AuthUiState.Error(context.getString(R.string.backup_wrong))
                    return@launch
                }
                restoredKeys = keys

                val api = RetrofitClient.api
                val installId = secureStorage.getOrCreateInstallId()
                var response =
                    api.login(
                        LoginRequest(
                            identifier = identifier,
                            password = password,
                            installId = installId,
                            deviceName = thisDeviceName()
                        )
                    )
                val body = response.body()
                // Another device must confirm this login. The approval is kept in storage as JSON,
                // and restoredKeys stays set for onApproved.
                if (response.code() == 202 && body?.approval != null) {
                    secureStorage.savePendingApproval(Gson().toJson(body.approval))
                    uiState = AuthUiState.NeedsApproval(body.approval)
                    return@launch
                } else if (response.isSuccessful && body?.token != null) {
                    finishRestore(body.token, body.userId)
                } else {
                    // For 403 or 429, the text serverError returns from the error body is shown,
                    // falling back to the too-many-logins message. Any other failure shows the
                    // wrong-credentials message, including a success code without a token.
                    val message =
                        if (response.code() == 403 || response.code() == 429) serverError(response.errorBody()
                            ?.string())
                            ?: context.getString(R.string.too_many_logins) else context.getString(
                            R.string.wrong_username_password
                        )
                    uiState = AuthUiState.Error(message)
                }
            } catch (e: Exception) {
                uiState = AuthUiState.Error(context.getString(R.string.error_connection))
            }
        }
    }

    fun onApproved(token: String, userId: String) {
        secureStorage.savePendingApproval(null)
        // Restored keys are still in memory — finish from the approved login.
        viewModelScope.launch {
            try {
                finishRestore(token, userId)
            } catch (e: Exception) {
                uiState = AuthUiState.Error(context.getString(R.string.error_connection))
            }
        }
    }

    fun cancelApproval() {
        secureStorage.savePendingApproval(null)
        restoredKeys = null
        uiState = AuthUiState.Idle
    }

    private suspend fun finishRestore(token: String, userId: String) {
        val keys = restoredKeys
        if (keys == null) {
            uiState = AuthUiState.Error(context.getString(R.string.reenter_backup))
            return
        }
        val (privateKey, publicKey) = keys
        // The keys are saved both under the user id and as the current pair before the in-memory
        // copy is dropped.
        secureStorage.saveKeysForUser(userId, publicKey, privateKey)
        secureStorage.saveAuthToken(token)
        secureStorage.saveUserId(userId)
        secureStorage.savePrivateKey(privateKey)
        secureStorage.savePublicKey(publicKey)
        restoredKeys = null
        // Set up the Signal identity and sessions off the main thread.
        withContext(Dispatchers.IO) {
            // This runs after the token and user id are saved. An exception here reaches the
            // caller's catch and shows a connection error, but the saved credentials stay.
            SignalKeyManager.ensureAll(context, token, userId)
        }
        // Registering the push token is best effort: any failure is swallowed, and the restore
        // still ends in Success.
        try {
            val fcmToken = FirebaseMessaging.getInstance().token.await()
            RetrofitClient.api.saveFcmToken(FcmTokenBody(fcmToken), "Bearer $token")
        } catch (_: Exception) {
        }
        uiState = AuthUiState.Success
    }
}
