/*
 * Compose building blocks for a chat screen: day separators, centred log rows, a scam warning
 * card, initials avatars, photo thumbnails, a voice-recording bar and the message bubble itself.
 * MessageBubble picks one body per message (deleted, poll, notice, file or linkified text), hands
 * file messages to FileBody, and hosts a long-press DropdownMenu whose entries appear only when
 * their callback is non-null. The same menu-opening lambda is passed down into FileBody, so a long
 * press on a photo or file opens the bubble's menu. Thumbnails are decoded on Dispatchers.IO
 * inside a LaunchedEffect and held in remembered state keyed by the URI, so a new URI restarts
 * from the placeholder.
 */
package ro.lorrevel.messenger.ui.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.model.AttachmentState
import ro.lorrevel.messenger.data.RemoteSign
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus
import ro.lorrevel.messenger.media.VoicePlaybackController
import ro.lorrevel.messenger.security.ScamDetector
import ro.lorrevel.messenger.ui.common.NoticeContent
import ro.lorrevel.messenger.ui.common.PollContent
import ro.lorrevel.messenger.ui.common.linkified
import ro.lorrevel.messenger.ui.theme.LocalChatColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Message types drawn as a centred log row instead of a bubble. */
val SYSTEM_ROW_TYPES = setOf("call", "timer")

/** Width of the bubble tail drawn by [ChatBubbleShape]. */
internal val BubbleTailWidth = 6.dp

/**
 * The six emojis offered as one-tap reactions in the top row of the long-press menu.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** Bubble outline; [runStart] is true for the first bubble of a same-sender run, which gets the tail. */
fun bubbleShapeFor(isMine: Boolean, runStart: Boolean): Shape = ChatBubbleShape(isMine, runStart)

/**
 * Compares calendar year and day-of-year in the default time zone, so 23:59 and 00:01 of the next
 * day give false even though they are two minutes apart.
 */
