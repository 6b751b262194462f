/*
 * Collects four text values, passes them to a view model that lives as long as this composition,
 * and picks what to draw from that view model's uiState. The form shows an error message for Error
 * and a spinner for Loading. Success is handled in an effect rather than during drawing, so
 * onRestoreSuccess runs once each time the state changes to Success. NeedsApproval swaps the whole
 * form for an approval panel. The typed values stay in remembered state meanwhile, so the fields
 * are still filled if the form returns.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.R

/**
 * Key restoration screen.
 *
 * The user fills in four fields, split into two pairs; all four are passed
 * to [RestoreKeysViewModel.restore]. When the view model asks for approval,
 * the login approval panel is shown instead.
 */
@Composable
fun RestoreKeysScreen(
    onRestoreSuccess: () -> Unit,
    onBack: () -> Unit
) {
    val context   = LocalContext.current
    // remember without keys keeps one view model for as long as this composable stays in
    // composition; it is not held in a ViewModelStore, so it is rebuilt when the composition is
    // discarded, for example on activity recreation.
    val viewModel = remember { RestoreKeysViewModel(context) }

    // First pair of key fields
    var keyWord1 by remember { mutableStateOf("") }
    // Plain remember, not rememberSaveable, so these strings survive recomposition but not
    // recreation of the composition.
    var keyWord2 by remember { mutableStateOf("") }

    // Second pair of key fields
    var keyWord3 by remember { mutableStateOf("") }
    var keyWord4 by remember { mutableStateOf("") }

    // Every branch below reads this single local value, so the checks within one pass agree, and
    // smart casts to Error and NeedsApproval work.
    val uiState = viewModel.uiState
    // Keyed on the state value, so the effect relaunches only when the value changes; a later
    // Success that compares equal to the current one does not call onRestoreSuccess again.
    LaunchedEffect(uiState) { if (uiState is AuthUiState.Success) onRestoreSuccess() }

    if (uiState is AuthUiState.NeedsApproval) {
        Column(
            modifier = Modifier.fillMaxSize().imePadding().padding(24.dp),
            verticalArrangement = Arrangement.Center
        ) {
            LoginApprovalPanel(
                info      = uiState.info,
                onApproved = { token, userId -> viewModel.onApproved(token, userId) },
                onCancel  = { viewModel.cancelApproval() }
            )
        }
        // The early return comes after all remember calls, so the remembered field values stay in
        // place while the approval panel is shown.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(24.dp),
        horizontalAlignment    = Alignment.CenterHorizontally,
        verticalArrangement    = Arrangement.Center
    ) {
        Text(
            stringResource(R.string.restore_keys_title),
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            stringResource(R.string.restore_keys_info),
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            style = MaterialTheme.typography.bodySmall
        )

        // ── First pair ─────────────────────────────────────────────────────
        OutlinedTextField(
            value           = keyWord1,
            onValueChange   = { keyWord1 = it },
            modifier        = Modifier.fillMaxWidth(),
            label           = { Text(stringResource(R.string.key_input_word1)) },
            singleLine      = true
        )
        Spacer(Modifier.height(12.dp))
        // Within each pair only the second field is masked; the first is shown as typed.
        OutlinedTextField(
            value           = keyWord2,
            onValueChange   = { keyWord2 = it },
            modifier        = Modifier.fillMaxWidth(),
            label           = { Text(stringResource(R.string.key_input_word2)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine      = true
        )

        // ── Second pair ────────────────────────────────────────────────────
        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Spacer(Modifier.height(20.dp))
        // This is the only field without singleLine, so its text can wrap over several lines.
        OutlinedTextField(
            value           = keyWord3,
            onValueChange   = { keyWord3 = it },
            modifier        = Modifier.fillMaxWidth(),
            label           = { Text(stringResource(R.string.key_input_word3)) }
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value           = keyWord4,
            onValueChange   = { keyWord4 = it },
            modifier        = Modifier.fillMaxWidth(),
            label           = { Text(stringResource(R.string.key_input_word4)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine      = true
        )

        Spacer(Modifier.height(24.dp))

        // The error text sits just above the button and disappears as soon as the state is no
        // longer Error.
        if (uiState is AuthUiState.Error) {
            Text(
                uiState.message,
                color    = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(bottom = 12.dp)
            )
        }

        // The four values go out exactly as typed; this screen does no trimming or empty-field
        // check.
        Button(
            onClick  = {
                viewModel.restore(keyWord1, keyWord2, keyWord3, keyWord4)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled  = uiState !is AuthUiState.Loading
        ) {
            // While Loading, the button is disabled and shows a spinner in place of its label,
            // which blocks a second restore call from this button until the state changes.
            if (uiState is AuthUiState.Loading)
                CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary)
            else
                Text(stringResource(R.string.restore))
        }

        Spacer(Modifier.height(16.dp))
        // Back only invokes the caller's callback; the view model is not told, so any restore in
        // progress is not cancelled here.
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
    }
}
