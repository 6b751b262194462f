package ro.lorrevel.messenger

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.network.SessionManager
import ro.lorrevel.messenger.network.SocketKeepAliveService
import ro.lorrevel.messenger.network.SocketManager
import ro.lorrevel.messenger.network.VersionPolicy
import ro.lorrevel.messenger.network.optStringOrNull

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
        // 30 * 60_000L is 1,800,000 ms, so a resume at 10:00 then 10:20 refreshes at most once.
        // The timestamp is stored before the launch so quick repeated resumes don't start
        // overlapping refreshes.
        if (now - lastForegroundAt.value > 30 * 60_000L) {
            lastForegroundAt.value = now
            scope.launch {
                foregroundObserverSession(context, isOnline, serviceError)
            }
        }
    }

    // App lock follows foreground/background transitions
    if (event == Lifecycle.Event.ON_START) {
        ro.lorrevel.messenger.security.AppLock.onForeground(context)
    }

    if (event == Lifecycle.Event.ON_STOP) {
        ro.lorrevel.messenger.security.AppLock.onBackground()
    }
    // Socket activity and active-chat tracking follow the foreground state
    if (event == Lifecycle.Event.ON_START) {
        SocketManager.setAppActive(true)
        ro.lorrevel.messenger.network.ActiveChatRegistry.setAppInForeground(true)
    }
    if (event == Lifecycle.Event.ON_STOP) {
        SocketManager.setAppActive(false)
        ro.lorrevel.messenger.network.ActiveChatRegistry.setAppInForeground(false)
    }

    // Re-check notification permission on resume
    if (event == Lifecycle.Event.ON_RESUME) {
        // The old value must be read before it is overwritten below, so that a missing-to-granted
        // change can be detected.
        val wasShowing = showNotificationPrompt.value
        val nowMissing = !hasNotificationPermission(context)
        showNotificationPrompt.value = nowMissing
        // Permission was just granted: reset the prompt's dismissed flag
        if (wasShowing && !nowMissing) {
            promptForBackgroundStart.value = false
        }

        // Re-check the battery-optimization exemption on every resume
        val wasBatteryShowing = showBatteryOptPrompt.value
        // Same capture-before-overwrite pattern as the notification check, for the battery
        // exemption.
        val nowBatteryMissing = !hasBatteryOptimizationExemption(context)
        showBatteryOptPrompt.value = nowBatteryMissing
        // Exemption was just granted: follow the snooze state for the battery prompt
        if (wasBatteryShowing && !nowBatteryMissing) {
            showFirstLaunchBatteryPrompt.value = batteryPromptSnoozed(context)
        }

        // Ensure persistent connection when app returns to foreground
        val authToken = storage.getAuthToken()
        // Without a stored token, resume skips connecting and the keep-alive service. Otherwise
        // the session refresh runs on every resume, unlike the 30-minute refresh above.
        if (authToken != null) {
            SocketManager.connect(authToken)
            SocketKeepAliveService.start(context)
            scope.launch(Dispatchers.IO) {
                sessionRefresh(context)
            }
        }
    }
}

fun DisposableEffectScope.registerIncomingCallListener(
    context: Context,
    currentScreen: MutableState<Screen>,
    scope: CoroutineScope,
    storage: SecureKeyStorage
): DisposableEffectResult {
    // Kept in a val so the same instance is passed to removeIncomingCallListener. A new lambda
    // would not match the registered one.
    val listener: (org.json.JSONObject) -> Unit = { data ->
        handleIncomingCall(context, currentScreen, scope, storage, data)
    }
    SocketManager.addIncomingCallListener(listener)
    ro.lorrevel.messenger.network.ActiveChatRegistry.setMainActivityHandlesCallsLive(true)
    // Teardown runs in reverse: the flag is cleared before the listener is removed.
    return onDispose {
        ro.lorrevel.messenger.network.ActiveChatRegistry.setMainActivityHandlesCallsLive(false)
        SocketManager.removeIncomingCallListener(listener)
    }
}

