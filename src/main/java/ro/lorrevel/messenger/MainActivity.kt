/*
 * Hosts the whole Compose UI in one activity: the first screen comes from the stored login state
 * and the launch intent, and every later move writes one MutableState<Screen> that FirApp renders
 * through a single when. FirApp stacks startup dialogs (recovery alert, pending deletion, expired
 * session, version update, notification and battery prompts) in a fixed precedence and holds them
 * back while locked or in a call. Lifecycle observers drive the app lock, socket activity, session
 * upkeep and an hourly version check. Socket call invites and new intents may replace the screen,
 * but not an open call. Helpers keep preferences, the lock screen and the update download.
 */
package ro.lorrevel.messenger

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateUtils
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.lorrevel.messenger.ui.common.RemoteSignDialog
import ro.lorrevel.messenger.call.CallScreen
import ro.lorrevel.messenger.call.GroupCallScreen
import ro.lorrevel.messenger.call.IncomingCallService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.data.model.AccountDeletionStatus
import ro.lorrevel.messenger.i18n.AppLanguage
import ro.lorrevel.messenger.network.PendingMessageWorker
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.ServerConfig
import ro.lorrevel.messenger.network.SessionManager
import ro.lorrevel.messenger.network.SocketKeepAliveService
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.network.UpdateManager
import ro.lorrevel.messenger.network.VersionPolicy
import ro.lorrevel.messenger.network.VersionPolicy.Policy
import ro.lorrevel.messenger.network.optStringOrNull
import ro.lorrevel.messenger.notifications.MessageNotifier
import ro.lorrevel.messenger.security.AppLock
import ro.lorrevel.messenger.ui.auth.LoginScreen
import ro.lorrevel.messenger.ui.auth.PendingLoginsHost
import ro.lorrevel.messenger.ui.auth.RegisterScreen
import ro.lorrevel.messenger.ui.auth.RestoreKeysScreen
import ro.lorrevel.messenger.ui.chat.ChatScreen
import ro.lorrevel.messenger.ui.groupchat.GroupChatScreen
import ro.lorrevel.messenger.ui.home.ChatsScreen
import ro.lorrevel.messenger.ui.home.HomeScreen
import ro.lorrevel.messenger.ui.home.PayslipsScreen
import ro.lorrevel.messenger.ui.home.SchoolDirectoryScreen
import ro.lorrevel.messenger.ui.home.ShareTargetScreen
import ro.lorrevel.messenger.ui.home.StarredScreen
import ro.lorrevel.messenger.ui.settings.SettingsScreen
import ro.lorrevel.messenger.ui.theme.FirTheme
import ro.lorrevel.messenger.ui.theme.FirThemeVariant

/**
 * The app's single activity: shows [FirApp] in the chosen theme. New intents reach FirApp through
 * the activity's new-intent listeners; FirApp's lifecycle observer drives the app lock and the foreground state.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and display on non-secure outputs. It is decided once
        // here from AppLock.isScreenSecurity, before any content is set, so a changed setting
        // takes effect only when the activity is created again.
        if (AppLock.isScreenSecurity(this)) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent {
            // The theme is read from fir_prefs once, when setContent first composes, and then
            // lives in Compose state. The callback below updates that state for an immediate
            // recomposition and persists the name for the next start.
            var themeVariant by remember { mutableStateOf(loadSavedThemeVariant(this)) }
            FirTheme(themeVariant = themeVariant) {
                // FirApp receives the intent as it is at first composition and uses it only for
                // the initial screen and the one-shot dialog flags. Intents arriving later reach
                // FirApp through the listener it registers, not through this argument.
                FirApp(intent, themeVariant) { variant ->
                    themeVariant = variant
                    saveThemeVariant(this, variant)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent runs before super, so getIntent() already returns the new intent when the
        // listeners notified by super execute.
        setIntent(intent)
        // ComponentActivity hands the intent to the listeners FirApp registered.
        super.onNewIntent(intent)
    }
}

/**
 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. batteryPromptSnoozed writes
 * the same span as a literal, so both must change together.
 */
private const val BATTERY_PROMPT_SNOOZE_MS = 7L * 24L * 60L * 60L * 1000L
/**
 * The key in fir_prefs holding the wall-clock time of the last battery-prompt snooze.
 * batteryPromptSnoozed and snoozeBatteryPrompt spell the same string directly.
 */
private const val KEY_BATTERY_PROMPT_SNOOZED_AT = "battery_prompt_snoozed_at"

/**
 * Liest den über "Teilen" (ACTION_SEND, text/…) empfangenen Text samt Betreff.
 * Liefert null, wenn nichts Verwertbares geteilt wurde.
 */
private fun sharedText(intent: Intent?): String? {
    if (intent?.action != Intent.ACTION_SEND) return null
    val type = intent.type ?: return null
    if (!type.startsWith("text/")) return null
    // A missing extra becomes an empty string after trimming, so either part may be absent on its
    // own.
    val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
    val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
    // Example: subject "Hi" with text "Hello" gives "Hi\nHello". Subject "Hi" with text "Hi there"
    // keeps "Hi there" unchanged. An empty subject keeps only the text.
    val shared = when {
        // Der Betreff kommt in eine eigene Zeile vor den Text, sofern der Text ihn nicht schon enthält.
        subject.isNotEmpty() && !text.contains(subject) -> "$subject\n$text"
        else -> text
    }
    // When both parts are empty or whitespace, the result is null, so no empty share screen opens.
    return shared.takeUnless { it.isBlank() }
}

/**
 * Ein Anruf-Intent gilt nur als vertrauenswürdig, wenn er einen gültigen
 * Start-Token von IncomingCallService trägt.
 */
fun isTrustedIncomingCallIntent(intent: Intent?): Boolean =
    intent?.getStringExtra("call_action") == "incoming" &&
        IncomingCallService.isValidLaunchToken(intent.getStringExtra("call_launch_token"))

/**
 * Nimmt die Anzeige über dem Sperrbildschirm und das Einschalten bzw.
 * Wachhalten des Bildschirms wieder zurück.
 */
private fun Activity.leaveLockScreen() {
    // API 27 (O_MR1) introduced setShowWhenLocked and setTurnScreenOn in place of the window
    // flags. Below that level, the three flags are cleared together in one call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    } else {
        @Suppress("DEPRECATION")
        window.clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }
}

/**
 * Picks the screen for a launch or a new intent by checking, in order: a stored auth token, a
 * stored private key, a one-shot request to reopen Settings, a trusted incoming call, shared text,
 * and finally the targets of our own notification. The order matters because
 * AppLanguage.consumeReopenSettings is only reached, and its request only used up, for a logged-in
 * user who has a key. FirApp calls this for every new intent as well, so each branch, including
 * the forced logout, can run while the app is open.
 */
