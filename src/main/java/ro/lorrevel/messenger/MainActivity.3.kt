package ro.lorrevel.messenger

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.AccountDeletionStatus
import ro.lorrevel.messenger.network.VersionPolicy
import ro.lorrevel.messenger.ui.theme.FirThemeVariant

enum class Screen {
    Auth, Chats, Contacts, Settings, EmailLogin, EmailRegister,
    IncomingCall, OutgoingCall, ActiveCall, ChatDetail, CreateGroup, DMLockPin, ChatLockPin,
    ChatLockSetupPin, ChatLockSetupPin2, ChatLockRemovePin, DraftDetail, SavedMessages, MediaChat,
    ChatLockUnlockToDelete, StorageUsage, Dashboard, TwoFactor, AccountPrivateInfo,
    MentionsList, ChatFolders, FcmNotifications
}

// ── BACKGROUND NOTIFICATION LISTENER ────────────────────────────────────────

private fun isBackgroundNotifEnabled(context: Context): Boolean =
    context.getSharedPreferences("fir_settings", Context.MODE_PRIVATE)
        .getBoolean("background_notifications", true)

// ── THEME AND APP ICON SETTINGS ──────────────────────────────────────────────
private fun loadSavedThemeVariant(context: Context): FirThemeVariant {
    // The theme lives in "fir_prefs", while the icon and notification settings live in
    // "fir_settings". Reading a key from the other file quietly returns its default.
    val key = context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE)
        .getString("theme_variant", null)
    // A missing or unknown name falls back to GraphiteVerde. Renaming an enum entry therefore
    // resets every user who had saved that entry.
    return FirThemeVariant.entries.firstOrNull { it.name == key } ?: FirThemeVariant.GraphiteVerde
}
/**
 * The enum name is stored, not its ordinal. Reordering entries is harmless, but renaming one
 * breaks the restore in loadSavedThemeVariant.
 */
private fun saveThemeVariant(context: Context, variant: FirThemeVariant) {
    context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE)
        .edit().putString("theme_variant", variant.name).apply()
}
/**
 * An absent key and a stored null both read as "default".
 */
private fun getAppIconAlias(context: Context): String =
    context.getSharedPreferences("fir_settings", Context.MODE_PRIVATE)
        .getString("app_icon", "default") ?: "default"

/**
 * The saved alias is written before the components are switched, so the stored value is what the
 * next app start reads. The switch is done with DONT_KILL_APP, so the process keeps running.
 */