fun handleIncomingCall(
    context: Context,
    currentScreen: MutableState<Screen>,
    scope: CoroutineScope,
    storage: SecureKeyStorage,
    data: org.json.JSONObject
) {
    // Only handle call invites while the app is in foreground
    if (!ro.lorrevel.messenger.network.ActiveChatRegistry.isAppInForeground()) return
    // An invite without fromUserId is dropped before verification and before any delivery
    // acknowledgement.
    val fromUserId = data.optStringOrNull("fromUserId") ?: return
    val sdp = data.optString("sdp")
    val rawType = data.optString("callType")
    // The blank-to-"audio" default is applied before verifyOffer, so the tag is checked against
    // the defaulted type.
    val callType = if (rawType.isBlank()) "audio" else rawType
    // Reject incoming calls whose auth tag doesn't verify
    val authTag = data.optStringOrNull("auth")
    if (!ro.lorrevel.messenger.call.CallAuth.verifyOffer(context, fromUserId, callType, sdp, authTag)) {
        return
    }
    // Acknowledge to server that callee received the invite
    val callId = data.optStringOrNull("callId")
    // Delivery is acknowledged once the offer verifies, even when the call-screen check below then
    // ignores the invite.
    SocketManager.acknowledgeCallDelivered(callId)
    // Ignore the invite if a call screen is already open
    val current = currentScreen.value
    if (current is Screen.Call || current is Screen.GroupCall) return
    // The caller id fills both the id and the name slot; chatStartCall passes contact.username
    // there. The true flag is where chatStartCall passes false.
    currentScreen.value = Screen.Call(
        fromUserId,
        fromUserId,
        callType,
        true,
        sdp
    )
    scope.launch {
        incomingCallAutoOpen(storage, fromUserId, context, currentScreen)
    }
}

fun navigateBack(currentScreen: MutableState<Screen>) {
    val current = currentScreen.value
    // Leaving call screens unchanged means back never drops an ongoing call.
    currentScreen.value = when (current) {
        is Screen.Register -> Screen.Login
        is Screen.RestoreKeys -> Screen.Login
        // Call screens are left as they are
        is Screen.Call -> current
        is Screen.GroupCall -> current
        else -> Screen.Home
    }
}

fun onLoginSuccess(context: Context, currentScreen: MutableState<Screen>) {
    // Session state is marked logged in before the keep-alive service starts and Home is shown.
    // The register and restore-keys success paths follow the same order.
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
    if (!isGroup) {
        // Scans all contacts for a matching userId. If none matches, or the group is unknown
        // below, the screen stays as it is.
        val contact = ContactsRepository(context).getAllContacts().firstOrNull { it.userId == conversationId }
        if (contact != null) {
            currentScreen.value = Screen.Chat(contact, messageId)
        }
    } else {
        val group = GroupsRepository(context).getGroup(conversationId)
        if (group != null) {
            currentScreen.value = Screen.GroupChat(group, messageId = messageId)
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
    // Precondition: screen is Screen.ShareTarget, otherwise the cast throws ClassCastException.
    currentScreen.value = Screen.Chat(contact, sharedText = (screen as Screen.ShareTarget).text)
}

fun shareToGroup(screen: Screen, currentScreen: MutableState<Screen>, group: Group) {
    // Same ShareTarget precondition as shareToContact. Here the text is passed positionally rather
    // than as sharedText.
    currentScreen.value = Screen.GroupChat(group, (screen as Screen.ShareTarget).text)
}

fun shareTargetBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun chatBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun chatStartCall(screen: Screen, currentScreen: MutableState<Screen>, callType: String) {
    // Precondition: screen is Screen.Chat, otherwise the cast throws.
    val chat = screen as Screen.Chat
    currentScreen.value = Screen.Call(chat.contact.userId, chat.contact.username, callType, false)
}

fun groupChatBack(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun groupChatStartCall(screen: Screen, currentScreen: MutableState<Screen>, callType: String, groupCallId: String?) {
    // Precondition: screen is Screen.GroupChat. groupCallId may be null and is passed through
    // unchanged.
    currentScreen.value = Screen.GroupCall((screen as Screen.GroupChat).group.groupId, callType, groupCallId)
}

// Returns to the group's chat after a group call, or Home if the group is gone
fun groupCallEnded(context: Context, screen: Screen, currentScreen: MutableState<Screen>) {
    // Precondition: screen is Screen.GroupCall. The group is looked up again because it may no
    // longer be stored.
    val group = GroupsRepository(context).getGroup((screen as Screen.GroupCall).groupId)
    currentScreen.value = if (group != null) Screen.GroupChat(group) else Screen.Home
}

fun callEnded(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}

fun dismissVersionWarning(context: Context, showVersionWarning: MutableState<Boolean>) {
    showVersionWarning.value = false
    // Hides the dialog for this run and records the warning through VersionPolicy.
    VersionPolicy.markWarned(context)
}

fun dismissNotificationPrompt(notificationPromptDismissed: MutableState<Boolean>) {
    notificationPromptDismissed.value = true
}

@Composable
fun NotificationSettingsButton(context: Context, notificationPromptDismissed: MutableState<Boolean>) {
    // The dismissed flag is set before leaving for settings, so the prompt stays hidden on return.
    // ON_RESUME then recomputes showNotificationPrompt from the actual permission.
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