private fun initialScreen(context: Context, secureStorage: SecureKeyStorage, intent: Intent?): Screen {
    val token = secureStorage.getAuthToken()
    return when {
        token == null -> Screen.Login
        // Eingeloggt, aber ohne privaten Schlüssel: Sitzung beenden und neu anmelden.
        secureStorage.getPrivateKey() == null -> {
            // The server logout is requested with the stored token before clearSession removes the
            // session locally, and the user lands on Login.
            secureStorage.getAuthToken()?.let { SessionManager.logoutOnServer(it) }
            secureStorage.clearSession()
            Screen.Login
        }
        // Einmalig wieder die Einstellungen öffnen, wenn AppLanguage das angefordert hat.
        AppLanguage.consumeReopenSettings(context) -> Screen.Settings
        else -> {
            // Vertrauenswürdiger eingehender Anruf: Gruppen- oder Einzelanruf öffnen,
            // sonst mit den übrigen Zielen weitermachen.
            if (intent != null && isTrustedIncomingCallIntent(intent)) {
                // A group call needs both the group id and the call id. With either missing or
                // blank, the intent is tried as a one-to-one call.
                val groupId = intent.getStringExtra("group_call_group_id")
                val groupCallId = intent.getStringExtra("group_call_id")
                if (!groupId.isNullOrBlank() && !groupCallId.isNullOrBlank()) {
                    return Screen.GroupCall(groupId, intent.getStringExtra("call_type") ?: "audio", groupCallId)
                }
                // The display name falls back to the caller's user id when no username extra is
                // present.
                val fromId = intent.getStringExtra("from_user_id")
                val fromName = intent.getStringExtra("from_username") ?: fromId
                val callType = intent.getStringExtra("call_type") ?: "audio"
                val sdp = intent.getStringExtra("sdp")
                // Both a caller id and an SDP offer are required. Otherwise the call extras are
                // ignored and the intent falls through to shared text and notification targets,
                // exactly as an untrusted call intent does.
                if (!fromId.isNullOrBlank() && !sdp.isNullOrBlank()) {
                    return Screen.Call(fromId, fromName ?: fromId, callType, true, sdp)
                }
            }
            val shared = sharedText(intent)
            when {
                // Shared text takes priority over notification targets and does not depend on
                // MessageNotifier.isOurLaunch.
                shared != null -> Screen.ShareTarget(shared)
                // Nur ein Start über die eigene Benachrichtigung darf die Geräteliste oder einen Chat öffnen.
                !MessageNotifier.isOurLaunch(context, intent) -> Screen.Home
                // The linked-devices request only selects Settings here. FirApp computes its own
                // openLinkedDevices flag from the initial intent and passes it to SettingsScreen.
                intent?.getBooleanExtra("open_linked_devices", false) == true -> Screen.Settings
                else -> {
                    // The contact is found by scanning all stored contacts for the userId. A blank
                    // id, or an id with no stored contact, yields Home, so a notification for an
                    // unknown contact never opens a chat.
                    val senderId = intent?.getStringExtra("open_contact_id")
                    senderId
                        ?.takeIf { it.isNotBlank() }
                        ?.let { id -> ContactsRepository(context).getAllContacts().firstOrNull { it.userId == id } }
                        ?.let { Screen.Chat(it) }
                        ?: Screen.Home
                }
            }
        }
    }
}

/**
 * Root composable that owns the screen state, every app-wide dialog and effect, and the routing to
 * the current screen. Everything above the locked check stays composed while LockScreen shows:
 * effects, listeners and remembered state. The current screen therefore survives a lock and
 * unlock. Theme changes leave through onThemeVariantChanged, and the defaults let it run without
 * an activity intent.
 */
