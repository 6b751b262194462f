/*
 * Builds the settings screen as one scrolling column of rows, followed by the dialogs those rows
 * open. Most local preferences are read once into remembered state and written back through their
 * store on each change, so each row and its stored value stay in step. Server-backed actions run
 * in coroutines from rememberCoroutineScope and send the stored auth token as a Bearer header.
 * They report back through MutableState holders passed in by reference. A failed response shows
 * the body's "error" text from serverError when there is one, otherwise a message with the HTTP
 * code. A thrown exception shows a connection error.
 */
package ro.lorrevel.messenger.ui.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.notifications.MessageNotifier
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.ProfileCrypto
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.model.BlockedUser
import ro.lorrevel.messenger.data.model.LinkedDevice
import ro.lorrevel.messenger.data.model.RecoveryEmailBody
import ro.lorrevel.messenger.data.model.PinBody
import ro.lorrevel.messenger.i18n.AppLanguage
import ro.lorrevel.messenger.media.FileExport
import ro.lorrevel.messenger.network.PresenceTracker
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SocketKeepAliveService
import ro.lorrevel.messenger.security.AppLock
import ro.lorrevel.messenger.setAppIconAlias
import ro.lorrevel.messenger.ui.common.ChatAppearance
import ro.lorrevel.messenger.ui.common.ChatWallpaperStyle
import ro.lorrevel.messenger.ui.common.chatWallpaper
import ro.lorrevel.messenger.ui.theme.FirThemeVariant

