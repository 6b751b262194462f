/*
 * Collects a username, password, optional recovery email and invite code in four remembered text
 * fields and passes them to a RegisterViewModel built once for this composition. The model's
 * uiState drives the rest of the screen. Loading disables the button and shows a spinner, Error
 * prints its message above the button, and Success calls onRegistered through an effect keyed on
 * the state. Only the username is trimmed before submission; the other three values are passed
 * exactly as typed.
 */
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
 * New account: username, password, optional recovery email and the invite code. The keys are
 * made on this phone by [RegisterViewModel.register].
 */
@Composable
fun RegisterScreen(
    onRegistered: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The model is created with a plain remember and no key, so it lasts only while this
    // composable stays in the composition. The field values use remember rather than
    // rememberSaveable, so activity recreation starts over with a new model and empty fields.
    val viewModel = remember { RegisterViewModel(context) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }

    val uiState = viewModel.uiState
    // Keyed on the state object, the effect runs again only when uiState changes. onRegistered
    // therefore fires once when the state becomes Success, not on every recomposition while it
    // stays Success.
    LaunchedEffect(uiState) { if (uiState is AuthUiState.Success) onRegistered() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(24.dp),
        Arrangement.Center,
        Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.create_account_title), style = MaterialTheme.typography.headlineMedium)
        Text(
            stringResource(R.string.register_info),
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = username, onValueChange = { username = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.username)) }, singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.password)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.recovery_email_optional)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = invite, onValueChange = { invite = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.invite_code_label)) },
            supportingText = { Text(stringResource(R.string.invite_code_help)) },
            singleLine = true,
        )
        Spacer(Modifier.height(24.dp))
        // uiState is a local val, so the `is` check smart-casts it and the Error's message can be
        // read directly.
        if (uiState is AuthUiState.Error) {
            Text(uiState.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 12.dp))
        }
        Button(
            onClick = { viewModel.register(username.trim(), password, email, invite) },
            modifier = Modifier.fillMaxWidth(),
            enabled = uiState !is AuthUiState.Loading,
        ) {
            if (uiState is AuthUiState.Loading)
                // The spinner takes the label's place and uses onPrimary, so it contrasts with the
                // button's background instead of taking the primary colour of the button itself.
                CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary)
            else
                Text(stringResource(R.string.create_account))
        }
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onBack) { Text(stringResource(R.string.have_account_sign_in)) }
    }
}