@Composable
fun FirApp(
    initialIntent: Intent? = null,
    themeVariant: FirThemeVariant = FirThemeVariant.BLUE,
    onThemeVariantChanged: (FirThemeVariant) -> Unit = {},
) {
    val context = LocalContext.current
    // One SecureKeyStorage for this composition, shared by every effect, dialog and helper below.
    val storage = remember { SecureKeyStorage(context) }
    // The launch intent decides the first screen.
    val screenState = remember { mutableStateOf<Screen>(initialScreen(context, storage, initialIntent)) }
    // screenState is passed as a MutableState to helpers such as onLoginSuccess and
    // registerIncomingCallListener, and the `screen` delegate reads and writes the same object.
    // initialScreen runs only on first composition, because the state is remembered.
    var screen by screenState

    // inCall is the one switch that suspends the lock screen, the startup dialogs, the version
    // dialog and the permission prompts.
    val inCall = screen is Screen.Call || screen is Screen.GroupCall

    // Leaving a call screen restores the activity's normal lock-screen behaviour.
    LaunchedEffect(inCall) {
        // Runs on first composition and whenever inCall changes, but acts only when it is false.
        // Leaving a call screen, or starting outside one, resets show-when-locked and
        // turn-screen-on for the activity.
        if (!inCall) (context as? Activity)?.leaveLockScreen()
    }

    // AppLock.locked is a flow collected as Compose state. Each change recomposes FirApp, which
    // then shows or drops LockScreen.
    val appLocked by AppLock.locked.collectAsState()
    // The lock screen never covers an active call.
    val locked = appLocked && !inCall
    // Startup dialogs wait while the app is locked or a call screen is showing.
    val dialogsBlocked = locked || inCall

    // Shown once when the app was opened from our own recovery-alert notification.
    var showRecoveryDialog by remember {
        // Requires both the recovery_alert extra and MessageNotifier.isOurLaunch, so an outside
        // intent carrying the extra shows nothing. The flag is computed once from the initial
        // intent, so a later new intent never raises this dialog.
        mutableStateOf(
            initialIntent != null &&
                initialIntent.getBooleanExtra("recovery_alert", false) &&
                MessageNotifier.isOurLaunch(context, initialIntent)
        )
    }
    // The dialog waits for a non-login screen and an unblocked state, and showRecoveryDialog stays
    // true meanwhile. recoveryResult and appScope are remembered inside this if, so they are
    // forgotten whenever the block leaves composition. For example, if a call interrupts, the
    // dialog comes back at its first step.
    if (showRecoveryDialog && screen !is Screen.Login && !dialogsBlocked) {
        var recoveryResult by remember { mutableStateOf<String?>(null) }
        val appScope = rememberCoroutineScope()
        // The dialog has two steps. At first it offers the not-me button (cancel the recovery) and
        // OK. After the request, the text turns into the result and a single OK closes it.
        AlertDialog(
            onDismissRequest = { showRecoveryDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (recoveryResult != null) {
                            showRecoveryDialog = false
                        } else {
                            // The request runs in appScope, which belongs to this block. If the
                            // block leaves composition before the response arrives, the coroutine
                            // is cancelled and no result is shown.
                            appScope.launch {
                                val token = storage.getAuthToken()
                                recoveryResult =
                                    try {
                                        // A missing token, an unsuccessful response and a thrown
                                        // exception all end in the same error text. Only a
                                        // successful response shows recovery_cancelled.
                                        if (token != null &&
                                            RetrofitClient.api.cancelRecovery("Bearer $token").isSuccessful
                                        ) {
                                            context.getString(R.string.recovery_cancelled)
                                        } else {
                                            context.getString(R.string.error_recovery_cancel)
                                        }
                                    } catch (_: Exception) {
                                        context.getString(R.string.error_recovery_cancel)
                                    }
                            }
                        }
                    }
                ) {
                    Text(
                        stringResource(
                            if (recoveryResult == null) R.string.recovery_not_me else android.R.string.ok
                        )
                    )
                }
            },
            dismissButton =
                if (recoveryResult == null) {
                    {
                        // This button closes the dialog without contacting the server. It exists
                        // only before a result is shown.
                        TextButton(onClick = { showRecoveryDialog = false }) {
                            Text(stringResource(android.R.string.ok))
                        }
                    }
                } else {
                    null
                },
            title = { Text(stringResource(R.string.notif_recovery_alert_title)) },
            text = { Text(recoveryResult ?: stringResource(R.string.notif_recovery_alert_body)) },
        )
    }

    // A pending account deletion is checked best-effort whenever the user is logged in.
    var pendingDeletion by remember { mutableStateOf<AccountDeletionStatus?>(null) }
    // Every screen except Login counts as logged in, including Register and RestoreKeys.
    val loggedIn = screen !is Screen.Login
    // Keyed on loggedIn, so it runs at first composition and again on each switch between Login
    // and any other screen. A fresh login therefore checks for a pending deletion.
    LaunchedEffect(loggedIn) {
        if (!loggedIn) return@LaunchedEffect
        val token = storage.getAuthToken() ?: return@LaunchedEffect
        pendingDeletion =
            try {
                // takeIf keeps the status only when pending is true. A null body, a non-pending
                // status or an exception all leave no dialog.
                RetrofitClient.api.accountDeletionStatus("Bearer $token").body()?.takeIf { it.pending }
            } catch (_: Exception) { /* best-effort; don't block the app */
                null
            }
    }
    // The dialog is composed only while unblocked, but pendingDeletion itself stays set, so the
    // dialog reappears after an unlock or a call. dialogError and gateScope are remembered inside
    // this block and reset whenever it leaves composition.
    pendingDeletion?.takeIf { !dialogsBlocked }?.let { deletionStatus ->
        var dialogError by remember { mutableStateOf<String?>(null) }
        val gateScope = rememberCoroutineScope()
        // Falls back to the generic 20-day text when formatDay returns null for dueAt.
        val accountDueText = MessageNotifier.formatDay(deletionStatus.dueAt)
            ?: stringResource(R.string.deletion_in_20_days)
        AlertDialog(
            // Only the buttons close this dialog.
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        // Reactivate, then clear the local gate.
                        gateScope.launch {
                            // Without a token, the click does nothing and the dialog stays open.
                            val token = storage.getAuthToken() ?: return@launch
                            try {
                                val response = RetrofitClient.api.cancelAccountDeletion("Bearer $token")
                                // Only a successful response clears pendingDeletion, which removes
                                // the dialog. A failed response or an exception keeps the dialog
                                // open with the error text. The cancel button then disappears, so
                                // reactivating is the only way out.
                                if (response.isSuccessful) {
                                    pendingDeletion = null
                                } else {
                                    dialogError = context.getString(R.string.error_account_deletion_cancel)
                                }
                            } catch (_: Exception) {
                                dialogError = context.getString(R.string.error_account_deletion_cancel)
                            }
                        }
                    },
                ) { Text(stringResource(R.string.deletion_reactivate)) }
            },
            dismissButton =
                if (dialogError == null) {
                    {
                        // Cancel only clears the local status. The deletion stays pending on the
                        // server, and the next change of loggedIn fetches it again.
                        TextButton(onClick = { pendingDeletion = null }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    }
                } else {
                    null
                },
            title = { Text(stringResource(R.string.deletion_pending_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.deletion_pending_body, accountDueText))
                    dialogError?.let { error ->
                        Text(
                            text = error,
                            modifier = Modifier.padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }

    // PendingLoginsHost is held back while the deletion dialog is set or the app is blocked, so it
    // is never composed alongside the deletion dialog.
    if (pendingDeletion == null && !dialogsBlocked) {
        PendingLoginsHost(loggedIn)
    }

    // Opened from our own notification asking to show the linked devices in Settings.
    var openLinkedDevices by remember {
        // Uses the same guard as the recovery flag: the extra plus isOurLaunch. Leaving Settings
        // clears the flag, so the request applies to the first visit only.
        mutableStateOf(
            initialIntent != null &&
                initialIntent.getBooleanExtra("open_linked_devices", false) &&
                MessageNotifier.isOurLaunch(context, initialIntent)
        )
    }
    // The four prompt flags are kept as MutableState objects, not only as delegates, because
    // onAppLifecycleEvent receives and writes them through observeLifecycle.
    val needsBackgroundPushState = remember { mutableStateOf(false) }
    var needsBackgroundPush by needsBackgroundPushState
    val backgroundPushHandledState = remember { mutableStateOf(false) }
    var backgroundPushHandled by backgroundPushHandledState
    val needsBatteryExemptionState = remember { mutableStateOf(false) }
    var needsBatteryExemption by needsBatteryExemptionState
    // The snooze is read from fir_prefs once here. After that, only the battery-prompt buttons
    // below and the exemption branch of onAppLifecycleEvent change it.
    val batterySnoozedState = remember { mutableStateOf(batteryPromptSnoozed(context)) }
    var batterySnoozed by batterySnoozedState
    // resumeScope carries the lifecycle and incoming-call work and is cancelled when FirApp leaves
    // composition.
    val resumeScope = rememberCoroutineScope()

    val sessionExpired by SessionManager.sessionExpired.collectAsState()
    var showSessionExpired by remember { mutableStateOf(false) }
    // Keyed on the value, so it acts on each change to true. If the flag turns true while Register
    // or RestoreKeys is showing, nothing happens later unless the flag changes again.
    LaunchedEffect(sessionExpired) {
        // Stray 401s on the sign-up and key-restore screens don't jump to login.
        if (sessionExpired && screen !is Screen.Register && screen !is Screen.RestoreKeys) {
            // The switch to Login and the dialog flag are set together, so the expired-session
            // dialog always appears over the login screen.
            screen = Screen.Login
            showSessionExpired = true
        }
    }
    if (showSessionExpired) {
        AlertDialog(
            onDismissRequest = { showSessionExpired = false },
            title = { Text(stringResource(R.string.session_expired_title)) },
            text = { Text(stringResource(R.string.session_expired_body)) },
            confirmButton = {
                Button(onClick = { showSessionExpired = false }) {
                    Text(stringResource(R.string.session_expired_ok))
                }
            },
        )
    }

    // Starts from the cached policy, so an expired version is caught at startup before any network
    // check.
    var versionPolicy by remember { mutableStateOf(VersionPolicy.cached(context)) }
    // Compared with elapsedRealtime, which counts from boot and ignores wall-clock changes. A
    // value of 0 means no check has run yet.
    var lastVersionCheck by remember { mutableStateOf(0L) }
    var showVersionNotice by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // addObserver replays the lifecycle events up to the owner's current state. If the activity is
    // already resumed, the first ON_RESUME and its version check therefore run at registration.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
                val now = SystemClock.elapsedRealtime()
                // Example: a check at elapsedRealtime 10,000,000 ms blocks further checks until
                // 13,600,000 ms, one hour (3,600,000 ms) later. The time is stored before the
                // request, so a failed refresh also waits the full hour.
                if (lastVersionCheck == 0L || now - lastVersionCheck >= DateUtils.HOUR_IN_MILLIS) {
                    lastVersionCheck = now
                    resumeScope.launch {
                        // A null result keeps both the previous policy and the current notice
                        // state.
                        val fetched = VersionPolicy.refresh(context) ?: return@launch
                        versionPolicy = fetched
                        // The notice follows each successful refresh: it is true when
                        // updateAvailable is true and false otherwise. A false result also hides a
                        // notice that was still open.
                        showVersionNotice = fetched.updateAvailable
                    }
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Session refresh, permission re-checks, app lock and the connection follow the lifecycle.
    val lastForegroundAt = remember { mutableStateOf(System.currentTimeMillis()) }
    // isOnline and serviceError are written by foregroundObserverSession after each 30-minute
    // session upkeep.
    val isOnline = remember { mutableStateOf(true) }
    val serviceError = remember { mutableStateOf(false) }
    // Arguments map positionally onto onAppLifecycleEvent: needsBackgroundPush arrives as
    // showNotificationPrompt, backgroundPushHandled as promptForBackgroundStart,
    // needsBatteryExemption as showBatteryOptPrompt, and batterySnoozed as
    // showFirstLaunchBatteryPrompt. Reordering either list silently swaps which prompt a flag
    // controls. lastForegroundAt starts at first composition, so session upkeep first runs on a
    // resume more than 30 minutes later.
    DisposableEffect(lifecycleOwner) {
        observeLifecycle(lifecycleOwner, resumeScope, context, storage, lastForegroundAt, isOnline, serviceError,
            needsBackgroundPushState, backgroundPushHandledState, needsBatteryExemptionState, batterySnoozedState, this)
    }
    // With the app open, an incoming call opens the call screen.
    DisposableEffect(Unit) { registerIncomingCallListener(context, screenState, resumeScope, storage) }

    // Pending notifications are synced once per composition when both a token and a user id are
    // stored. The work runs in a new IO scope that is not tied to this composition, so it
    // continues even if FirApp leaves.
    LaunchedEffect(Unit) {
        val token = storage.getAuthToken() ?: return@LaunchedEffect
        val userId = storage.getUserId() ?: return@LaunchedEffect
        CoroutineScope(Dispatchers.IO).launch {
            MessageNotifier.syncPending(context, token, userId)
        }
    }
    // The worker is enqueued at start for a logged-in user. It is enqueued again after each login,
    // registration or key restore below.
    LaunchedEffect(Unit) {
        if (storage.getAuthToken() != null) {
            PendingMessageWorker.enqueue(context)
        }
    }

    val intentScope = rememberCoroutineScope()
    DisposableEffect(Unit) {
        // Intents delivered while the activity is running switch the screen as well.
        val activity = context as? ComponentActivity
        val listener =
            Consumer<Intent> { intent ->
                intentScope.launch {
                    // An open call screen is kept, as on the socket path.
                    if (screen is Screen.Call || screen is Screen.GroupCall) return@launch
                    // Each new intent goes through initialScreen again. It can force a logout, or
                    // open a chat, a share target or a trusted call, just as a launch can.
                    screen = initialScreen(context, storage, intent)
                }
            }
        activity?.addOnNewIntentListener(listener)
        onDispose {
            activity?.removeOnNewIntentListener(listener)
        }
    }

    // The early return skips BackHandler, the screens and every dialog below. The effects and
    // remembered state above keep running, so the screen in use is restored after unlocking.
    if (locked) {
        LockScreen()
        return
    }

    // Disabled on Home and Login, so back leaves the activity there. On every other screen, call
    // screens included, back goes to Login from the sign-up and restore screens and to Home from
    // the rest.
    BackHandler(enabled = screen !is Screen.Home && screen !is Screen.Login) {
        screen =
            if (screen is Screen.Register || screen is Screen.RestoreKeys) Screen.Login else Screen.Home
    }

    // s is a local copy of the delegated screen, which lets each branch smart-cast it to its
    // subtype.
    when (val s = screen) {
        is Screen.Login ->
            LoginScreen(
                {
                    // The worker is enqueued before onLoginSuccess switches to Home. Register and
                    // key restore below follow the same order.
                    PendingMessageWorker.enqueue(context)
                    onLoginSuccess(context, screenState)
                },
                { screen = Screen.Register },
                { screen = Screen.RestoreKeys },
            )
        is Screen.Register ->
            RegisterScreen(
                {
                    PendingMessageWorker.enqueue(context)
                    onRegisterSuccess(context, screenState)
                },
                { screen = Screen.Login },
            )
        is Screen.RestoreKeys ->
            RestoreKeysScreen(
                {
                    PendingMessageWorker.enqueue(context)
                    onRestoreKeysSuccess(context, screenState)
                },
                { screen = Screen.Login },
            )
        is Screen.Home ->
            ChatsScreen(
                { c -> screen = Screen.Chat(contact = c, highlightMessageId = null, draftText = null) },
                { g -> screen = Screen.GroupChat(group = g, draftText = null, highlightMessageId = null) },
                { c, callType ->
                    screen =
                        Screen.Call(
                            contactUserId = c.userId,
                            contactUsername = c.username,
                            callType = callType,
                            isIncoming = false,
                            incomingSdp = null,
                        )
                },
                { screen = Screen.Payslips },
                { screen = Screen.SchoolDirectory },
                { screen = Screen.Starred },
                { screen = Screen.Settings },
                { screen = Screen.Contacts },
                { screen = Screen.Login },
                onSearchResultSelected = { c, id -> screen = Screen.Chat(contact = c, highlightMessageId = id, draftText = null) },
            )
        is Screen.Payslips -> PayslipsScreen({ screen = Screen.Home })
        is Screen.SchoolDirectory ->
            SchoolDirectoryScreen(
                { c -> screen = Screen.Chat(contact = c, highlightMessageId = null, draftText = null) },
                { screen = Screen.Home },
            )
        is Screen.Starred ->
            StarredScreen(
                { chatId, isGroup, messageId ->
                    starredTarget(context, chatId, isGroup, messageId)?.let { screen = it }
                },
                { screen = Screen.Home },
            )
        is Screen.Contacts ->
            HomeScreen(
                { c -> screen = Screen.Chat(contact = c, highlightMessageId = null, draftText = null) },
                { g -> screen = Screen.GroupChat(group = g, draftText = null, highlightMessageId = null) },
                { screen = Screen.Home },
                { screen = Screen.Settings },
                { screen = Screen.Starred },
            )
        is Screen.Settings ->
            SettingsScreen(
                {
                    // Leaving Settings clears openLinkedDevices, so a notification's
                    // linked-devices request applies only to the first visit.
                    openLinkedDevices = false
                    screen = Screen.Home
                },
                themeVariant,
                onThemeVariantChanged,
                openLinkedDevices,
            )
        is Screen.ShareTarget ->
            ShareTargetScreen(
                s.text,
                { c -> screen = Screen.Chat(contact = c, highlightMessageId = null, draftText = s.text) },
                { g -> screen = Screen.GroupChat(group = g, draftText = s.text, highlightMessageId = null) },
                { screen = Screen.Home },
            )
        is Screen.Chat ->
            ChatScreen(
                s.contact,
                { screen = Screen.Home },
                { callType ->
                    screen =
                        Screen.Call(
                            contactUserId = s.contact.userId,
                            contactUsername = s.contact.username,
                            callType = callType,
                            isIncoming = false,
                            incomingSdp = null,
                        )
                },
                s.highlightMessageId,
                s.draftText,
            )
        is Screen.GroupChat ->
            GroupChatScreen(
                s.group,
                { screen = Screen.Home },
                s.draftText,
                s.highlightMessageId,
                { callType, joinCallId ->
                    screen = Screen.GroupCall(groupId = s.group.groupId, callType = callType, joinCallId = joinCallId)
                },
            )
        is Screen.GroupCall ->
            GroupCallScreen(
                s.groupId,
                s.callType,
                s.joinCallId,
                { screen = Screen.Home },
            )
        is Screen.Call ->
            CallScreen(
                s.contactUserId,
                s.contactUsername,
                s.callType,
                s.isIncoming,
                s.incomingSdp,
                { screen = Screen.Home },
            )
    }

    // An expired version always shows its dialog; a newer version shows it until dismissed.
    val policy = versionPolicy
    // An expired policy, cached or refreshed, forces the dialog regardless of showVersionNotice,
    // and VersionDialog then offers no way to dismiss it.
    val versionExpired = policy != null && policy.isExpired()
    // The version dialog is hidden during calls but returns when the call ends, because the policy
    // state is kept.
    if (policy != null && (versionExpired || showVersionNotice) && !inCall) {
        VersionDialog(policy, versionExpired) { showVersionNotice = false }
    }
    // The other prompts wait while the version dialog is up.
    val versionDialogUp = versionExpired || showVersionNotice
    // None of the prompts below are shown on the sign-in screens.
    val onAuthScreen = screen is Screen.Login || screen is Screen.Register || screen is Screen.RestoreKeys

    // needsBackgroundPush is recomputed on each resume from the notification permission. Any
    // answer, including dismissal, sets backgroundPushHandled. The flag is reset only when a later
    // resume finds the permission granted after the prompt was needed.
    if (!versionDialogUp && needsBackgroundPush && !backgroundPushHandled && !inCall && !onAuthScreen) {
        AlertDialog(
            onDismissRequest = { backgroundPushHandled = true },
            confirmButton = {
                TextButton(
                    onClick = {
                        backgroundPushHandled = true
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                        )
                    },
                ) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { backgroundPushHandled = true }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.background_push_title)) },
            text = { Text(stringResource(R.string.background_push_body)) },
        )
    }

    // The battery prompt queues behind the background-push prompt.
    val backgroundPushPending = needsBackgroundPush && !backgroundPushHandled
    // Example: while the push prompt is needed and unanswered, this prompt waits. Once the user
    // answers it, the battery prompt can show on the same screen, provided the exemption is
    // missing and no snooze from the last seven days is stored.
    if (!versionDialogUp && needsBatteryExemption && !batterySnoozed && !backgroundPushPending && !inCall &&
        !onAuthScreen
    ) {
        // OK, Cancel and dismissal all snooze the prompt for seven days. OK also opens the system
        // exemption request, and if the user grants it, the next resume clears
        // needsBatteryExemption.
        val onBatteryLater: () -> Unit = {
            batterySnoozed = true
            snoozeBatteryPrompt(context)
        }
        AlertDialog(
            onDismissRequest = onBatteryLater,
            confirmButton = {
                TextButton(
                    onClick = {
                        onBatteryLater()
                        context.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    },
                ) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = onBatteryLater) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.battery_prompt_title)) },
            text = { Text(stringResource(R.string.battery_prompt_body)) },
        )
    }
    if (!locked) RemoteSignDialog()
}