fun isSameDay(a: Long, b: Long): Boolean {
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/** Centred day chip: today, yesterday or the date. */
@Composable
fun DateSeparator(timestampMillis: Long) {
    // Now is read on every recomposition, so the today and yesterday labels follow the clock
    // whenever this chip is redrawn.
    val now = System.currentTimeMillis()
    val label = when {
        isSameDay(now, timestampMillis) -> stringResource(R.string.today)
        // Yesterday means the calendar day that contains the instant exactly 86,400,000 ms (24
        // hours) before now; anything older falls through to a full date in the default locale.
        isSameDay(now - 86_400_000L, timestampMillis) -> stringResource(R.string.yesterday)
        else -> SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(timestampMillis))
    }
    // Full width with centred content, so the chip sits in the middle of the list row whatever the
    // bubble alignment.
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            modifier = Modifier.background(LocalChatColors.current.dateChip, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = LocalChatColors.current.onDateChip,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** A call record or a timer change, centred with its time. */
@Composable
fun CallLogRow(message: DecryptedMessage) {
    // Only "call" gets the phone icon; every other type, including "timer", gets the stopwatch.
    val icon = if (message.messageType == "call") "📞 " else "⏱ "
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        // The label is icon, message text, a middle dot and the timestamp string, using the same
        // chip colours as DateSeparator.
        Text(
            icon + message.text + " · " + message.timestamp,
            modifier = Modifier.background(LocalChatColors.current.dateChip, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = LocalChatColors.current.onDateChip,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Warning under a message the scam check flagged. */
@Composable
fun ScamWarningCard(reasons: List<ScamDetector.Reason>) {
    // Read once here because each reason's text is resolved through a Context.
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error)
                Text(" " + stringResource(R.string.scam_warning_title), fontWeight = FontWeight.Bold)
            }
            // One bullet per reason; an empty list still shows the title and the advice line.
            reasons.forEach { Text("• " + it.text(context), style = MaterialTheme.typography.bodySmall) }
            Text(stringResource(R.string.scam_warning_advice), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Round avatar with the first letters of [name]. */
@Composable
fun InitialsAvatar(name: String, size: Dp) {
    // Splits on spaces, dots and underscores, drops blank parts and keeps the first letter of at
    // most two parts; "ana.maria_pop" gives "AM", and a blank name gives "?".
    val initials = name.split(' ', '.', '_').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // The letters scale with the avatar at 40 percent of its size, so a 40.dp avatar uses
        // 16.sp text.
        Text(initials, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = (size.value * 0.4f).sp)
    }
}

/** Thumbnail of a local photo; tapping it calls [onClick], a long press [onLongClick]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoThumb(uri: String, modifier: Modifier? = null, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    val context = LocalContext.current
    // Keyed by uri, so a different photo resets to null and shows the placeholder until its own
    // bitmap arrives.
    var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(uri) {
        // Any exception from the loader leaves the bitmap null, so the placeholder stays instead
        // of the composable failing.
        bitmap = withContext(Dispatchers.IO) { try { loadPhotoThumb(uri, context) } catch (e: Exception) { null } }
    }
    // Without a caller modifier the thumb is a 180.dp square; the rounded clip and the click
    // handlers apply alike to the image and the placeholder, and a null onLongClick adds no
    // long-press action.
    val m = (modifier ?: Modifier.size(180.dp)).clip(RoundedCornerShape(8.dp)).combinedClickable(onLongClick = onLongClick, onClick = onClick)
    bitmap?.let { Image(it.asImageBitmap(), null, m, contentScale = ContentScale.Crop) }
        ?: Box(m.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.photo_loading_emoji))
        }
}

/** Small preview of a replied-to photo, nothing for other messages. */
@Composable
fun ReplyThumb(message: DecryptedMessage) {
    val uri = message.localFileUri
    // Draws nothing for view-once messages, for messages without a local file, or when the MIME
    // type is not an image; a null mimeType fails the check.
    if (message.viewOnce || uri == null || message.mimeType?.startsWith("image/") != true) return
    val context = LocalContext.current
    var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(uri) {
        // Decoded off the main thread; until it returns, nothing is drawn.
        bitmap = withContext(Dispatchers.IO) { loadReplyThumb(context, uri) }
    }
    bitmap?.let {
        Image(it.asImageBitmap(), null, Modifier.padding(start = 6.dp).size(40.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop)
    }
}

/** Shown in place of the text field while a voice note is recorded. */
@Composable
fun VoiceRecordingBar(elapsedMillis: Long, waveform: List<Int>, isInCancelZone: Boolean) {
    // One colour is shared by the mic, timer, waveform and hint, switching to the error colour
    // while the finger is in the cancel zone.
    val color = if (isInCancelZone) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(
        Modifier.fillMaxWidth().height(50.dp).background(LocalChatColors.current.incomingBubble, RoundedCornerShape(24.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Mic, null, tint = color)
        // Minutes and zero-padded seconds: 75,500 ms gives "1:15".
        Text(" %d:%02d ".format(elapsedMillis / 60_000, elapsedMillis / 1000 % 60), color = color)
        // Weight 1 lets the waveform take all the space left between the timer and the hint text.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shows only the newest 40 levels; each is clamped to 0..100 and mapped with integer
            // maths to a 4..32 dp bar, so level 50 gives 4 + 14 = 18 dp.
            waveform.takeLast(40).forEach { level ->
                Box(Modifier.width(3.dp).height((4 + level.coerceIn(0, 100) * 28 / 100).dp).background(color, RoundedCornerShape(1.dp)))
            }
        }
        Text(stringResource(if (isInCancelZone) R.string.release_to_cancel else R.string.slide_to_cancel),
            style = MaterialTheme.typography.labelSmall, color = color)
    }
}

/**
 * The layout is a full-width row aligned to the end for own messages and to the start for others,
 * holding a Box with the bubble column and its menu, then an optional reactions strip laid out
 * below the row.
 */
@OptIn(ExperimentalFoundationApi::class)
/**
 * One chat bubble with its long-press menu. Used by the 1:1 chat and by group chats (which also
 * pass sender names, notices and per-recipient retry).
 */
@Composable
fun MessageBubble(
    message: DecryptedMessage,
    senderId: String,
    senderName: String,
    showSender: Boolean,
    showTimestamp: Boolean,
    bubbleShape: Shape,
    editable: Boolean,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onStartEdit: (() -> Unit)? = null,
    onCopy: (() -> Unit)? = null,
    onReply: (() -> Unit)? = null,
    onReact: ((String) -> Unit)? = null,
    myUserId: String,
    onImageOpen: ((String) -> Unit)? = null,
    highlighted: Boolean = false,
    onRiskyLink: ((String) -> Unit)? = null,
    onFile: ((String) -> Unit)? = null,
    onForward: (() -> Unit)? = null,
    quoted: DecryptedMessage? = null,
    trusted: Boolean = true,
    senderLabel: String? = null,
    nameOf: ((String) -> String)? = null,
    onAddUnknownContact: (() -> Unit)? = null,
    onRetry: ((String) -> Unit)? = null,
    onDeleteForMe: (() -> Unit)? = null,
    audience: List<Pair<String, String>> = emptyList(),
    canRevoke: Boolean = false,
    isStranger: Boolean = false,
    lookalikeOf: String? = null,
    onShare: (() -> Unit)? = null,
    canDeleteForEveryone: Boolean = editable,
    onViewedOnce: (() -> Unit)? = null,
    onToggleStar: (() -> Unit)? = null,
    onTogglePin: (() -> Unit)? = null,
    onDownload: (() -> Unit)? = null,
    onVote: ((List<Int>) -> Unit)? = null,
    onAck: (() -> Unit)? = null,
    onRemoteSign: (() -> Unit)? = null,
) {
    val colors = LocalChatColors.current
    val isMine = message.isMine
    // Own messages take the outgoing palette and all others the incoming one, for both background
    // and text.
    val bg = if (isMine) colors.outgoingBubble else colors.incomingBubble
    val fg = if (isMine) colors.onOutgoingBubble else colors.onIncomingBubble
    // Menu visibility lives only in this composition; openMenu refuses to open it for deleted
    // messages, so they have no actions.
    var menuOpen by remember { mutableStateOf(false) }
    val openMenu = { if (!message.isDeleted) menuOpen = true }
    // A highlighted message tints its whole row width with primary at 15 percent alpha, not just
    // the bubble.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 1.dp)
            .background(if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
    ) {
        Box {
            // Width caps at 300.dp and the click handler is empty, so only a long press acts; the
            // tail side gets BubbleTailWidth of extra padding, so an incoming bubble has 16.dp at
            // the start and 10.dp at the end.
            Column(
                Modifier.widthIn(max = 300.dp).clip(bubbleShape).background(bg)
                    .combinedClickable(onClick = {}, onLongClick = openMenu)
                    .padding(start = if (isMine) 10.dp else 10.dp + BubbleTailWidth, end = if (isMine) 10.dp + BubbleTailWidth else 10.dp, top = 6.dp, bottom = 6.dp),
            ) {
                // The sender name shows only for others' messages, only when requested and only
                // when a label is given; a lookalike warning follows it.
                if (showSender && !isMine && senderLabel != null) {
                    Text(senderLabel, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium)
                    lookalikeOf?.let { Text(stringResource(R.string.name_lookalike_warning, it), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall) }
                }
                if (message.replyToMessageId != null) {
                    Column(Modifier.padding(bottom = 4.dp).background(fg.copy(alpha = 0.08f), RoundedCornerShape(6.dp)).padding(6.dp)) {
                        // A reply to my own message is labelled "you"; other senders go through
                        // nameOf and fall back to senderName; with no replyToSenderId no name line
                        // is drawn.
                        val who = message.replyToSenderId?.let { if (it == myUserId) stringResource(R.string.you) else nameOf?.invoke(it) ?: senderName }
                        who?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall) }
                        // Prefers a label built from the loaded quoted message, falling back to
                        // the stored preview text, or empty when there is none.
                        Text(quoted?.let { replyLabel(LocalContext.current, it) } ?: message.replyToPreviewText.orEmpty(),
                            color = fg, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                }
                when {
                    // Deletion is checked first, so a deleted poll, notice or file still shows the
                    // deleted text.
                    message.isDeleted -> Text(stringResource(R.string.message_deleted), color = fg.copy(alpha = 0.6f))
                    // If the poll text does not parse, the body is left empty; without nameOf
                    // every voter id resolves to senderName.
                    message.messageType == "poll" -> Poll.parse(message.text)?.let { poll ->
                        PollContent(poll, myUserId, fg, nameOf ?: { senderName }) { onVote?.invoke(it) }
                    }
                    // An unparsable notice likewise draws no body; acknowledging forwards to
                    // onAck.
                    message.messageType == "notice" -> Notice.parse(message.text)?.let { notice ->
                        NoticeContent(notice, isMine, myUserId, canRevoke, audience, fg) { onAck?.invoke() }
                    }
                    message.messageType == "file" -> FileBody(message, fg, trusted, onImageOpen, onFile, onViewedOnce, onDownload, openMenu)
                    else -> Text(linkified(message.text, MaterialTheme.colorScheme.primary, onRiskyLink = onRiskyLink), color = fg)
                }
                // Own messages always show the footer so their delivery status stays visible;
                // others show it only when requested or when edited.
                if (showTimestamp || message.isEdited || isMine) {
                    val status = if (!isMine) "" else when (message.status) {
                        // DELIVERED and SEEN share the same double tick; they are told apart only
                        // by the readTick colour chosen below.
                        MessageStatus.PENDING -> " 🕓"; MessageStatus.SENT -> " ✓"; MessageStatus.DELIVERED -> " ✓✓"
                        MessageStatus.SEEN -> " ✓✓"; MessageStatus.FAILED -> " ⚠"
                    }
                    // The edited prefix is dropped for deleted messages, since their text no
                    // longer reflects the edit.
                    Text(
                        (if (message.isEdited && !message.isDeleted) stringResource(R.string.edited) + " · " else "") +
                            message.timestamp + status,
                        modifier = Modifier.align(Alignment.End),
                        color = if (message.status == MessageStatus.SEEN && isMine) colors.readTick else colors.meta,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Shown only for own failed sends with a retry handler; the tap passes senderId to
                // onRetry.
                if (isMine && message.status == MessageStatus.FAILED && onRetry != null) {
                    Text(stringResource(R.string.failed_tap_retry), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.clickable { onRetry(senderId) })
                }
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Entries whose action is null are not rendered; a click closes the menu before
                // running the action.
                @Composable fun item(label: Int, action: (() -> Unit)?) {
                    if (action != null) DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { menuOpen = false; action() })
                }
                // The reaction row is hidden for call and timer rows and when no onReact handler
                // is given.
                if (onReact != null && message.messageType !in SYSTEM_ROW_TYPES) Row(Modifier.padding(horizontal = 8.dp)) {
                    REACTIONS.forEach { e ->
                        Text(e, fontSize = 22.sp, modifier = Modifier.clickable { menuOpen = false; onReact(e) }.padding(4.dp))
                    }
                }
                item(R.string.reply, onReply)
                // Copy is offered only for plain text messages.
                if (message.messageType == "text") item(R.string.copy, onCopy)
                // Forwarding is offered only when the message is trusted and not view-once.
                if (trusted && !message.viewOnce) item(R.string.forward, onForward)
                // The edit entry runs onStartEdit and then onEdit; when onStartEdit is null the
                // entry is hidden, even if onEdit is set.
                if (editable && message.messageType == "text") item(R.string.edit, onStartEdit?.let { start -> { start(); onEdit?.invoke() } })
                // The label flips by pinnedAt: a null value offers pin, any value offers unpin.
                item(if (message.pinnedAt == null) R.string.pin else R.string.unpin, onTogglePin)
                item(R.string.star, onToggleStar)
                // Sharing and saving apply only to non-view-once files; saving sends "save" to
                // onFile, labelled as a gallery save for images.
                if (message.messageType == "file" && !message.viewOnce) item(R.string.send_via, onShare)
                if (message.messageType == "file" && !message.viewOnce) item(
                    if (message.mimeType?.startsWith("image/") == true) R.string.save_to_gallery else R.string.export_save_title,
                    onFile?.let { { it("save") } },
                )
                if (RemoteSign.isPdf(message) && RemoteSign.eligible()) item(R.string.rsign_button, onRemoteSign)
                if (onAddUnknownContact != null && !isMine && isStranger) item(R.string.add_contact, onAddUnknownContact)
                // canDeleteForEveryone defaults to editable, so callers that pass neither let only
                // editable messages be deleted for all.
                if (canDeleteForEveryone) item(R.string.delete_for_everyone, onDelete)
                // Delete-for-me is offered whenever its callback exists, whatever the sender or
                // type.
                item(R.string.delete, onDeleteForMe)
            }
        }
    }
    if (message.reactions.isNotEmpty()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start) {
            Text(
                message.reactions.values.groupingBy { it }.eachCount().entries.joinToString(" ") { (e, n) -> if (n > 1) "$e$n" else e },
                modifier = Modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(10.dp))
                    .clickable { onReact?.invoke(message.reactions[myUserId] ?: "") }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}

/** Photo, voice note, view-once photo or other file inside a bubble; a long press on a photo or file opens the menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileBody(
    message: DecryptedMessage,
    fg: Color,
    trusted: Boolean,
    onImageOpen: ((String) -> Unit)?,
    onFile: ((String) -> Unit)?,
    onViewedOnce: (() -> Unit)?,
    onDownload: (() -> Unit)?,
    onLongClick: () -> Unit,
) {
    val context = LocalContext.current
    val mime = message.mimeType.orEmpty()
    // A local URI counts only once the attachment is DOWNLOADED, so a partly fetched file is
    // treated as absent.
    val local = message.localFileUri?.takeIf { message.attachmentState == AttachmentState.DOWNLOADED }
    // Photos and voice notes are fetched as soon as their bubble shows; other files on tap.
    val autoFetch = !message.viewOnce && message.attachmentState == AttachmentState.NOT_DOWNLOADED &&
        message.attachmentPath != null && (mime.startsWith("image/") || mime.startsWith("audio/"))
    // Keyed by message id and autoFetch: the download starts once when the bubble appears; when
    // the state leaves NOT_DOWNLOADED, autoFetch turns false and the restarted effect does
    // nothing.
    LaunchedEffect(message.id, autoFetch) { if (autoFetch) onDownload?.invoke() }
    when {
        // For my own message the text always reads "sent"; for others, a missing local file and a
        // missing attachment path together mean it was already opened; the tap is disabled for my
        // own messages.
        message.viewOnce -> Text(
            "👁 " + stringResource(if (message.isMine) R.string.view_once_sent else if (message.localFileUri == null && message.attachmentPath == null) R.string.view_once_opened else R.string.view_once_tap),
            color = fg,
            modifier = Modifier.clickable(enabled = !message.isMine) { onViewedOnce?.invoke() },
        )
        // A downloaded photo opens through onImageOpen with its local URI, and a long press opens
        // the bubble menu.
        mime.startsWith("image/") && local != null -> PhotoThumb(local, null, onLongClick) { onImageOpen?.invoke(local) }
        // A photo that is not yet downloaded shows a loading or download label; the tap prefers
        // onDownload and uses onFile("download") only when onDownload is null.
        mime.startsWith("image/") -> Text(
            stringResource(if (message.attachmentState == AttachmentState.DOWNLOADING) R.string.photo_loading else R.string.download_photo),
            color = fg, modifier = Modifier.clickable { onDownload?.invoke() ?: onFile?.invoke("download") },
        )
        mime.startsWith("audio/") -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable {
            // Playback toggles are keyed by message id, so tapping the same note again goes to the
            // same playback entry.
            if (local != null) VoicePlaybackController.togglePlay(context, message.id, Uri.parse(local))
            else onDownload?.invoke() ?: onFile?.invoke("download")
        }) {
            Icon(Icons.Filled.PlayArrow, null, tint = fg)
            // A missing duration shows "0:00"; 65,000 ms shows "1:05".
            val d = message.voiceDurationMs ?: 0L
            Text(stringResource(R.string.voice_message) + " %d:%02d".format(d / 60_000, d / 1000 % 60), color = fg)
        }
        else -> Column(Modifier.combinedClickable(onLongClick = onLongClick) { if (local != null) onFile?.invoke("open") else onDownload?.invoke() ?: onFile?.invoke("download") }) {
            // Falls back to a generic file label when the file name is unknown.
            Text("📎 " + (message.fileName ?: stringResource(R.string.file)), color = fg, fontWeight = FontWeight.SemiBold)
            Text(sizeLabel(message.fileSize), color = fg.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }
    }
}
