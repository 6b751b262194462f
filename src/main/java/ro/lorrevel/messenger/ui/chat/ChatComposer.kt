/*
 * Renders a chat's message input bar: a text field with a send button, a hold-to-record mic, a
 * reply banner, @mention suggestions and an attachment menu that starts the gallery, camera,
 * video, document scan and file pickers, plus optional actions supplied by the caller. Every path
 * ends in one of the caller's callbacks: onSendText for text, onSendFile for files and recordings,
 * onSendPhoto (after PhotoSendDialog) for images, or one of the menu lambdas. The caller owns the
 * text through inputText and onInputChange, and the field keeps a local TextFieldValue mirror of
 * it. The voice state is shared by the mic gesture, startVoiceRecording, finishVoiceRecording and
 * the record bar. Camera output URIs must be stored before a capture is launched, because the
 * result callbacks read them back.
 */
package ro.lorrevel.messenger.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.AttachmentTransfer
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.network.ErrorReporter
import ro.lorrevel.messenger.scan.DocumentScan
import ro.lorrevel.messenger.scan.ScanReadyDialog
import ro.lorrevel.messenger.ui.common.PhotoSendDialog
import ro.lorrevel.messenger.ui.common.SendOptions
import ro.lorrevel.messenger.ui.common.MentionSuggestions
import ro.lorrevel.messenger.ui.theme.LocalChatColors

/**
 * The caller's inputText is the only source of the text. A null onCreatePoll, onCreateNotice,
 * onCreateUrgent or onShareLocation hides that menu item. A null onSendPhoto sends gallery images
 * and camera photos straight through onSendFile. A null mentionCandidates turns suggestions off.
 * viewOnceAvailable is a suspend check that runs once for each pending photo.
 */