// ── BACKGROUND NOTIFICATION LISTENER ────────────────────────────────────────

private fun isBackgroundNotifEnabled(context: Context): Boolean =
    context.getSharedPreferences("fir_settings", Context.MODE_PRIVATE)
        .getBoolean("background_notifications", true)

// ── THEME AND APP ICON SETTINGS ──────────────────────────────────────────────
private fun loadSavedThemeVariant(context: Context): FirThemeVariant {
    // The theme and the battery snooze are stored in fir_prefs, while the icon alias and the
    // background-notification switch are stored in fir_settings. Each key must be read from the
    // file it was written to.
    val key = context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE)
        .getString("theme_variant", null)
    // A missing or unknown name falls back to BLUE. Renaming an enum entry therefore
    // resets every user who had saved that entry.
    return FirThemeVariant.entries.firstOrNull { it.name == key } ?: FirThemeVariant.BLUE
}
private fun saveThemeVariant(context: Context, variant: FirThemeVariant) {
    // apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
    // later loadSavedThemeVariant in the same process sees the new value right away.
    context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE)
        .edit().putString("theme_variant", variant.name).apply()
}
/**
 * Returns "default" when nothing is stored. The elvis operator only satisfies getString's nullable
 * return type.
 */
internal fun getAppIconAlias(context: Context): String =
    context.getSharedPreferences("fir_settings", Context.MODE_PRIVATE)
        .getString("app_icon", "default") ?: "default"

