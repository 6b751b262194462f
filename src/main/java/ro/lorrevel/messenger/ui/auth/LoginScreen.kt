package ro.lorrevel.messenger.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.R

/**
 * Sign-in screen. Shows the approval panel while another device must approve the login, and
 * the choice between restoring a key backup and new keys when this username has no keys here.
 */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    onRegister: () -> Unit,
    onRestoreKeys: () -> Unit,
) {
    val context = LocalContext.current
    val viewModel = remember { LoginViewModel(context) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var forgotOpen by remember { mutableStateOf(false) }

    val uiState = viewModel.uiState
    LaunchedEffect(uiState) { if (uiState is AuthUiState.Success) onLoggedIn() }

    val screen = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(24.dp)

    if (uiState is AuthUiState.NeedsApproval) {
        Column(Modifier.fillMaxSize().imePadding().padding(24.dp), verticalArrangement = Arrangement.Center) {
            LoginApprovalPanel(
                info = uiState.info,
                onApproved = { token, userId -> viewModel.onApproved(token, userId) },
                onCancel = { viewModel.cancelApproval() },
            )
        }
        return
    }

    if (uiState is AuthUiState.NeedsNewKeys) {
        // Signed in, but this phone holds no keys for the account.
        Column(screen, Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
            Text(stringResource(R.string.new_phone_title), style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(R.string.have_backup))
            Button(onClick = { viewModel.cancelLogin(); onRestoreKeys() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.have_backup_restore))
            }
            OutlinedButton(onClick = { viewModel.startWithNewKeys() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.start_new_keys))
            }
            TextButton(onClick = { viewModel.cancelLogin() }) { Text(stringResource(R.string.back_to_sign_in)) }
        }
        return
    }

    Column(screen, Arrangement.Center, Alignment.CenterHorizontally) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.username)) },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.password)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(24.dp))
        if (uiState is AuthUiState.Error) {
            Text(uiState.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 12.dp))
        }
        Button(
            onClick = { viewModel.login(username.trim(), password) },
            modifier = Modifier.fillMaxWidth(),
            enabled = uiState !is AuthUiState.Loading,
        ) {
            if (uiState is AuthUiState.Loading)
                CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary)
            else
                Text(stringResource(R.string.sign_in))
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { forgotOpen = true }) { Text(stringResource(R.string.forgot_password)) }
        TextButton(onClick = onRegister) { Text(stringResource(R.string.no_account_create)) }
        TextButton(onClick = onRestoreKeys) { Text(stringResource(R.string.have_backup_restore)) }
    }

    if (forgotOpen) ForgotPasswordDialog(viewModel, username) { forgotOpen = false }
}

/** Asks for a recovery link by username and recovery email; shows the server's answer. */
@Composable
private fun ForgotPasswordDialog(viewModel: LoginViewModel, initialUsername: String, onDismiss: () -> Unit) {
    var username by remember { mutableStateOf(initialUsername) }
    var email by remember { mutableStateOf("") }
    val close = { viewModel.clearRecoveryMessage(); onDismiss() }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = { viewModel.requestRecovery(username, email) }) {
                Text(stringResource(R.string.send_link))
            }
        },
        dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.forgot_password)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.forgot_info), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = username, onValueChange = { username = it }, singleLine = true,
                    label = { Text(stringResource(R.string.username)) },
                )
                OutlinedTextField(
                    value = email, onValueChange = { email = it }, singleLine = true,
                    label = { Text(stringResource(R.string.recovery_email)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                Text(
                    stringResource(R.string.forgot_no_email),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                viewModel.recoveryMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            }
        },
    )
}
