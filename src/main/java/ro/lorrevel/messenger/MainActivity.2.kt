package ro.lorrevel.messenger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateUtils
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.call.CallScreen
import ro.lorrevel.messenger.call.GroupCallScreen
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.model.AccountDeletionStatus
import ro.lorrevel.messenger.network.PendingMessageWorker
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SessionManager
import ro.lorrevel.messenger.network.VersionPolicy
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
import ro.lorrevel.messenger.ui.theme.FirThemeVariant

@Composable
fun FirApp(
    initialIntent: Intent? = null,
    themeVariant: FirThemeVariant = FirThemeVariant.BLUE,
    onThemeVariantChanged: (FirThemeVariant) -> Unit = {},
) {
    val context = LocalContext.current
    val storage = remember { SecureKeyStorage(context) }
    // The launch intent decides the first screen.
    var screen by remember { mutableStateOf<Screen>(initialScreen(context, storage, initialIntent)) }

    val inCall = screen is Screen.Call || screen is Screen.GroupCall

    // Leaving a call screen restores the activity's normal lock-screen behaviour.
    LaunchedEffect(inCall) {
        // The effect also runs on first composition, so the lock-screen behaviour is reset at
        // start when not in a call.
        if (!inCall) (context as? Activity)?.leaveLockScreen()
    }

    val appLocked by AppLock.locked.collectAsState()
    // The lock screen never covers an active call.
    val locked = appLocked && !inCall
    // Startup dialogs wait while the app is locked or a call screen is showing.
    val dialogsBlocked = locked || inCall

    // Shown once when the app was opened from our own recovery-alert notification.
    var showRecoveryDialog by remember {
        mutableStateOf(
            initialIntent != null &&
                initialIntent.getBooleanExtra("recovery_alert", false) &&
                MessageNotifier.isOurLaunch(context, initialIntent)
        )
    }
    // The flag stays set while blocked or on the login screen, so the dialog appears once those
    // clear.
    if (showRecoveryDialog && screen !is Screen.Login && !dialogsBlocked) {
        // This state is remembered inside the if, so it resets to null whenever the dialog leaves
        // composition.
        var recoveryResult by remember { mutableStateOf<String?>(null) }
        val appScope = rememberCoroutineScope()
        AlertDialog(
            onDismissRequest = { showRecoveryDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (recoveryResult != null) {
                            showRecoveryDialog = false
                        } else {
                            appScope.launch {
                                val token = storage.getAuthToken()
                                recoveryResult =
                                    try {
                                        // A missing token is reported with the same error text as
                                        // a server failure.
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
    val loggedIn = screen !is Screen.Login
    // Keyed on loggedIn, so the check reruns only when login state flips, not on moves between
    // logged-in screens.
    LaunchedEffect(loggedIn) {
        if (!loggedIn) return@LaunchedEffect
        val token = storage.getAuthToken() ?: return@LaunchedEffect
        pendingDeletion =
            try {
                // An unsuccessful response has no body, so it leaves no dialog, the same as a
                // status that isn't pending.
                RetrofitClient.api.accountDeletionStatus("Bearer $token").body()?.takeIf { it.pending }
            } catch (_: Exception) { /* best-effort; don't block the app */
                null
            }
    }
    // The status is kept while dialogs are blocked, so the gate reappears once they are unblocked.
    pendingDeletion?.takeIf { !dialogsBlocked }?.let { deletionStatus ->
        var dialogError by remember { mutableStateOf<String?>(null) }
        val gateScope = rememberCoroutineScope()
        // If the due date can't be formatted, a fixed 20-day text is used.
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
                            // Without a token the tap does nothing and shows no error.
                            val token = storage.getAuthToken() ?: return@launch
                            try {
                                val response = RetrofitClient.api.cancelDeletion("Bearer $token")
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
                        // Cancel only hides the dialog locally. It is checked again the next time
                        // loggedIn turns true.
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

    // The pending-login prompts wait behind the deletion gate and the lock and call blocks.
    if (pendingDeletion == null && !dialogsBlocked) {
        PendingLoginsHost(loggedIn)
    }

    // Opened from our own notification asking to show the linked devices in Settings.
    var openLinkedDevices by remember {
        mutableStateOf(
            initialIntent != null &&
                initialIntent.getBooleanExtra("open_linked_devices", false) &&
                MessageNotifier.isOurLaunch(context, initialIntent)
        )
    }
    var needsBackgroundPush by remember { mutableStateOf(false) }
    var backgroundPushHandled by remember { mutableStateOf(false) }
    var needsBatteryExemption by remember { mutableStateOf(false) }
    // The snooze is read from persistent storage, so a snoozed prompt stays hidden across
    // launches.
    var batterySnoozed by remember { mutableStateOf(batteryPromptSnoozed(context)) }
    val resumeScope = rememberCoroutineScope()

    val sessionExpired by SessionManager.sessionExpired.collectAsState()
    var showSessionExpired by remember { mutableStateOf(false) }
    LaunchedEffect(sessionExpired) {
        // Stray 401s on the sign-up and key-restore screens don't jump to login.
        if (sessionExpired && screen !is Screen.Register && screen !is Screen.RestoreKeys) {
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

    // The cached policy lets an expired version be enforced before the first fetch completes.
    var versionPolicy by remember { mutableStateOf(VersionPolicy.cached(context)) }
    var lastVersionCheck by remember { mutableStateOf(0L) }
    var showVersionNotice by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
                val now = SystemClock.elapsedRealtime()
                // A zero timestamp means no check yet, so the first resume always fetches. After
                // that, fetches are at least an hour apart on the monotonic clock: a resume 10
                // minutes after a check skips, one 60 minutes after fetches. The time is stored
                // before the fetch, so a failed fetch also waits the full hour.
                if (lastVersionCheck == 0L || now - lastVersionCheck >= DateUtils.HOUR_IN_MILLIS) {
                    lastVersionCheck = now
                    resumeScope.launch {
                        val fetched = VersionPolicy.fetch(context) ?: return@launch
                        versionPolicy = fetched
                        // Every successful fetch resets this, so a dismissed update notice comes
                        // back on the next hourly fetch while an update is still available.
                        showVersionNotice = fetched.updateAvailable
                    }
                }
                // The version check above runs even when logged out. The permission prompts below
                // are evaluated only with a stored token.
                if (storage.getAuthToken() == null) return@LifecycleEventObserver
                // This is re-evaluated on each resume until the user answers. Enabling
                // notifications in system settings and returning clears the need on its own.
                if (!backgroundPushHandled) {
                    needsBackgroundPush = !NotificationManagerCompat.from(context).areNotificationsEnabled()
                }
                if (!batterySnoozed) {
                    val powerManager = context.getSystemService(PowerManager::class.java)
                    needsBatteryExemption =
                        powerManager?.isIgnoringBatteryOptimizations(context.packageName) == false
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    LaunchedEffect(Unit) {
        val token = storage.getAuthToken() ?: return@LaunchedEffect
        val userId = storage.getUserId() ?: return@LaunchedEffect
        // This runs in its own scope rather than the composition's, so it continues after FirApp
        // leaves composition. It is skipped unless both a token and a user id are stored.
        CoroutineScope(Dispatchers.IO).launch {
            MessageNotifier.syncPending(context, token, userId)
        }
    }
    LaunchedEffect(Unit) {
        if (storage.getAuthToken() != null) {
            // This covers an already-logged-in start. The login, register and restore callbacks
            // enqueue it for fresh sign-ins.
            PendingMessageWorker.enqueue(context)
        }
    }

    val intentScope = rememberCoroutineScope()
    DisposableEffect(Unit) {
        // Intents delivered while the activity is running switch the screen as well.
        val activity = context as? ComponentActivity
        val listener =
            Consumer<Intent> { intent ->
                intentScope.launch { screen = initialScreen(context, storage, intent) }
            }
        activity?.addOnNewIntentListener(listener)
        onDispose {
            activity?.removeOnNewIntentListener(listener)
        }
    }

    // Returning here skips the screens and every dialog below while locked. The effects above stay
    // registered, so resume checks, the session-expiry switch and new intents keep updating state
    // under the lock screen.
    if (locked) {
        LockScreen()
        return
    }

    // Back on Home or Login isn't intercepted, so the system default applies. The sign-up and
    // restore screens return to Login, and every other screen returns to Home.
    BackHandler(enabled = screen !is Screen.Home && screen !is Screen.Login) {
        screen =
            if (screen is Screen.Register || screen is Screen.RestoreKeys) Screen.Login else Screen.Home
    }

    when (val s = screen) {
        is Screen.Login ->
            LoginScreen(
                {
                    PendingMessageWorker.enqueue(context)
                    screen = Screen.Home
                },
                { screen = Screen.Register },
                { screen = Screen.RestoreKeys },
            )
        is Screen.Register ->
            RegisterScreen(
                {
                    PendingMessageWorker.enqueue(context)
                    screen = Screen.Home
                },
                { screen = Screen.Login },
            )
        is Screen.RestoreKeys ->
            RestoreKeysScreen(
                {
                    PendingMessageWorker.enqueue(context)
                    screen = Screen.Home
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
                            contactUserId = c.id,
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
                    // Clearing this lets later visits to Settings open normally instead of on
                    // linked devices.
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
                            contactUserId = s.contact.id,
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
                    screen = Screen.GroupCall(groupId = s.group.id, callType = callType, joinCallId = joinCallId)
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
    // Dismissing clears only the notice flag, so an expired version's dialog can't be closed.
    val versionExpired = policy != null && policy.isExpired()
    if (policy != null && (versionExpired || showVersionNotice) && !inCall) {
        VersionDialog(policy, versionExpired) { showVersionNotice = false }
    }
    // The other prompts wait while the version dialog is up.
    val versionDialogUp = versionExpired || showVersionNotice
    val onAuthScreen = screen is Screen.Login || screen is Screen.Register || screen is Screen.RestoreKeys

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
    // The battery prompt also waits behind the version dialog, any call screen and the auth
    // screens.
    if (!versionDialogUp && needsBatteryExemption && !batterySnoozed && !backgroundPushPending && !inCall &&
        !onAuthScreen
    ) {
        // Every way out of the battery prompt, including OK, snoozes it both in state and in
        // persistent storage.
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
}