/**
 * Stores the alias, then enables each launcher alias component whose lowercased name contains it
 * and disables the rest. Example: "blue" enables IconBlue, because "iconblue" contains it, and
 * disables IconDefault and IconDark. DONT_KILL_APP applies the change without stopping the running
 * process. Components are named $pkg.activityalias.<name>, so every name in the list must match an
 * alias component.
 */
internal fun setAppIconAlias(context: Context, alias: String) {
    context.getSharedPreferences("fir_settings", Context.MODE_PRIVATE)
        .edit().putString("app_icon", alias).apply()
    val pm = context.packageManager
    val pkg = context.packageName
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

@Composable
fun RecoveryDialogConfirmButton(scope: CoroutineScope, storage: SecureKeyStorage, context: Context, state: MutableState<String?>, dialogState: MutableState<Boolean>) { if (recoveryResultText(state) == null) {
                    // While the text state is null, the click launches cancelRecovery in scope
                    // with that state to fill. Once a text exists, the button only hides the
                    // dialog, matching the two steps of FirApp's inline recovery dialog.
                    TextButton(onClick = { scope.launch { cancelRecovery(storage, context, state) } }, content = cancelRecovery)
                } else TextButton(onClick = { setRecoveryDialogShown(dialogState, false) }, content = recoveryOk) }

/**
 * Hides the dialog through the shown flag without any request.
 */
@Composable
fun RecoveryDialogDismissButton(state: MutableState<Boolean>) { TextButton(onClick = { setRecoveryDialogShown(state, false) }, content = itWasMeRecovery) }

private fun accountDeletionStatus(state: MutableState<AccountDeletionStatus?>): AccountDeletionStatus? { return state.value }

private fun deletionResultText(state: MutableState<String?>): String? { return state.value }

fun noOp() {}

// Without a result message, shows the pending-deletion text plus the confirm hint when confirming is allowed
@Composable
fun DeletionDialogText(detail: String, status: AccountDeletionStatus, state: MutableState<String?>) { val resultText = deletionResultText(state); var info = resultText ?: (stringResource(R.string.deletion_pending_text, detail) + if (status.canConfirm) stringResource(R.string.deletion_pending_confirm) else "")
                    // A result text replaces both the pending text and the confirm hint. Without a
                    // result, the hint is appended only when status.canConfirm is true.
                    Text(info) }

@Composable
fun DeletionDialogConfirmButton(scope: CoroutineScope, storage: SecureKeyStorage, context: Context, state: MutableState<String?>, statusState: MutableState<AccountDeletionStatus?>) { if (deletionResultText(state) == null) {
                    // Before a result, the click builds CancelAccountDeletionLambda(storage,
                    // context, state) and invokes the returned function inside scope. After a
                    // result, setting the status to null removes the dialog.
                    TextButton(onClick = { scope.launch { CancelAccountDeletionLambda(storage, context, state)() } }, content = cancelDeletion)
                } else TextButton(onClick = { setDeletionStatus(statusState, null) }, content = deleteOk) }

/**
 * Clearing the status hides the dialog. Nothing is sent to the server here.
 */
@Composable
fun DeletionDialogDismissButton(state: MutableState<AccountDeletionStatus?>) { TextButton(onClick = { setDeletionStatus(state, null) }, content = itWasMeDeletion) }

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
fun InfoDialogDismissButton(state: MutableState<Boolean>) { TextButton(onClick = { setInfoDialogShown(state, false) }, content = sessionOk) }

private fun versionPolicy(state: MutableState<VersionPolicy.Policy>): VersionPolicy.Policy { return state.value }

private fun timestampValue(state: MutableState<Long>): Long { return state.value }

private fun setTimestampValue(state: MutableState<Long>, value: Long) { state.value = value }

private fun sixthFlag(state: MutableState<Boolean>): Boolean { return state.value }

fun setSixthFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Registers a lifecycle observer on the owner and removes it again when the effect is disposed
fun observeLifecycle(owner: LifecycleOwner, scope: CoroutineScope, context: Context, storage: SecureKeyStorage, state: MutableState<Long>, state1: MutableState<Boolean>, state2: MutableState<Boolean>, state3: MutableState<Boolean>, state4: MutableState<Boolean>, state5: MutableState<Boolean>, state6: MutableState<Boolean>, disposableEffectScope: DisposableEffectScope): DisposableEffectResult { val observer = LifecycleEventObserver { source, event -> onAppLifecycleEvent(scope, context, storage, state, state1, state2, state3, state4, state5, state6, source, event) }
            // Events up to the owner's current state are delivered right after addObserver, so
            // ON_START and ON_RESUME handling runs at registration when the owner is already
            // resumed. The states are forwarded to onAppLifecycleEvent in the same order they
            // arrive.
            owner.lifecycle.addObserver(observer)
            // Returning the scope's onDispose result lets DisposableEffect remove this observer
            // when its key changes or FirApp leaves. Each restart therefore leaves one observer.
            return disposableEffectScope.onDispose { owner.lifecycle.removeObserver(observer) } }

fun onAppLifecycleEvent(
    scope: CoroutineScope,
    context: Context,
    storage: SecureKeyStorage,
    lastForegroundAt: MutableState<Long>,
    isOnline: MutableState<Boolean>,
    serviceError: MutableState<Boolean>,
    showNotificationPrompt: MutableState<Boolean>,
    promptForBackgroundStart: MutableState<Boolean>,
    showBatteryOptPrompt: MutableState<Boolean>,
    showFirstLaunchBatteryPrompt: MutableState<Boolean>,
    _lifecycleOwner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // Refresh the session when resuming more than 30 minutes after the last refresh.
    if (event == Lifecycle.Event.ON_RESUME) {
        val now = System.currentTimeMillis()
        // Example: a resume 31 minutes after the stored time gives 1,860,000 ms > 1,800,000 ms, so
        // upkeep runs. A resume at exactly 30 minutes does not.
        if (now - lastForegroundAt.value > 30 * 60_000L) {
            // The time is updated when upkeep starts, not when it succeeds, so a failed attempt
            // waits another 30 minutes.
            lastForegroundAt.value = now
            scope.launch {
                foregroundObserverSession(context, isOnline, serviceError)
            }
        }
    }

    // App lock follows foreground/background transitions
    if (event == Lifecycle.Event.ON_START) {
        // ON_START and ON_STOP are each handled by two separate blocks. AppLock is told before
        // SocketManager and ActiveChatRegistry.
        ro.lorrevel.messenger.security.AppLock.onForeground(context)
    }

    if (event == Lifecycle.Event.ON_STOP) {
        ro.lorrevel.messenger.security.AppLock.onBackground()
    }
    // Socket activity and active-chat tracking follow the foreground state
    if (event == Lifecycle.Event.ON_START) {
        // handleIncomingCall checks this foreground flag, so socket call invites are ignored
        // between ON_STOP and the next ON_START.
        SocketManager.setAppActive(true)
        ro.lorrevel.messenger.network.ActiveChatRegistry.setAppInForeground(true)
    }
    if (event == Lifecycle.Event.ON_STOP) {
        SocketManager.setAppActive(false)
        ro.lorrevel.messenger.network.ActiveChatRegistry.setAppInForeground(false)
    }

    // Re-check notification permission on resume
    if (event == Lifecycle.Event.ON_RESUME) {
        val wasShowing = showNotificationPrompt.value
        val nowMissing = !hasNotificationPermission(context)
        // showNotificationPrompt is FirApp's needsBackgroundPush, so a missing permission brings
        // back the condition for the push prompt on every resume.
        showNotificationPrompt.value = nowMissing
        // Permission was just granted: reset the prompt's dismissed flag
        if (wasShowing && !nowMissing) {
            // Example: the prompt was needed, the user grants the permission in system settings,
            // and on return needsBackgroundPush turns false and backgroundPushHandled resets to
            // false. A later revocation then prompts again.
            promptForBackgroundStart.value = false
        }

        // Re-check the battery-optimization exemption on every resume
        val wasBatteryShowing = showBatteryOptPrompt.value
        val nowBatteryMissing = !hasBatteryOptimizationExemption(context)
        // showBatteryOptPrompt is FirApp's needsBatteryExemption. It is recomputed from
        // PowerManager on every resume.
        showBatteryOptPrompt.value = nowBatteryMissing
        // Exemption was just granted: follow the snooze state for the battery prompt
        if (wasBatteryShowing && !nowBatteryMissing) {
            // showFirstLaunchBatteryPrompt is FirApp's batterySnoozed, so the in-memory flag is
            // resynced with the time stored in fir_prefs.
            showFirstLaunchBatteryPrompt.value = batteryPromptSnoozed(context)
        }

        // Ensure persistent connection when app returns to foreground
        val authToken = storage.getAuthToken()
        // Connection work happens only with a stored token. Each resume reconnects the socket,
        // starts the keep-alive service and runs maintainSessions on the IO dispatcher within
        // scope.
        if (authToken != null) {
            SocketManager.connect(authToken)
            SocketKeepAliveService.start(context)
            scope.launch(Dispatchers.IO) {
                maintainSessions(context)
            }
        }
    }
}

/**
 * Registers a socket call-invite listener for as long as FirApp is composed and marks through
 * ActiveChatRegistry that the activity handles calls live. The flag is only true while the
 * listener is registered: it is set after adding, and on dispose it is cleared before removal.
 */
fun DisposableEffectScope.registerIncomingCallListener(
    context: Context,
    currentScreen: MutableState<Screen>,
    scope: CoroutineScope,
    storage: SecureKeyStorage
): DisposableEffectResult {
    // One lambda instance is kept, so removeIncomingCallListener receives the same object that was
    // added.
    val listener: (org.json.JSONObject) -> Unit = { data ->
        handleIncomingCall(context, currentScreen, scope, storage, data)
    }
    SocketManager.addIncomingCallListener(listener)
    ro.lorrevel.messenger.network.ActiveChatRegistry.setMainActivityHandlesCallsLive(true)
    return onDispose {
        ro.lorrevel.messenger.network.ActiveChatRegistry.setMainActivityHandlesCallsLive(false)
        SocketManager.removeIncomingCallListener(listener)
    }
}

/**
 * Turns a socket call invite into an incoming Call screen. The checks run in order: foreground,
 * caller id, offer authentication, delivery acknowledgement, then the open-call check. A verified
 * invite is therefore acknowledged even when an open call makes it ignored. An invite that arrives
 * in the background or fails verification is neither acknowledged nor shown here.
 */
fun handleIncomingCall(
    context: Context,
    currentScreen: MutableState<Screen>,
    scope: CoroutineScope,
    storage: SecureKeyStorage,
    data: org.json.JSONObject
) {
    // Only handle call invites while the app is in foreground
    if (!ro.lorrevel.messenger.network.ActiveChatRegistry.isAppInForeground()) return
    // An invite without fromUserId is dropped silently.
    val fromUserId = data.optStringOrNull("fromUserId") ?: return
    val sdp = data.optString("sdp")
    val rawType = data.optString("callType")
    // A missing or blank callType becomes "audio", the same default initialScreen uses for call
    // intents.
    val callType = if (rawType.isBlank()) "audio" else rawType
    // Reject incoming calls whose auth tag doesn't verify
    val authTag = data.optStringOrNull("auth")
    // verifyOffer receives the normalized callType and the sdp as read. A missing auth value is
    // passed on as null.
    if (!ro.lorrevel.messenger.call.CallAuth.verifyOffer(context, fromUserId, callType, sdp, authTag)) {
        return
    }
    // Acknowledge to server that callee received the invite
    val callId = data.optStringOrNull("callId")
    // callId may be null and is passed on unchanged.
    SocketManager.acknowledgeCallDelivered(callId)
    // Ignore the invite if a call screen is already open
    val current = currentScreen.value
    if (current is Screen.Call || current is Screen.GroupCall) return
    // The caller's user id doubles as the display name here. updateCallerName runs afterwards in
    // scope with the same screen state.
    currentScreen.value = Screen.Call(
        fromUserId,
        fromUserId,
        callType,
        true,
        sdp
    )
    scope.launch {
        updateCallerName(storage, fromUserId, context, currentScreen)
    }
}

/**
 * Handles back for callers that hold the screen state. Sign-up and key restore go to Login, call
 * screens stay as they are, and everything else goes to Home.
 */
fun navigateBack(currentScreen: MutableState<Screen>) {
    val current = currentScreen.value
    currentScreen.value = when (current) {
        is Screen.Register -> Screen.Login
        is Screen.RestoreKeys -> Screen.Login
        // Call screens are left as they are
        is Screen.Call -> current
        is Screen.GroupCall -> current
        else -> Screen.Home
    }
}

/**
 * Login, registration and key restore all finish the same way: SessionManager.onLoggedIn, then the
 * keep-alive service, then Home.
 */
fun onLoginSuccess(context: Context, currentScreen: MutableState<Screen>) {
    SessionManager.onLoggedIn()
    SocketKeepAliveService.start(context)
    currentScreen.value = Screen.Home
}

fun openRegister(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Register
}

fun openRestoreKeys(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.RestoreKeys
}

fun onRegisterSuccess(context: Context, currentScreen: MutableState<Screen>) {
    SessionManager.onLoggedIn()
    SocketKeepAliveService.start(context)
    currentScreen.value = Screen.Home
}

fun backFromRegister(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Login
}

fun onRestoreKeysSuccess(context: Context, currentScreen: MutableState<Screen>) {
    SessionManager.onLoggedIn()
    SocketKeepAliveService.start(context)
    currentScreen.value = Screen.Home
}

fun backFromRestoreKeys(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Login
}

fun homeOpenChat(currentScreen: MutableState<Screen>, contact: Contact) {
    currentScreen.value = Screen.Chat(contact)
}

fun homeOpenGroupChat(currentScreen: MutableState<Screen>, group: Group) {
    currentScreen.value = Screen.GroupChat(group)
}

fun homeOpenMessage(currentScreen: MutableState<Screen>, contact: Contact, messageId: String) {
    currentScreen.value = Screen.Chat(contact, messageId)
}

fun homeOpenContacts(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Contacts
}

fun homeLogout(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Login
}

fun homeOpenSettings(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Settings
}

fun homeOpenStarred(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Starred
}

fun homeOpenSchoolDirectory(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.SchoolDirectory
}

fun homeOpenPayslips(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Payslips
}

fun contactsBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun contactsOpenChat(currentScreen: MutableState<Screen>, contact: Contact) {
    currentScreen.value = Screen.Chat(contact)
}

fun starredBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

// Opens the conversation (direct or group) that holds the given message
fun starredOpenMessage(
    context: Context,
    currentScreen: MutableState<Screen>,
    conversationId: String,
    isGroup: Boolean,
    messageId: String
) {
    // A direct chat is found by scanning all stored contacts for the userId, and a group by
    // GroupsRepository.getGroup. When neither is stored, the screen is left unchanged.
    if (!isGroup) {
        val contact = ContactsRepository(context).getAllContacts().firstOrNull { it.userId == conversationId }
        if (contact != null) {
            currentScreen.value = Screen.Chat(contact, messageId)
        }
    } else {
        val group = GroupsRepository(context).getGroup(conversationId)
        if (group != null) {
            currentScreen.value = Screen.GroupChat(group, highlightMessageId = messageId)
        }
    }
}

fun directoryBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun directoryOpenChat(currentScreen: MutableState<Screen>, contact: Contact) {
    currentScreen.value = Screen.Chat(contact)
}

fun directoryOpenGroupChat(currentScreen: MutableState<Screen>, group: Group) {
    currentScreen.value = Screen.GroupChat(group)
}

fun directoryLogout(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Login
}

fun directoryOpenSettings(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Settings
}

fun payslipsBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun dismissAndGoHome(visible: MutableState<Boolean>, currentScreen: MutableState<Screen>) {
    visible.value = false
    currentScreen.value = Screen.Home
}

fun shareToContact(screen: Screen, currentScreen: MutableState<Screen>, contact: Contact) {
    // screen must be a Screen.ShareTarget, or the cast throws ClassCastException. Its text becomes
    // the chat draft.
    currentScreen.value = Screen.Chat(contact, draftText = (screen as Screen.ShareTarget).text)
}

fun shareToGroup(screen: Screen, currentScreen: MutableState<Screen>, group: Group) {
    // Same precondition as shareToContact, with the shared text passed as the group chat's draft.
    currentScreen.value = Screen.GroupChat(group, (screen as Screen.ShareTarget).text)
}

fun shareTargetBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun chatBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun chatStartCall(screen: Screen, currentScreen: MutableState<Screen>, callType: String) {
    // screen must be a Screen.Chat, or the cast throws ClassCastException. The call is outgoing,
    // placed to that chat's contact.
    val chat = screen as Screen.Chat
    currentScreen.value = Screen.Call(chat.contact.userId, chat.contact.username, callType, false)
}

fun groupChatBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun groupChatStartCall(screen: Screen, currentScreen: MutableState<Screen>, callType: String, groupCallId: String?) {
    // screen must be a Screen.GroupChat, or the cast throws. A null groupCallId is passed through
    // as is.
    currentScreen.value = Screen.GroupCall((screen as Screen.GroupChat).group.groupId, callType, groupCallId)
}

// Returns to the group's chat after a group call, or Home if the group is gone
fun groupCallEnded(context: Context, screen: Screen, currentScreen: MutableState<Screen>) {
    // screen must be a Screen.GroupCall, or the cast throws. The group is looked up again because
    // it may no longer be stored.
    val group = GroupsRepository(context).getGroup((screen as Screen.GroupCall).groupId)
    currentScreen.value = if (group != null) Screen.GroupChat(group) else Screen.Home
}

fun callEnded(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun dismissVersionWarning(context: Context, showVersionWarning: MutableState<Boolean>) {
    // Hides the warning, then records through VersionPolicy.markWarned that it was shown.
    showVersionWarning.value = false
    VersionPolicy.markWarned(context)
}

fun dismissNotificationPrompt(notificationPromptDismissed: MutableState<Boolean>) {
    notificationPromptDismissed.value = true
}

@Composable
fun NotificationSettingsButton(context: Context, notificationPromptDismissed: MutableState<Boolean>) {
    // Marks the prompt dismissed before opening the system notification settings for this package.
    // The action and extra strings equal Settings.ACTION_APP_NOTIFICATION_SETTINGS and
    // Settings.EXTRA_APP_PACKAGE.
    TextButton(onClick = {
        notificationPromptDismissed.value = true
        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
        context.startActivity(intent)
    }) {
        Text("Setări")
    }
}

@Composable
fun NotificationLaterButton(notificationPromptDismissed: MutableState<Boolean>) {
    TextButton(onClick = { notificationPromptDismissed.value = true }) {
        Text("Mai târziu")
    }
}

internal fun onUnlockResult(locked: MutableState<Boolean>, result: ActivityResult) {
    // Receives the device-credential result, and prompting is cleared first in every case.
    // RESULT_OK unlocks AppLock. Anything else, including backing out of the prompt, sets the
    // local flag again so LockScreen shows its unlock button.
    AppLock.setPrompting(false)
    if (result.resultCode == Activity.RESULT_OK) AppLock.unlocked() else setLockState(locked, true)
}

internal fun launchDeviceCredential(
    context: Context,
    launch: ManagedActivityResultLauncher<Intent, ActivityResult>,
    locked: MutableState<Boolean>,
) {
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val intent = km.createConfirmDeviceCredentialIntent(
        context.getString(R.string.unlock_fir), null,
    )
    if (intent == null) {
        // No secure lock configured on the device — nothing to gate with.
        AppLock.unlocked()
    } else {
        // Clear the lock state while the system prompt is shown; prompting is cleared on the result.
        setLockState(locked, false)
        // Prompting is set before the launch and cleared in onUnlockResult, so it stays on for the
        // whole time the system prompt is up.
        AppLock.setPrompting(true)
        launch.launch(intent)
    }
}

/** Sends the task to the background when the context is an Activity. */
internal fun sendToBackground(context: Context) {
    (context as? Activity)?.moveTaskToBack(true)
}

internal fun runAction(action: () -> Unit) {
    action()
}

// ===== Versiune ================================================================

/** Update dialog; once [expired] it can no longer be dismissed. */
@Composable
private fun VersionDialog(policy: Policy, expired: Boolean, onLater: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val downloading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A null daysLeft counts as 0, which selects the within-a-day text in dialogBody.
    val days = policy.daysLeft() ?: 0
    // Before the deadline the dialog can be dismissed.
    val onDismiss = remember(expired, onLater) {
        { onLaterClick(expired, onLater) }
    }

    // Once expired, back presses and outside taps are blocked, and onDismiss ignores them too.
    // Only the update button remains.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { dialogConfirmButton(scope, context, policy, downloading, error) },
        // "Later" only before the deadline. After the deadline there's only the update.
        dismissButton = if (expired) null else ({ laterButton(onLater, downloading) }),
        title = { dialogTitle(expired) },
        text = { dialogBody(expired, policy, days, downloading, error) },
        properties = DialogProperties(dismissOnBackPress = !expired, dismissOnClickOutside = !expired),
    )
}

private fun isDownloading(state: MutableState<Boolean>): Boolean = state.value

internal fun setDownloading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessage(state: MutableState<String?>): String? = state.value

@Composable
private fun dialogConfirmButton(
    scope: CoroutineScope, context: Context, policy: Policy,
    downloading: MutableState<Boolean>, error: MutableState<String?>,
) = run {
    // downloading and error are not keys. The remembered lambda still works because it reads the
    // same remembered MutableState objects from VersionDialog.
    val onClick = remember(scope, context, policy) {
        { onConfirmClick(scope, downloading, error, context, policy) }
    }
    TextButton(
        onClick = onClick,
        enabled = !isDownloading(downloading),
    ) { Text(stringResource(R.string.update_action)) }
}

private fun onConfirmClick(
    scope: CoroutineScope, downloading: MutableState<Boolean>, error: MutableState<String?>,
    context: Context, policy: Policy,
) {
    // Downloading is set before the coroutine starts, which disables both buttons from the next
    // recomposition. Any earlier error is cleared at the same time.
    setDownloading(downloading, true)
    setDialogMessage(error, null)
    scope.launch {
        val setError: (String) -> Unit = {
            setDialogMessage(error, it)
            setDownloading(downloading, false)
        }
        // Every outcome ends with downloading false. Each failure also sets an error text under
        // the message, and a download failure shows only the first 120 characters of its message.
        when (val result = UpdateManager.downloadAndInstall(context, policy.apkFileName)) {
            // downloading is turned off here, so the button is usable again if the installer is
            // cancelled.
            UpdateManager.Result.StartedInstall -> setDownloading(downloading, false) // the system installer will take over
            // Example: sizeBytes 48,700,000 shows about 48 MB. Integer division by 1,000,000
            // rounds down.
            UpdateManager.Result.NeedStorage ->
                setError("Nu ai spațiu suficient pe stocare pentru a descărca (~${policy.sizeBytes / 1_000_000} MB).")
            is UpdateManager.Result.DownloadFailed ->
                setError("Descărcarea a eșuat (${result.message.take(120)}). Mai încearcă sau verifică rețeaua.")
            UpdateManager.Result.InstallRejected ->
                setError("Trebuie să permiți instalarea din această sursă, apoi încearcă din nou.")
        }
    }
}

@Composable
private fun dialogTitle(expired: Boolean) = run {
    Text(
        stringResource(
            if (expired) {
                R.string.update_fir
            } else {
                R.string.update_soon_title
            },
        ),
    )
}

@Composable
private fun dialogBody(
    expired: Boolean, policy: Policy, days: Int,
    downloading: MutableState<Boolean>, error: MutableState<String?>,
) {
    Column {
        Text(
            when {
                expired -> stringResource(R.string.update_expired_text, policy.latestVersionName)
                // Example: days 0 or 1 gives update_within_day. Days 5 gives the plural resource,
                // where 5 both chooses the plural form and fills the first argument, followed by
                // the version name.
                days <= 1 -> stringResource(R.string.update_within_day, policy.latestVersionName)
                else -> pluralStringResource(
                    R.plurals.update_within_days, days, days, policy.latestVersionName,
                )
            },
        )
        // The progress bar shows only during a download, and the error text only when set.
        // setError clears downloading together with setting the text.
        if (isDownloading(downloading)) {
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        val message = errorMessage(error)
        if (message != null) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = MaterialTheme.colorScheme.error)
        }
    }
}