private fun setAppIconAlias(context: Context, alias: String) {
    context.getSharedPreferences("fir_settings", Context.MODE_PRIVATE)
        .edit().putString("app_icon", alias).apply()
    val pm = context.packageManager
    val pkg = context.packageName
    // Only the component name is lowercased before the substring test, so alias must be lowercase.
    // For example, "dark" enables IconDark and disables IconDefault and IconBlue, while "Dark"
    // matches none of the three and leaves all of them disabled.
    listOf("IconDefault", "IconDark", "IconBlue").forEach { a ->
        pm.setComponentEnabledSetting(
            android.content.ComponentName(pkg, "$pkg.activityalias.$a"),
            if (a.lowercase().contains(alias)) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }
}

// ── FILE TYPE HELPER ─────────────────────────────────────────────────────────
data class FileTypeInfo(val emoji: String, val label: String)

enum class CallType { Voice, Video }

fun ignoreThemeVariant(variant: FirThemeVariant) {}

fun currentScreen(state: MutableState<Screen>): Screen { return state.value }

private fun isRecoveryDialogShown(state: MutableState<Boolean>): Boolean { return state.value }

private fun setRecoveryDialogShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

private fun recoveryResultText(state: MutableState<String?>): String? { return state.value }

fun dismissRecoveryDialog(state: MutableState<Boolean>) { setRecoveryDialogShown(state, false) }

// Shows the result message, or the default "recovery requested" text while there is none
@Composable
fun RecoveryDialogText(state: MutableState<String?>) { val text = recoveryResultText(state); Text(text ?: stringResource(R.string.recovery_requested_text)) }

/**
 * While no result text exists, the button runs the recovery action. Once a result has been set,
 * the same button only closes the dialog.
 */
@Composable
fun RecoveryDialogConfirmButton(scope: CoroutineScope, storage: SecureKeyStorage, context: Context, state: MutableState<String?>, dialogState: MutableState<Boolean>) { if (recoveryResultText(state) == null) {
                    TextButton(onClick = { scope.launch { runRecoveryAction(storage, context, state) } }, content = ComposableSingletonsMainActivity.lambda1565848164App)
                } else TextButton(onClick = { setRecoveryDialogShown(dialogState, false) }, content = ComposableSingletonsMainActivity.lambda1351531099App) }

@Composable
fun RecoveryDialogDismissButton(state: MutableState<Boolean>) { TextButton(onClick = { setRecoveryDialogShown(state, false) }, content = ComposableSingletonsMainActivity.lambda1792494076App) }

private fun accountDeletionStatus(state: MutableState<AccountDeletionStatus?>): AccountDeletionStatus? { return state.value }

private fun deletionResultText(state: MutableState<String?>): String? { return state.value }

fun noOp() {}

// Without a result message, shows the pending-deletion text plus the confirm hint when confirming is allowed
@Composable
fun DeletionDialogText(detail: String, status: AccountDeletionStatus, state: MutableState<String?>) { val resultText = deletionResultText(state); var info = resultText ?: (stringResource(R.string.deletion_pending_text, detail) + if (status.canConfirm) stringResource(R.string.deletion_pending_confirm) else "")
                    Text(info) }

/**
 * While no result text exists, the button runs the deletion action. After a result is set, it
 * clears the deletion status to null, which closes the dialog.
 */
@Composable
fun DeletionDialogConfirmButton(scope: CoroutineScope, storage: SecureKeyStorage, context: Context, state: MutableState<String?>, statusState: MutableState<AccountDeletionStatus?>) { if (deletionResultText(state) == null) {
                    TextButton(onClick = { scope.launch { runDeletionAction(storage, context, state) } }, content = ComposableSingletonsMainActivity.lambda1566788239App)
                } else TextButton(onClick = { setDeletionStatus(statusState, null) }, content = ComposableSingletonsMainActivity.lambda567784792App) }

/**
 * Dismissing clears the status to null rather than toggling a flag, so the status state also
 * decides whether the dialog exists.
 */
@Composable
fun DeletionDialogDismissButton(state: MutableState<AccountDeletionStatus?>) { TextButton(onClick = { setDeletionStatus(state, null) }, content = ComposableSingletonsMainActivity.lambda921125226App) }

private fun firstFlag(state: MutableState<Boolean>): Boolean { return state.value }

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun secondFlag(state: MutableState<Boolean>): Boolean { return state.value }

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun thirdFlag(state: MutableState<Boolean>): Boolean { return state.value }

private fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun fourthFlag(state: MutableState<Boolean>): Boolean { return state.value }

private fun setFourthFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun fifthFlag(state: MutableState<Boolean>): Boolean { return state.value }

private fun setFifthFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isInfoDialogShown(state: MutableState<Boolean>): Boolean { return state.value }

private fun setInfoDialogShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

fun dismissInfoDialog(state: MutableState<Boolean>) { setInfoDialogShown(state, false) }

@Composable
fun InfoDialogDismissButton(state: MutableState<Boolean>) { TextButton(onClick = { setInfoDialogShown(state, false) }, content = ComposableSingletonsMainActivity.lambda1883367671App) }

private fun versionPolicy(state: MutableState<VersionPolicy.Policy>): VersionPolicy.Policy { return state.value }

private fun timestampValue(state: MutableState<Long>): Long { return state.value }

private fun setTimestampValue(state: MutableState<Long>, value: Long) { state.value = value }

private fun sixthFlag(state: MutableState<Boolean>): Boolean { return state.value }

fun setSixthFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Registers a lifecycle observer on the owner and removes it again when the effect is disposed
fun observeLifecycle(owner: LifecycleOwner, scope: CoroutineScope, context: Context, storage: SecureKeyStorage, state: MutableState<String?>, state1: MutableState<Boolean?>, state2: MutableState<AccountDeletionStatus?>, state3: MutableState<Boolean>, state4: MutableState<Boolean>, state5: MutableState<Boolean>, state6: MutableState<Boolean>, disposableEffectScope: DisposableEffectScope): DisposableEffectResult { val observer = LifecycleEventObserver { source, event -> onLifecycleEvent(scope, context, storage, state, state1, state2, state3, state4, state5, state6, source, event) }
            // Each call adds a new observer. It must be paired with the onDispose below, or
            // observers pile up on every re-run of the effect.
            owner.lifecycle.addObserver(observer)
            // Removing the observer on dispose stops events for a disposed composition and
            // releases the captured context and states.
            return disposableEffectScope.onDispose { owner.lifecycle.removeObserver(observer) } }
