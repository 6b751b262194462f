/*
 * Renders one row of a chat list that is drawn newest-first, picking its neighbours from the view
 * model's chronological list to decide date separators, bubble grouping, spacing and tails.
 * Call-log and timer entries get a compact row; every other type becomes a swipeable bubble. Each
 * menu action is wired either to a small action object or to an inline lambda. Those actions write
 * into the shared MutableState holders the screen passes in, such as reply, edit, forward,
 * full-screen image, risky link and view-once. Incoming plain-text messages also get a scam check
 * whose warning card sits under the bubble.
 */
package ro.lorrevel.messenger.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import ro.lorrevel.messenger.data.RemoteSign
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.media.FileExport
import ro.lorrevel.messenger.security.ScamDetector

/**
 * The MutableState parameters belong to the enclosing screen; this class only writes them from
 * gestures and menu callbacks, so the screen must observe them to open dialogs or bars.
 */
class ChatMessageItem(
    private val items: List<DecryptedMessage>,
    private val viewModel: ChatViewModel,
    private val contact: Contact,
    private val contactIds: Set<String>,
    private val onFileAction: (DecryptedMessage, String) -> Unit,
    private val context: Context,
    private val isNewContact: Boolean,
    private val highlightedMessageId: MutableState<String?>,
    private val byServerId: Map<String?, DecryptedMessage>,
    private val editingMessage: MutableState<DecryptedMessage?>,
    private val editingText: MutableState<String>,
    private val replyingTo: MutableState<DecryptedMessage?>,
    private val fullScreenImageUri: MutableState<String?>,
    private val riskyLink: MutableState<String?>,
    private val forwardingMessage: MutableState<DecryptedMessage?>,
    private val viewOnceTarget: MutableState<DecryptedMessage?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // message comes from items while its neighbours come from viewModel.messages, so items
        // must be that list in reverse order with the same size, or the neighbours will not match.
        val message = items[index]
        // The list is shown reversed; reversedIndex is the position in the chronological message list.
        val reversedIndex = viewModel.messages.size - 1 - index
        val olderMsg = viewModel.messages.getOrNull(reversedIndex - 1)   // previous in time
        val newerMsg = viewModel.messages.getOrNull(reversedIndex + 1)   // next in time
        // With 10 messages, index 9 maps to reversedIndex 0, which has no older message, so the
        // oldest message always shows a separator.
        val showDateSep = olderMsg == null || !isSameDay(olderMsg.timestampMillis, message.timestampMillis)
        Column(Modifier.fillMaxWidth()) {
            if (showDateSep) DateSeparator(message.timestampMillis)
            // Anything that is not "call" or "timer" falls through to a bubble, including unknown
            // types.
            when (message.messageType) {
                "call", "timer" -> CallLogRow(message)
                else -> {
                    val isMineNow = message.isMine
                    // A bubble continues a run when its neighbour is a regular message from the
                    // same sender on the same day. Only the first bubble of a run gets space above
                    // it and the run-start shape; only the last bubble of a run shows a tail.
                    val hasOlderSameSender = !showDateSep
                        && olderMsg != null
                        && olderMsg.isMine == isMineNow
                        && olderMsg.messageType !in SYSTEM_ROW_TYPES
                    val hasNewerSameSender = newerMsg != null
                        && newerMsg.isMine == isMineNow
                        && newerMsg.messageType !in SYSTEM_ROW_TYPES
                        && isSameDay(message.timestampMillis, newerMsg.timestampMillis)
                    // Index 0 (newest) maps to the last chronological slot, newerMsg is null
                    // there, and so it always shows a tail and timestamp.
                    val showTail = !hasNewerSameSender
                    // No extra gap where a date separator already sits above the bubble.
                    Spacer(Modifier.height(if (!hasOlderSameSender && !showDateSep) 6.dp else 0.dp))
                    val bubbleShape: Shape = bubbleShapeFor(message.isMine, !hasOlderSameSender)
                    // A reply whose target has no loaded message with that server id gets null and
                    // renders without a quote.
                    val replySource: DecryptedMessage? = message.replyToMessageId?.let { byServerId[it] }
                    // True for own messages, or when the contact's id is in contactIds or equals
                    // the current user's id; it feeds both forwarding and the trusted flag.
                    val canForward = message.isMine || contactIds.contains(contact.userId) || contact.userId == viewModel.myUserId
                    // Swipe right to reply: the row follows the finger up to swipeMaxPx and springs
                    // back on release; a release past most of the way starts the reply.
                    val scope = rememberCoroutineScope()
                    // Keyed on message.id so a reused list slot starts at zero offset for a
                    // different message.
                    val swipeOffset = remember(message.id) { Animatable(0f) }
                    // At density 2.0 this is 128 px, so a reply needs a release at 102.4 px or
                    // more.
                    val swipeMaxPx = with(LocalDensity.current) { 64.dp.toPx() }
                    // Deleted messages get a plain modifier: no offset, no drag handling, so they
                    // cannot be swiped to reply.
                    val swipeModifier = if (message.isDeleted) Modifier else Modifier
                        .offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
                        .pointerInput(message.id) {
                            // The pointerInput key restarts this detector when the row shows
                            // another message, so the callbacks never hold a stale message.
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    if (swipeOffset.value >= swipeMaxPx * 0.8f) replyingTo.value = message
                                    scope.launch { resetSwipeOffset(swipeOffset) }
                                },
                                onDragCancel = { scope.launch { snapBackSwipeOffset(swipeOffset) } },
                            ) { change, dragAmount ->
                                change.consume()
                                // Each drag delta launches its own coroutine that hands the offset
                                // update to dragSwipeOffset with the cap.
                                scope.launch { dragSwipeOffset(swipeOffset, dragAmount, swipeMaxPx) }
                            }
                        }
                    Box(swipeModifier) {
                    // Callbacks keyed on message are rebuilt when the message object changes
                    // (edit, status, reactions); the image and risky-link setters are keyed on
                    // nothing and keep the holder captured at first composition. onRetry adapts
                    // the no-argument retry action to the String-taking callback and ignores the
                    // argument.
                    MessageBubble(
                        message = message,
                        senderId = contact.userId,
                        senderName = contact.username,
                        showSender = false,
                        showTimestamp = showTail,
                        bubbleShape = bubbleShape,
                        editable = viewModel.canEditOrDelete(message),
                        onDelete = remember(message) { DeleteMessageForEveryoneAction(viewModel, message) },
                        onToggleStar = remember(message) { ToggleStarredAction(context, message) },
                        onStartEdit = remember(message) { EditMessageAction(message, editingMessage, editingText) },
                        onRetry = remember(message) { val retry = RetryFailedMessageAction(viewModel, message); { _: String -> retry() } },
                        onReply = remember(message) { ReplyToMessageAction(message, replyingTo) },
                        onReact = remember(message) { SendReactionAction(viewModel, message) },
                        myUserId = viewModel.myUserId,
                        onImageOpen = remember { SetFullScreenImageAction(fullScreenImageUri) },
                        highlighted = message.id == highlightedMessageId.value,
                        onRiskyLink = remember { SetRiskyLinkAction(riskyLink) },
                        onFile = remember(message, onFileAction) { FileActionCallback(onFileAction, message) },
                        onForward = remember(message) { ForwardMessageAction(message, forwardingMessage) },
                        quoted = replySource,
                        trusted = canForward,
                        // Only messages already known to the server can be pinned.
                        onTogglePin = if (message.serverId != null) remember(message) { TogglePinnedAction(viewModel, message) } else null,
                        onDeleteForMe = { viewModel.deleteMessageForMe(message) },
                        onDownload = remember(message) { DownloadAttachmentAction(viewModel, message) },
                        onShare = { message.localFileUri?.let { FileExport.share(context, Uri.parse(it), message.mimeType) } },
                        onCopy = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", message.text))
                        },
                        onVote = { picked -> viewModel.vote(message, picked) },
                        onViewedOnce = remember(message) { ViewOnceTargetAction(message, viewOnceTarget) },
                        onRemoteSign = { RemoteSign.start(message, contact.userId, viewModel.myUserId) },
                    )
                    }
                    // The scam check runs only on incoming, non-deleted "text" messages; media,
                    // system rows and own messages never get a warning card.
                    if (!message.isMine && message.messageType == "text" && !message.isDeleted) {
                        // Keyed on id, text and isNewContact, so an edited message or a change in
                        // the contact's newness re-runs the analysis.
                        val finding: ScamDetector.Finding = remember(message.id, message.text, isNewContact) {
                            ScamDetector.analyze(message.text, isNewContact)
                        }
                        // The card appears only when the finding asks for a warning, and it lists
                        // the finding's reasons.
                        if (finding.warn) ScamWarningCard(finding.reasons)
                    }
                }
            }
        }
    }
}