internal fun onLaterClick(expired: Boolean, onLater: () -> Unit) = run {
    // Ignores the request once expired, so no dismissal path that goes through here can close an
    // expired dialog.
    if (!expired) {
        onLater()
    }
}

@Composable
private fun versionDialogConfirmButton(onConfirm: () -> Unit, downloading: MutableState<Boolean>) {
    // Uses the same enabled rule as dialogConfirmButton, reading the downloading flag through
    // readFlag.
    TextButton(onClick = onConfirm, enabled = !readFlag(downloading)) { Text(stringResource(R.string.update_action)) }
}

private fun batteryPromptSnoozed(context: Context): Boolean {
    // A missing value reads as 0, so the difference is the whole current time and the prompt is
    // not snoozed. Example: a snooze 6 days ago gives 518,400,000 ms < 604,800,000 ms, so it is
    // still snoozed. A snooze 8 days ago gives 691,200,000 ms, so it is not. A stored time later
    // than now gives a negative difference and counts as snoozed.
    val snoozedAt = context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE)
        .getLong("battery_prompt_snoozed_at", 0L)
    // Snooze expires after 7 days
    return System.currentTimeMillis() - snoozedAt < 7L * 24 * 60 * 60 * 1000
}

/**
 * Stores the current wall-clock time with apply(). The seven-day window is measured from this
 * moment.
 */