/**
 * Settings: profile photo, theme and app icon, language, account (password, PIN, recovery e-mail
 * and code, linked devices, account deletion), blocked contacts, background connection and battery.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    themeVariant: FirThemeVariant,
    onThemeVariantChanged: (FirThemeVariant) -> Unit,
    openLinkedDevices: Boolean = false,
) {
    val context = LocalContext.current
    // This scope is tied to the screen, so requests launched from it are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val storage = remember { SecureKeyStorage(context) }
    // Read once per visit. The read-receipt setting and the profile photo calls use this id.
    val userId = remember { storage.getUserId().orEmpty() }

    // Starts from openLinkedDevices, so a caller can open the screen with the devices dialog
    // already showing.
    var showLinkedDevices by remember { mutableStateOf(openLinkedDevices) }
    var showLanguage by remember { mutableStateOf(false) }
    var showNotifContent by remember { mutableStateOf(false) }
    var notifContent by remember { mutableStateOf(MessageNotifier.content(context)) }
    var showPassword by remember { mutableStateOf(false) }
    var showRecoveryEmail by remember { mutableStateOf(false) }
    var showBlocked by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // Null means not loaded yet, which the row shows as the "unknown" text. The load in
    // LaunchedEffect and the PIN dialog change it to true or false. The recovery e-mail holder
    // below works the same way.
    val pinSet = remember { mutableStateOf<Boolean?>(null) }
    val recoveryEmailSet = remember { mutableStateOf<Boolean?>(null) }
    val blockedUsers = remember { mutableStateOf<List<BlockedUser>>(emptyList()) }
    // Every bump of this counter makes the remembered ownPhoto decode the stored JPEG again.
    val profilePictureVersion = remember { mutableIntStateOf(0) }
    val isUploadingPicture = remember { mutableStateOf(false) }
    // These preferences are copied into local state once. Each switch below updates the local copy
    // and the store together.
    var keepConnection by remember { mutableStateOf(SocketKeepAliveService.isEnabled(context)) }
    var showPin by remember { mutableStateOf(false) }
    var appLock by remember { mutableStateOf(AppLock.isEnabled(context)) }
    var lockTimeout by remember { mutableStateOf(AppLock.timeoutMs(context)) }
    var screenSecurity by remember { mutableStateOf(AppLock.isScreenSecurity(context)) }
    var readReceipts by remember { mutableStateOf(storage.isReadReceiptsEnabled(userId)) }
    var presenceVisible by remember { mutableStateOf(PresenceTracker.isVisible(context)) }
    var autoSave by remember { mutableStateOf(FileExport.autoSaveEnabled(context)) }
    // The wallpaper has no local copy. The radio rows call setWallpaper, and the new value returns
    // through this collected flow.
    val wallpaper by ChatAppearance.wallpaper.collectAsState()

    // Runs once when the screen enters composition. The three loads run one after another in a
    // single coroutine.
    LaunchedEffect(Unit) {
        loadPinStatus(storage, pinSet)
        loadRecoveryEmailSet(storage, recoveryEmailSet)
        reloadBlocked(context, blockedUsers)
    }

    // A cancelled picker returns null and nothing happens. The uploading flag is set before the
    // coroutine starts, so the Gallery button is disabled at once.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            isUploadingPicture.value = true
            scope.launch { uploadProfilePicture(context, userId, uri, profilePictureVersion, isUploadingPicture) }
        }
    }
    // Stays null when there is no stored photo or the bytes cannot be decoded. In that case a
    // person icon is shown and the Delete button is hidden.
    val ownPhoto = remember(profilePictureVersion.intValue) {
        ProfileCrypto.ownJpeg(context)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            // ── Profile photo ──
            ListItem(
                leadingContent = {
                    if (ownPhoto != null) Image(ownPhoto.asImageBitmap(), contentDescription = null,
                        contentScale = ContentScale.Crop, modifier = Modifier.size(56.dp).clip(CircleShape))
                    else Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(56.dp))
                },
                headlineContent = { Text(stringResource(R.string.profile_photo)) },
                supportingContent = {
                    Column {
                        Text(stringResource(R.string.profile_photo_desc))
                        Row {
                            // Disabled while an upload is running, so a second pick cannot start a
                            // parallel upload.
                            TextButton(onClick = { pickPhoto.launch("image/*") }, enabled = !isUploadingPicture.value) {
                                Text(stringResource(R.string.gallery))
                            }
                            // Delete is offered only when a photo was decoded. The
                            // profilePictureVersion holder is passed along so the preview can be
                            // refreshed.
                            if (ownPhoto != null) TextButton(onClick = {
                                scope.launch { deleteOwnProfilePicture(context, userId, profilePictureVersion) }
                            }) { Text(stringResource(R.string.delete)) }
                        }
                    }
                },
            )
            HorizontalDivider()

            // ── Theme (the launcher icon follows it) ──
            SectionTitle(stringResource(R.string.theme))
            // Each pair links a theme to its label. The selected radio is the one equal to the
            // themeVariant passed in by the caller.
            listOf(
                FirThemeVariant.BLUE to R.string.theme_blue, FirThemeVariant.GREEN to R.string.theme_green,
                FirThemeVariant.VIOLET to R.string.theme_violet, FirThemeVariant.CLASSIC to R.string.theme_classic,
                FirThemeVariant.AMOLED to R.string.theme_black,
            ).forEach { (variant, label) ->
                RadioRow(stringResource(label), variant == themeVariant) {
                    // The theme change goes up to the caller first, then the launcher icon is
                    // switched. AMOLED uses "dark", BLUE uses "blue", and GREEN, VIOLET and
                    // CLASSIC all use "default".
                    onThemeVariantChanged(variant)
                    setAppIconAlias(context, when (variant) {
                        FirThemeVariant.AMOLED -> "dark"
                        FirThemeVariant.BLUE -> "blue"
                        else -> "default"
                    })
                }
            }
            // The label is read from AppLanguage on each recomposition, not from a remembered
            // copy.
            ListItem(
                headlineContent = { Text(stringResource(R.string.language)) },
                supportingContent = { Text(stringResource(languageLabel(AppLanguage.current(context)))) },
                modifier = Modifier.clickable { showLanguage = true },
            )
            // Shows the label of the locally held choice, which the notification dialog updates
            // after saving.
            ListItem(
                headlineContent = { Text(stringResource(R.string.notif_content)) },
                supportingContent = { Text(stringResource(notifContent.label)) },
                modifier = Modifier.clickable { showNotifContent = true },
            )
            SectionTitle(stringResource(R.string.chat_wallpaper))
            listOf(
                ChatWallpaperStyle.PATTERN to R.string.wallpaper_pattern, ChatWallpaperStyle.GRADIENT to R.string.wallpaper_gradient,
                ChatWallpaperStyle.PLAIN to R.string.wallpaper_plain,
            ).forEach { (style, label) ->
                RadioRow(stringResource(label), style == wallpaper) { ChatAppearance.setWallpaper(context, style) }
            }
            // A sample line drawn over the current wallpaper, so a new choice is previewed
            // straight away.
            Text(stringResource(R.string.wallpaper_sample), Modifier.fillMaxWidth().chatWallpaper(wallpaper).padding(16.dp))
            // The auto-save switch is offered only when FileExport.canSaveDirectly is true.
            if (FileExport.canSaveDirectly) SwitchRow(R.string.autosave, R.string.autosave_desc, autoSave) {
                autoSave = it; FileExport.setAutoSave(context, it)
            }
            HorizontalDivider()

            // ── Account ──
            SectionTitle(stringResource(R.string.account))
            ListItem(
                headlineContent = { Text(stringResource(R.string.change_password)) },
                supportingContent = { Text(stringResource(R.string.change_password_desc)) },
                modifier = Modifier.clickable { showPassword = true },
            )
            // Joins the status line and the PIN explanation with a newline in a single Text.
            ListItem(
                headlineContent = { Text(stringResource(R.string.pin)) },
                supportingContent = {
                    Text(stringResource(when (pinSet.value) { true -> R.string.pin_set; false -> R.string.pin_unset; null -> R.string.pin_unknown }) +
                        "\n" + stringResource(R.string.pin_info))
                },
                modifier = Modifier.clickable { showPin = true },
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.recovery_email)) },
                supportingContent = {
                    Text(stringResource(when (recoveryEmailSet.value) {
                        true -> R.string.recovery_email_set; false -> R.string.recovery_email_unset; null -> R.string.recovery_email_unknown
                    }))
                },
                modifier = Modifier.clickable { showRecoveryEmail = true },
            )
            // RecoveryCodeItem is composed with no arguments from this screen.
            RecoveryCodeItem()
            ListItem(
                headlineContent = { Text(stringResource(R.string.linked_devices)) },
                supportingContent = { Text(stringResource(R.string.linked_devices_desc)) },
                modifier = Modifier.clickable { showLinkedDevices = true },
            )
            // Shows how many blocked users are loaded. The count changes when reloadBlocked or an
            // unblock replaces the list.
            ListItem(
                headlineContent = { Text(stringResource(R.string.blocked_contacts)) },
                supportingContent = { Text(blockedUsers.value.size.toString()) },
                modifier = Modifier.clickable { showBlocked = true },
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.delete_account), color = MaterialTheme.colorScheme.error) },
                supportingContent = { Text(stringResource(R.string.delete_account_desc)) },
                modifier = Modifier.clickable { showDelete = true },
            )
            // Stored per user id, so the setting belongs to the signed-in account.
            SwitchRow(R.string.read_receipts, R.string.read_receipts_desc, readReceipts) {
                readReceipts = it; storage.setReadReceiptsEnabled(userId, it)
            }
            SwitchRow(R.string.presence, R.string.presence_desc, presenceVisible) {
                presenceVisible = it; PresenceTracker.setVisible(context, it)
            }
            HorizontalDivider()

            // ── App lock (the device credential) and screen security ──
            SectionTitle(stringResource(R.string.applock))
            // Checked again on every recomposition. If the device loses its screen lock, the row
            // shows off and disabled even though the stored appLock value is unchanged.
            val hasLock = AppLock.deviceHasLock(context)
            // The whole row is toggleable, and the Switch has no handler of its own. A tap is
            // therefore handled once, by the row.
            ListItem(
                headlineContent = { Text(stringResource(if (appLock) R.string.applock_disable else R.string.applock_enable)) },
                supportingContent = { Text(stringResource(if (hasLock) R.string.applock_desc else R.string.applock_no_screen_lock)) },
                trailingContent = { Switch(checked = appLock && hasLock, enabled = hasLock, onCheckedChange = null) },
                modifier = Modifier.toggleable(appLock && hasLock, enabled = hasLock) { appLock = it; AppLock.setEnabled(context, it) },
            )
            // Shown only while the lock is on. Label index i maps to AppLock.TIMEOUTS_MS[i], so
            // that array needs at least four entries in the same order: 30 seconds, 1 minute, 5
            // minutes, 30 minutes.
            if (appLock && hasLock) listOf(R.string.applock_after_30s, R.string.applock_after_1m, R.string.applock_after_5m,
                R.string.applock_after_30m).forEachIndexed { i, label ->
                RadioRow(stringResource(label), AppLock.TIMEOUTS_MS[i] == lockTimeout) {
                    lockTimeout = AppLock.TIMEOUTS_MS[i]; AppLock.setTimeoutMs(context, lockTimeout)
                }
            }
            // The stored setting is written first, then the window is updated so the change
            // applies on this screen too.
            SwitchRow(R.string.screen_security, R.string.screen_security_desc, screenSecurity) {
                screenSecurity = it; AppLock.setScreenSecurity(context, it)
                // The window follows at once, as MainActivity sets it at start.
                (context as? Activity)?.window?.let { w ->
                    if (it) w.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
            HorizontalDivider()

            // ── Background delivery ──
            SectionTitle(stringResource(R.string.background_push_title))
            // Changing the switch updates the local copy and calls
            // SocketKeepAliveService.setEnabled together.
            ListItem(
                headlineContent = { Text(stringResource(R.string.keep_connection)) },
                supportingContent = { Text(stringResource(R.string.keep_connection_desc)) },
                trailingContent = {
                    Switch(checked = keepConnection, onCheckedChange = {
                        keepConnection = it
                        SocketKeepAliveService.setEnabled(context, it)
                    })
                },
            )
            // Notification channels exist from API 26 on, and the row is hidden while the
            // connection is off. It opens the system page for the service's own channel.
            if (keepConnection && Build.VERSION.SDK_INT >= 26) ListItem(
                headlineContent = { Text(stringResource(R.string.hide_conn_notif)) },
                supportingContent = { Text(stringResource(R.string.hide_conn_notif_desc)) },
                modifier = Modifier.clickable {
                    openSystemSettings(context, Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, SocketKeepAliveService.CHANNEL_ID))
                },
            )
            // Opens the system list of battery optimisation exemptions. If the system has no such
            // page, nothing happens.
            ListItem(
                headlineContent = { Text(stringResource(R.string.battery_title)) },
                supportingContent = { Text(stringResource(R.string.battery_text_list)) },
                modifier = Modifier.clickable {
                    openSystemSettings(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                },
            )
        }
    }

    if (showLinkedDevices) LinkedDevicesDialog(onDismiss = { showLinkedDevices = false })

    // Choosing a language closes the dialog first and then calls AppLanguage.set. This happens
    // only when the context is an Activity; otherwise the choice does nothing.
    if (showLanguage) {
        AlertDialog(
            onDismissRequest = { showLanguage = false },
            title = { Text(stringResource(R.string.language)) },
            text = {
                Column {
                    val current = AppLanguage.current(context)
                    AppLanguage.Option.values().forEach { option ->
                        RadioRow(stringResource(languageLabel(option)), option == current) {
                            showLanguage = false
                            (context as? Activity)?.let { AppLanguage.set(it, option) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showLanguage = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // The chosen option is saved first and then copied into notifContent, which is what the
    // settings row displays.
    if (showNotifContent) {
        AlertDialog(
            onDismissRequest = { showNotifContent = false },
            title = { Text(stringResource(R.string.notif_content)) },
            text = {
                Column {
                    Text(stringResource(R.string.notif_content_desc))
                    MessageNotifier.Content.values().forEach { option ->
                        RadioRow(stringResource(option.label) + " — " + stringResource(option.description), option == notifContent) {
                            showNotifContent = false
                            MessageNotifier.setContent(context, option); notifContent = option
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showNotifContent = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (showPassword) ChangePasswordDialog { showPassword = false }

    // The PIN and recovery e-mail dialogs receive the shared holders, so a save updates the rows
    // on this screen.
    if (showPin) PinDialog(pinSet) { showPin = false }

    if (showRecoveryEmail) RecoveryEmailDialog(recoveryEmailSet) { showRecoveryEmail = false }

    // Each unblock runs in its own coroutine and receives blockedUsers, through which the list
    // here and the count on the row can change.
    if (showBlocked) {
        AlertDialog(
            onDismissRequest = { showBlocked = false },
            title = { Text(stringResource(R.string.blocked_contacts)) },
            text = {
                Column {
                    // An empty list shows a single placeholder line instead of rows.
                    if (blockedUsers.value.isEmpty()) Text(stringResource(R.string.blocked_none))
                    blockedUsers.value.forEach { blocked ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(blocked.username, Modifier.weight(1f))
                            TextButton(onClick = { scope.launch { unblockUser(context, blocked, blockedUsers) } }) {
                                Text(stringResource(R.string.unblock))
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showBlocked = false }) { Text(stringResource(R.string.close)) } },
        )
    }

    // This state is remembered inside the if, so each opening of the dialog starts with an empty
    // password and no result.
    if (showDelete) {
        val password = remember { mutableStateOf("") }
        val scheduled = remember { mutableStateOf<String?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        val isDeleting = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text(stringResource(R.string.delete_account_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Once scheduled holds the server's text, it replaces the warning. The
                    // password field disappears and the confirm button becomes a plain OK.
                    Text(scheduled.value ?: stringResource(R.string.delete_account_text))
                    if (scheduled.value == null) PasswordField(password.value, stringResource(R.string.account_password)) { password.value = it }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                if (scheduled.value == null) TextButton(
                    onClick = {
                        error.value = null
                        isDeleting.value = true
                        scope.launch { requestAccountDeletion(context, password, scheduled, error, isDeleting) }
                    },
                    enabled = password.value.isNotEmpty() && !isDeleting.value,
                ) { Text(stringResource(R.string.delete_account), color = MaterialTheme.colorScheme.error) }
                else TextButton(onClick = { showDelete = false }) { Text(stringResource(R.string.dialog_ok)) }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Checks the new password locally before any request. Once done is true, only the success text and
 * an OK button remain.
 */