@Composable
fun ChatComposer(
    inputText: String,
    onInputChange: (String) -> Unit,
    replyingTo: DecryptedMessage?,
    replyingToName: String,
    onCancelReply: () -> Unit,
    onSendText: (String) -> Unit,
    onSendFile: (uri: Uri, type: String, name: String, durationMs: Long?, waveform: List<Int>?) -> Unit,
    mentionCandidates: List<Pair<String, String>>? = null,
    onCreatePoll: (() -> Unit)? = null,
    onCreateNotice: (() -> Unit)? = null,
    onCreateUrgent: (() -> Unit)? = null,
    onSendPhoto: ((Uri, String, String, SendOptions) -> Unit)? = null,
    viewOnceAvailable: suspend () -> Boolean = { false },
    onShareLocation: (() -> Unit)? = null
) {
    // This context is used for permission checks, the content resolver, toasts, temporary URIs and
    // the voice recorder.
    val context = LocalContext.current
    // The attach button opens the menu, and each menu item closes it before it acts.
    var showAttachMenu by remember { mutableStateOf(false) }
    // Photo picked from the gallery or the camera, awaiting the send
    // options dialog before it is sent.
    var pendingPhoto by remember {
        mutableStateOf<Triple<Uri, String, String>?>(null)
    }
    // Whether view-once can be offered for the pending photo – checked
    // when the dialog opens.
    var viewOnceOk by remember { mutableStateOf(false) }
    // The effect is keyed on pendingPhoto, so it restarts each time a photo is set or cleared. The
    // flag is reset first so the dialog never shows the previous photo's answer while the suspend
    // check runs, and a check that throws counts as not available.
    LaunchedEffect(pendingPhoto) {
        viewOnceOk = false
        if (pendingPhoto == null) return@LaunchedEffect
        viewOnceOk = try { viewOnceAvailable() } catch (e: Exception) { false }
    }
    // onConfirm clears the pending photo before sending, so the dialog closes even if the sender
    // is slow. pendingPhoto is set only when onSendPhoto is non-null, and the ?. call does nothing
    // otherwise.
    pendingPhoto?.let { (uri, type, name) ->
        PhotoSendDialog(
            viewOnceAvailable = viewOnceOk,
            onConfirm = { options ->
                pendingPhoto = null
                onSendPhoto?.invoke(uri, type, name, options)
            },
            onDismiss = {
                // Drop the temporary source of the dismissed photo.
                pendingPhoto = null
                AttachmentTransfer.discardTemporarySource(context, uri)
            }
        )
    }
    // remember has no key, so this value is built only on the first composition. After that, the
    // check below keeps it in line with inputText, while the mirror also holds the selection,
    // which a plain String cannot.
    val textValue = remember {
        mutableStateOf(TextFieldValue(inputText, TextRange(inputText.length)))
    }
    // Keep the field in sync when the text is changed from outside.
    if (textValue.value.text != inputText) {
        // When the texts match, which is the usual case right after typing, the field keeps its
        // own selection. On an outside change the caret goes to the end; for example, "hello"
        // gives TextRange(5).
        textValue.value = TextFieldValue(inputText, TextRange(inputText.length))
    }
    // URI-urile de ieșire pentru poza și clipul video de la cameră
    // (create când user-ul pornește captura).
    var photoCaptureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var videoCaptureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Coroutines on this scope, including the recording ticker, are cancelled when the composer
    // leaves composition.
    val scope = rememberCoroutineScope()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // One recorder is kept for the life of the composition.
    val voiceRecorder = remember { ro.lorrevel.messenger.media.VoiceRecorder(context) }
    // isRecording swaps the text field for VoiceRecordingBar and hides mention suggestions.
    // recordCancelled is updated while dragging and turns the mic circle to the error colour.
    // recordElapsed and recordWaveform feed the bar and become the duration and waveform of the
    // sent file.
    var isRecording by remember { mutableStateOf(false) }
    var recordCancelled by remember { mutableStateOf(false) }
    var recordElapsed by remember { mutableStateOf(0L) }
    var recordWaveform by remember { mutableStateOf<List<Int>>(emptyList()) }
    var recordUpdateJob by remember { mutableStateOf<Job?>(null) }
    // If the composer is removed while the mic is held, the recording is cancelled here instead of
    // being left running.
    DisposableEffect(Unit) {
        onDispose { if (isRecording) voiceRecorder.cancel() }
    }

    // RECORD_AUDIO permission launcher – first time we ask. After grant
    // the user can hold the mic.
    val micPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> /* user granted or denied; if granted, mic is now usable */ }
    // Converts 120 dp to pixels for the drag comparison. At a density of 2.75 this is 330 px, so
    // the finger must rise more than 330 px above where it went down to enter the cancel zone.
    val cancelZoneThreshold = with(density) { 120.dp.toPx() }

    // Returns true only if voiceRecorder.start() did not throw. The flags and buffers are reset
    // before the ticker starts, so a new recording never shows the old waveform. On failure the
    // error is reported, a toast is shown and false is returned, which ends the gesture without
    // tracking the drag.
    fun startVoiceRecording(): Boolean {
        return try {
            voiceRecorder.start()
            isRecording = true
            recordCancelled = false
            recordElapsed = 0L
            recordWaveform = emptyList()
            // Every 100 ms: update the elapsed time and append the current
            // amplitude so the bar grows live while the user holds the mic.
            recordUpdateJob = scope.launch {
                // Elapsed time comes from the wall clock rather than from counting ticks, so late
                // delays do not add up to drift.
                val startedAt = System.currentTimeMillis()
                while (true) {
                    delay(100L)
                    recordElapsed = System.currentTimeMillis() - startedAt
                    // Each tick builds a new list, and assigning it changes the state, so the bar
                    // recomposes. About three seconds of holding gives roughly 30 levels.
                    recordWaveform = recordWaveform + voiceRecorder.currentAmplitudeLevel()
                }
            }
            true
        } catch (e: Exception) {
            ErrorReporter.report("voice_recording_start_failed", e)
            Toast.makeText(context, context.getString(R.string.recording_failed), Toast.LENGTH_SHORT).show()
            false
        }
    }

    // The ticker is cancelled first so that recordElapsed and recordWaveform stop changing before
    // they are read below. Both flags are cleared in every case, so the UI leaves recording mode
    // even on cancel.
    fun finishVoiceRecording(cancel: Boolean) {
        recordUpdateJob?.cancel()
        isRecording = false
        recordCancelled = false
        if (cancel) {
            voiceRecorder.cancel()
            return
        }
        // stop() may return null, and then nothing is sent.
        val file = voiceRecorder.stop()
        val elapsed = recordElapsed
        // Recordings shorter than half a second are discarded.
        if (file != null && elapsed >= 500L) {
            onSendFile(Uri.fromFile(file), "audio/mp4", file.name, elapsed, recordWaveform)
            return
        }
        // Short recordings are removed here. A null file skips the delete.
        file?.delete()
    }

    // Ține apăsat pe microfon ca să înregistrezi; glisarea în sus peste
    // prag marchează anularea, aplicată la eliberare.
    val micGestureModifier = Modifier.pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown()
            val hasMicPerm = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasMicPerm) {
                micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                return@awaitEachGesture
            }
            if (!startVoiceRecording()) return@awaitEachGesture
            val startY = down.position.y
            // Only the pointer that started the gesture is followed. The loop ends when that
            // pointer is released or no longer appears among the changes. The cancel flag is
            // recomputed on every event, so sliding back down clears it. For example, startY 900
            // and y 500 give 400 > 330, which means cancelled.
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                recordCancelled = startY - change.position.y > cancelZoneThreshold
                if (!change.pressed) break
            }
            // Release in the cancel zone discards the recording, and any other ending tries to
            // send it. If the gesture coroutine is cancelled instead, this line is skipped and the
            // DisposableEffect above cancels the recorder.
            finishVoiceRecording(recordCancelled)
        }
    }

    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            val type = context.contentResolver.getType(it) ?: "image/*"
            val name = getFileName(context, it) ?: "poza.jpg"
            // Images go through the send options dialog when a photo
            // sender is wired; everything else is sent as a file.
            if (onSendPhoto != null && type.startsWith("image/")) {
                // Setting the triple starts the view-once check and shows PhotoSendDialog. A
                // non-image result goes to onSendFile instead.
                pendingPhoto = Triple(it, type, name)
            } else {
                onSendFile(it, type, name, null, null)
            }
        }
    }

    // Fișiere oarecare – launcher separat, pornit cu „*/*".
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            // Unknown types are sent as generic binary, and a missing name gets a fixed fallback.
            val type = context.contentResolver.getType(it) ?: "application/octet-stream"
            val name = getFileName(context, it) ?: "fisier"
            onSendFile(it, type, name, null, null)
        }
    }

    // Scanare document – după confirmare, scanarea e trimisă ca PDF.
    var scanResult by remember { mutableStateOf<ro.lorrevel.messenger.scan.DocumentScan.Result?>(null) }
    val scan = ro.lorrevel.messenger.scan.DocumentScan
    // rememberLauncher returns a function that the scan menu item calls. A finished scan is stored
    // in scanResult, which opens ScanReadyDialog, and errors are shown as a long toast.
    val scanLauncher = scan.rememberLauncher(
        onScanned = { scanResult = it },
        onError = { android.widget.Toast
            .makeText(context, it, android.widget.Toast.LENGTH_LONG).show() }
    )
    // The dialog gets the pages, a send label, a confirm handler that receives the chosen name,
    // and a dismiss handler. Confirm clears scanResult before preparing the PDF, so the dialog
    // closes even when DocumentScan.keep throws.
    scanResult?.let { result ->
        ScanReadyDialog(
            result.pages,
            stringResource(R.string.send),
            { name ->
                scanResult = null
                try {
                    onSendFile(
                        DocumentScan.keep(context, result.uri, name, true),
                        "application/pdf",
                        DocumentScan.fileName(name),
                        null,
                        null
                    )
                } catch (e: Exception) {
                    // A failure to prepare the document only shows a toast, and nothing is sent.
                    Toast.makeText(context, context.getString(R.string.document_prepare_failed), Toast.LENGTH_LONG)
                        .show()
                }
            },
            {
                // Dismissing discards the scanned output before the dialog is closed.
                DocumentScan.discard(result.uri)
                scanResult = null
            }
        )
    }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // The output URI is stored before the camera is launched and read back here. It is
            // saved across recreation; if the URI is null the capture is dropped
            // silently.
            photoCaptureUri?.let { uri ->
                val name = "poza_${System.currentTimeMillis()}.jpg"
                // Camera photos go through the same send options dialog
                // as the gallery when a photo sender is wired.
                if (onSendPhoto != null) {
                    // The type is always image/jpeg, and the name is "poza_" plus the current
                    // millis. Because this goes through the dialog, dismissing it discards the
                    // camera URI through discardTemporarySource.
                    pendingPhoto = Triple(uri, "image/jpeg", name)
                } else {
                    onSendFile(uri, "image/jpeg", name, null, null)
                }
            }
        }
    }
    // Videos skip the options dialog and always go straight to onSendFile as video/mp4, named
    // "video_" plus the current millis.
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) { success ->
        if (success) {
            videoCaptureUri?.let { uri ->
                val name = "video_${System.currentTimeMillis()}.mp4"
                onSendFile(uri, "video/mp4", name, null, null)
            }
        }
    }
    // After permission is granted the capture starts at once, so the user does not tap again, and
    // a denial does nothing. As in launchCamera, the URI is stored before launching so the result
    // callback can read it.
    val cameraPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val uri = createCaptureUri(context, "IMG", ".jpg")
            photoCaptureUri = uri
            cameraLauncher.launch(uri)
        }
    }
    val videoPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val uri = createCaptureUri(context, "VID", ".mp4")
            videoCaptureUri = uri
            videoLauncher.launch(uri)
        }
    }

    // When permission is already held, a new output URI is created for each launch and stored
    // before the camera opens. Otherwise, permission is requested and cameraPermLauncher continues
    // the same steps.
    fun launchCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val uri = createCaptureUri(context, "IMG", ".jpg")
            photoCaptureUri = uri
            cameraLauncher.launch(uri)
            return
        }
        cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }

    // Works like launchCamera, but with the VID prefix, the .mp4 suffix and the video launcher.
    fun launchVideoCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val uri = createCaptureUri(context, "VID", ".mp4")
            videoCaptureUri = uri
            videoLauncher.launch(uri)
            return
        }
        videoPermLauncher.launch(Manifest.permission.CAMERA)
    }

    // The Box lets the attachment DropdownMenu be anchored to the composer as a whole.
    Box {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
        ) {
            // MentionSuggestions – renderează deasupra input bar-ului doar
            // dacă suntem în mijlocul unui @mention și nu înregistrăm.
            if (mentionCandidates != null && !isRecording) {
                // mentionQuery yields null unless the text is in the middle of an @mention, so
                // suggestions appear only then.
                val query = ro.lorrevel.messenger.ui.common.mentionQuery(inputText)
                if (query != null) {
                    // A pick keeps the text before the last '@' and appends the chosen name and a
                    // space; for example, "hi @an" plus "Ana" gives "hi @Ana ". The change comes
                    // back through inputText, and the sync above moves the caret to the end.
                    MentionSuggestions(
                        query = query,
                        candidates = mentionCandidates,
                        onPick = { name ->
                            val atIdx = inputText.lastIndexOf('@')
                            val before = inputText.substring(0, atIdx)
                            onInputChange("$before@$name ")
                        }
                    )
                }
            }
            // Banner de răspuns deasupra inputului: autorul pe primary cu
            // bold, apoi preview-ul mesajului pe un singur rând.
            if (replyingTo != null) {
                // replyLabel builds the one-line preview of the quoted message.
                val previewText = replyLabel(LocalContext.current, replyingTo)
                // The banner uses the incoming bubble colour, and its close button calls
                // onCancelReply without any local state change.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp, top = 6.dp, end = 64.dp)
                        .background(
                            LocalChatColors.current.incomingBubble,
                            RoundedCornerShape(12.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // A reply to one's own message uses the self label, and any other reply
                        // includes replyingToName.
                        val replyLabelText = if (replyingTo.isMine) {
                            androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.replying_to_self)
                        } else {
                            androidx.compose.ui.res.stringResource(
                                ro.lorrevel.messenger.R.string.replying_to,
                                replyingToName
                            )
                        }
                        Text(replyLabelText,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium)
                        Text(previewText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // ReplyThumb sits between the texts and the close button.
                    ReplyThumb(replyingTo)
                    IconButton(onClick = onCancelReply) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While recording, the attach and camera buttons are hidden along with the text
                // field, so no picker can start mid-recording.
                if (isRecording) {
                    // Replace the entire text field with a record bar while
                    // recording.
                    androidx.compose.foundation.layout.Row(Modifier.weight(1f)) {
                        ro.lorrevel.messenger.ui.chat.VoiceRecordingBar(
                            elapsedMillis = recordElapsed,
                            waveform = recordWaveform,
                            isInCancelZone = recordCancelled
                        )
                    }
                } else {
                    // Editor card with a soft drop shadow.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .shadow(0.6.dp, RoundedCornerShape(24.dp))
                            .background(
                                LocalChatColors.current.incomingBubble,
                                RoundedCornerShape(24.dp)
                            )
                            .padding(start = 4.dp, end = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The whole value, including the selection, is stored locally, but
                        // onInputChange is called only when the text itself changes, so cursor
                        // moves do not reach the caller.
                        TextField(
                            value = textValue.value,
                            onValueChange = {
                                textValue.value = it
                                if (it.text != inputText) onInputChange(it.text)
                            },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(stringResource(R.string.message_hint)) },
                            maxLines = 5,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent
                            )
                        )
                        IconButton(onClick = { showAttachMenu = true }) {
                            Icon(Icons.Filled.AttachFile, contentDescription = null)
                        }
                        // Shortcut to the camera while nothing is typed.
                        if (inputText.isBlank()) {
                            // Opens the camera directly, the same as the menu's camera item.
                            IconButton(onClick = { launchCamera() }) {
                                Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                            }
                        }
                    }
                }
                Spacer(Modifier.width(6.dp))
                // Empty input: hold-to-record mic circle; otherwise the send button.
                if (inputText.isBlank()) {
                    // This circle stays composed while recording, because the text is blank then,
                    // so the pointerInput gesture keeps running until release. It turns to the
                    // error colour while in the cancel zone.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .size(50.dp)
                            .clip(CircleShape)
                            .background(
                                if (recordCancelled)
                                    MaterialTheme.colorScheme.error
                                else
                                    MaterialTheme.colorScheme.primary
                            )
                            .then(micGestureModifier),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Mic,
                            androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.record_voice),
                            tint = MaterialTheme.colorScheme.onPrimary)
                    }
                } else {
                    // The text is not cleared here. Clearing after a send is left to the caller
                    // through inputText.
                    FilledIconButton(
                        onClick = { if (inputText.isNotBlank()) onSendText(inputText) },
                        modifier = Modifier.size(50.dp)
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                }
            }
        }

        // Meniul de atașamente.
        DropdownMenu(
            expanded = showAttachMenu,
            onDismissRequest = { showAttachMenu = false }
        ) {
            // Opens the gallery picker filtered to images, and its result goes through
            // photoLauncher.
            DropdownMenuItem(
                text = { Text(androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.attach_photo)) },
                onClick = {
                    showAttachMenu = false
                    photoLauncher.launch("image/*")
                }
            )
            DropdownMenuItem(
                text = { Text(androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.attach_camera)) },
                onClick = {
                    showAttachMenu = false
                    launchCamera()
                }
            )
            // Calls the function from DocumentScan.rememberLauncher, and the result opens
            // ScanReadyDialog.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.attach_scan)) },
                onClick = {
                    showAttachMenu = false
                    scanLauncher()
                }
            )
            // Checks camera permission, then records a video that is sent without the options
            // dialog.
            DropdownMenuItem(
                text = { Text(androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.attach_camera_video)) },
                onClick = {
                    showAttachMenu = false
                    launchVideoCamera()
                }
            )
            DropdownMenuItem(
                text = { Text(androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.attach_document)) },
                onClick = {
                    showAttachMenu = false
                    fileLauncher.launch("*/*")
                }
            )

            // Each optional item appears only when its callback is given. The items are shown in
            // this order: location, poll, urgent, announcement. Each one closes the menu and then
            // calls its lambda.
            onShareLocation?.let { nav ->
                DropdownMenuItem(
                    text = { Text(androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.attach_location)) },
                    onClick = {
                        showAttachMenu = false
                        nav()
                    }
                )
            }
            onCreatePoll?.let { nav ->
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.attach_poll)) },
                    onClick = {
                        showAttachMenu = false
                        nav()
                    }
                )
            }
            onCreateUrgent?.let { nav ->
                DropdownMenuItem(
                    text = { Text(androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.attach_urgent)) },
                    onClick = {
                        showAttachMenu = false
                        nav()
                    }
                )
            }
            onCreateNotice?.let { nav ->
                DropdownMenuItem(
                    text = { Text(androidx.compose.ui.res.stringResource(ro.lorrevel.messenger.R.string.attach_announcement)) },
                    onClick = {
                        showAttachMenu = false
                        nav()
                    }
                )
            }
        }
    }
}