private fun snoozeBatteryPrompt(context: Context) =
    context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE).edit()
        .putLong("battery_prompt_snoozed_at", System.currentTimeMillis()).apply()

/**
 * Builds the same intent FirApp creates inline for the battery prompt's OK button. The package:
 * URI names this app as the one asking for the exemption.
 */
private fun batteryExemptionIntent(context: Context) =
    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))

/** True when the runtime POST_NOTIFICATIONS permission is granted (always true before API 33). */
private fun hasNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/**
 * True when this app is already exempt from battery optimisation.
 */
private fun hasBatteryOptimizationExemption(context: Context): Boolean {
    // PowerManager reports whether this package is exempt from battery optimization.
    // onAppLifecycleEvent asks on every resume.
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(context.packageName)
}

/**
 * Looks up a username by user id with an authenticated GET against ServerConfig.lookupUrl, on the
 * IO dispatcher. Uri.encode percent-encodes the id so it stays a single path segment.
 */
internal suspend fun fetchUsernameForUserId(authToken: String, userId: String): String? = withContext(Dispatchers.IO) {
    try {
        val conn = URL("${ServerConfig.lookupUrl}/users/lookup-id/${Uri.encode(userId)}")
            .openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $authToken")
        // Each timeout is 8000 ms, one for connecting and one per read. When one expires, the
        // exception is caught below and the result is null.
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        // Any status other than 200 returns null without reading the body.
        if (conn.responseCode != 200) return@withContext null
        // A missing or blank username field also gives null, so callers see the same null for
        // every kind of failure.
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("username").ifBlank { null }
    } catch (_: Exception) { null }
}