@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val new1 = remember { mutableStateOf("") }
    var new2 by remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // The done, busy and error holders are handed to changePasswordRequest, which reports through
    // them.
    val done = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.change_password)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (done.value) Text(stringResource(R.string.password_changed))
                else {
                    PasswordField(current.value, stringResource(R.string.current_password)) { current.value = it }
                    PasswordField(new1.value, stringResource(R.string.new_password_min)) { new1.value = it }
                    PasswordField(new2, stringResource(R.string.repeat_new_password)) { new2 = it }
                    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            if (done.value) TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_ok)) }
            else TextButton(
                onClick = {
                    error.value = when {
                        // Length is checked before the match. For "abc12345" and "abc12346", the
                        // length of 8 passes and the mismatch message is shown; for "abc" and
                        // "xyz", the too-short message is shown.
                        new1.value.length < 8 -> context.getString(R.string.password_too_short)
                        new1.value != new2 -> context.getString(R.string.passwords_mismatch)
                        else -> ""
                    }
                    if (error.value.isEmpty()) {
                        // An empty error means both checks passed. Only then is busy set and the
                        // request launched.
                        busy.value = true
                        scope.launch { changePasswordRequest(context, current, new1, error, done, busy) }
                    }
                },
                enabled = !busy.value && current.value.isNotEmpty(),
            ) { Text(stringResource(R.string.change)) }
        },
        dismissButton = { if (!done.value) TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Sets or removes the PIN on the server. The account password is sent along with every change.
 */
@Composable
private fun PinDialog(pinSet: MutableState<Boolean?>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val storage = remember { SecureKeyStorage(context) }
    var password by remember { mutableStateOf("") }
    var pin1 by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // A null pin deletes the PIN.
    fun save(pin: String?) {
        // Setting busy disables both action buttons until the finally block below clears it.
        busy = true
        scope.launch {
            try {
                // When no token is stored the coroutine returns without a message, though the
                // finally block still clears busy.
                val token = storage.getAuthToken() ?: return@launch
                val resp = RetrofitClient.api.setPin("Bearer $token", PinBody(password, pin))
                // After a success the PIN status is reloaded before the dialog closes, so the
                // settings row shows the new state.
                if (resp.isSuccessful) { loadPinStatus(storage, pinSet); onDismiss() }
                else error = serverError(resp.errorBody()?.string()) ?: context.getString(R.string.error_server_code, resp.code())
            } catch (e: Exception) {
                // Any thrown exception, including a network failure, produces the same connection
                // message.
                error = context.getString(R.string.error_connection)
            } finally {
                busy = false
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pin)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.pin_info))
                PasswordField(password, stringResource(R.string.account_password)) { password = it }
                // Input keeps only digits, up to 12 of them. For example, "12a34" becomes "1234".
                // Save also needs at least 4 digits and a non-empty password.
                PasswordField(pin1, stringResource(R.string.new_pin)) { pin1 = it.filter(Char::isDigit).take(12) }
                PasswordField(pin2, stringResource(R.string.repeat_pin)) { pin2 = it.filter(Char::isDigit).take(12) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Delete appears only when a PIN is known to be set. It calls save(null), which
                // sends a null pin.
                if (pinSet.value == true) TextButton(onClick = { save(null) }, enabled = !busy && password.isNotEmpty()) {
                    Text(stringResource(R.string.delete_pin), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (pin1 != pin2) error = context.getString(R.string.pins_mismatch) else save(pin1) },
                enabled = !busy && password.isNotEmpty() && pin1.length >= 4,
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * The whole row is toggleable. The Switch only displays the state, so one tap toggles once.
 */
@Composable
private fun SwitchRow(title: Int, description: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        supportingContent = { Text(stringResource(description)) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(checked, onValueChange = onChange),
    )
}

/**
 * Saves a recovery e-mail. The address is trimmed and must match Android's EMAIL_ADDRESS pattern
 * before any request is sent.
 */
@Composable
private fun RecoveryEmailDialog(recoveryEmailSet: MutableState<Boolean?>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val storage = remember { SecureKeyStorage(context) }
    var email by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.recovery_email)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.recovery_email_info))
                OutlinedTextField(value = email, onValueChange = { email = it }, singleLine = true,
                    label = { Text(stringResource(R.string.new_email)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val address = email.trim()
                    if (!android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                        // An invalid address sets the message and returns from onClick before busy
                        // is set.
                        error = context.getString(R.string.invalid_email)
                        return@TextButton
                    }
                    busy = true
                    scope.launch {
                        try {
                            // When no token is stored nothing is sent, but the finally block still
                            // clears busy.
                            val token = storage.getAuthToken() ?: return@launch
                            val resp = RetrofitClient.api.setRecoveryEmail(RecoveryEmailBody(address), "Bearer $token")
                            when {
                                // A success takes the "set" flag from the body, or true when the
                                // body or flag is null, and then closes the dialog.
                                resp.isSuccessful -> { recoveryEmailSet.value = resp.body()?.set ?: true; onDismiss() }
                                // A 409 response gets its own message. Any other failure goes
                                // through serverError.
                                resp.code() == 409 -> error = context.getString(R.string.recovery_email_already)
                                else -> error = serverError(resp.errorBody()?.string())
                                    ?: context.getString(R.string.error_server_code, resp.code())
                            }
                        } catch (e: Exception) {
                            error = context.getString(R.string.error_connection)
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && email.isNotBlank(),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun SectionTitle(text: String) {
    // Section headings use the primary colour and the titleSmall style, indented 16dp to match the
    // list rows.
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row and the radio button share one onClick, so tapping either one selects the option.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}

@Composable
private fun PasswordField(value: String, label: String, onChange: (String) -> Unit) {
    // Masks the input and asks the keyboard for a password layout.
    OutlinedTextField(value = value, onValueChange = onChange, singleLine = true, label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
}

/**
 * An exhaustive when over the enum, so adding an option will not compile until it has a label
 * here.
 */
private fun languageLabel(option: AppLanguage.Option): Int = when (option) {
    AppLanguage.Option.SYSTEM -> R.string.language_system
    AppLanguage.Option.EN -> R.string.language_en
    AppLanguage.Option.RO -> R.string.language_ro
}

private fun openSystemSettings(context: Context, intent: Intent) {
    // Devices that lack the requested settings page throw ActivityNotFoundException, which is
    // ignored so the tap simply does nothing.
    try { context.startActivity(intent) } catch (_: ActivityNotFoundException) { }
}

/** Reloads the blocked contacts from the local contact book. */
internal fun reloadBlocked(context: Context, blockedUsers: MutableState<List<BlockedUser>>) {
    // Reads the local contact book synchronously and turns each id and name pair into a
    // BlockedUser.
    blockedUsers.value = ContactBook.blocked(context).map { (id, name) -> BlockedUser(id, name) }
}

/** Reloads the linked devices of this account; the list is kept when the request fails. */
internal fun reloadDevices(
    scope: CoroutineScope,
    storage: SecureKeyStorage,
    context: Context,
    devices: MutableState<List<LinkedDevice>?>,
    error: MutableState<String?>,
) {
    // When no token is stored the coroutine returns and both holders stay as they were.
    scope.launch {
        try {
            val token = storage.getAuthToken() ?: return@launch
            val resp = RetrofitClient.api.getLinkedDevices("Bearer $token")
            if (resp.isSuccessful) {
                // A success with no body gives an empty list and clears any earlier error.
                devices.value = resp.body()?.devices ?: emptyList()
                error.value = null
            } else {
                // Failed responses and exceptions set only the error. The previous list, or null
                // if none was loaded, stays in devices.
                error.value = context.getString(R.string.devices_load_failed, resp.code())
            }
        } catch (e: Exception) {
            error.value = context.getString(R.string.error_connection)
        }
    }
}

/** The non-blank "error" text of a JSON error body, or null. */
internal fun serverError(body: String?): String? = try {
    // A null body parses as empty text, which throws and gives null, and so does any text that is
    // not a JSON object. A missing or blank "error" also gives null. For example, {"error":"Wrong
    // password"} gives "Wrong password".
    JSONObject(body ?: "").optString("error").ifBlank { null }
} catch (e: Exception) {
    null
}