/** Reads the current value of a Boolean state. */
private fun readFlag(state: State<Boolean>): Boolean = state.value

/** Reads the current value of a Boolean state. */
private fun readStateFlag(state: State<Boolean>): Boolean = state.value

private fun setScreen(state: MutableState<Screen>, v: Screen) { state.value = v }

private fun setVersionText(state: MutableState<String>, v: String) { state.value = v }

private fun setMessage(state: MutableState<String>, v: String) { state.value = v }

private fun setPolicy(state: MutableState<VersionPolicy.Policy>, v: VersionPolicy.Policy) { state.value = v }

private fun setDeletionStatus(state: MutableState<AccountDeletionStatus?>, v: AccountDeletionStatus?) { state.value = v }

private fun setText(state: MutableState<String>, v: String) { state.value = v }

private fun setLockState(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun setDialogMessage(state: MutableState<String?>, v: String?) { state.value = v }

@Composable
private fun laterButton(onLater: () -> Unit, downloading: MutableState<Boolean>) {
    // Later is disabled during a download, just like the update button.
    TextButton(onClick = onLater, enabled = !isDownloading(downloading), content = later)
}

/** Session upkeep after a long time in the background; records whether it went through. */
private suspend fun foregroundObserverSession(context: Context, isOnline: MutableState<Boolean>, serviceError: MutableState<Boolean>) {
    // Success sets isOnline and clears serviceError. A thrown exception only sets serviceError and
    // leaves isOnline as it was.
    try {
        maintainSessions(context)
        isOnline.value = true
        serviceError.value = false
    } catch (_: Exception) {
        serviceError.value = true
    }
}

/** The chat (direct or group) holding a starred message, or null when it is no longer stored. */
private fun starredTarget(context: Context, conversationId: String, isGroup: Boolean, messageId: String): Screen? =
    if (!isGroup) {
        // A direct chat is found by scanning all stored contacts for the userId, and a group by
        // GroupsRepository.getGroup. Either way, the message id becomes highlightMessageId. A null
        // result keeps FirApp on the Starred screen.
        ContactsRepository(context).getAllContacts().firstOrNull { it.userId == conversationId }
            ?.let { Screen.Chat(it, highlightMessageId = messageId) }
    } else {
        GroupsRepository(context).getGroup(conversationId)?.let { Screen.GroupChat(it, highlightMessageId = messageId) }
    }

/**
 * Shown instead of the app while [AppLock] is locked. Unlock asks for the device credential; back
 * sends the app to the background.
 */
@Composable
fun LockScreen() {
    // The local locked state is separate from AppLock.locked. It only controls whether the unlock
    // button is offered on this screen.
    val context = LocalContext.current
    // True while the unlock button is offered; cleared while the system prompt is up.
    val locked = remember { mutableStateOf(true) }
    // Results of the credential prompt arrive in onUnlockResult, which either unlocks AppLock or
    // offers the button again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onUnlockResult(locked, result)
    }
    // Back never reaches the screens underneath. It moves the whole task to the background, and
    // the lock stays in place.
    BackHandler { sendToBackground(context) }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.fir_locked), style = MaterialTheme.typography.titleLarge)
            // The button is hidden between the launch and the result, so it cannot be tapped again
            // while the system prompt is up.
            if (locked.value) {
                Button(
                    onClick = { runAction { launchDeviceCredential(context, launcher, locked) } },
                    modifier = Modifier.padding(top = 24.dp),
                    content = unlock,
                )
            }
        }
    }
}
