/*
 * Renders one row of a group chat list that is shown in reverse order. The row holds a date
 * separator when the day changes, then either a call log row for "timer" messages or a message
 * bubble, and for some incoming messages a scam warning. The class keeps the message list, view
 * model, group, contact ids and several MutableState holders shared with the screen. Each bubble
 * action is a small object that writes into one of those states or calls the view model. Neighbour
 * lookups read viewModel.messages at the mirrored position, so they assume it holds the same
 * messages as items in opposite order.
 */
package ro.lorrevel.messenger.ui.groupchat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.data.RemoteSign
import ro.lorrevel.messenger.data.Group
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.security.ScamDetector
import ro.lorrevel.messenger.ui.chat.MessageBubble
import ro.lorrevel.messenger.ui.chat.DateSeparator
import ro.lorrevel.messenger.ui.chat.CallLogRow
import ro.lorrevel.messenger.ui.chat.ScamWarningCard
import ro.lorrevel.messenger.ui.chat.SYSTEM_ROW_TYPES
import ro.lorrevel.messenger.ui.chat.bubbleShapeFor
import ro.lorrevel.messenger.ui.chat.isSameDay

/**
 * byShared resolves the message a reply quotes by its id, and lookalikes maps a sender id to a
 * name it resembles.
 */
class MessageItemContent(
    private val items: List<DecryptedMessage>,
    private val viewModel: GroupChatViewModel,
    private val currentGroup: Group,
    private val contactIds: Set<String>,
    private val lookalikes: Map<String, String>,
    private val onFileAction: (DecryptedMessage, String) -> Unit,
    private val context: Context,
    private val highlightedMessageId: MutableState<String?>,
    private val byShared: Map<String, DecryptedMessage>,
    private val editingMessage: MutableState<DecryptedMessage?>,
    private val editingText: MutableState<String>,
    private val replyingTo: MutableState<DecryptedMessage?>,
    private val fullScreenImageUri: MutableState<String?>,
    private val riskyLink: MutableState<String?>,
    private val forwardingMessage: MutableState<DecryptedMessage?>,
    private val viewOnceTarget: MutableState<DecryptedMessage?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        // The list is displayed reversed, so neighbours are looked up in chronological order.
        val reversedIndex = viewModel.messages.size - 1 - index
        // getOrNull turns out-of-range positions into null. With 5 messages, index 0 maps to
        // reversedIndex 4, so previous is message 3 and next is null.
        val previous = viewModel.messages.getOrNull(reversedIndex - 1)
        val next = viewModel.messages.getOrNull(reversedIndex + 1)
        // A separator appears above the oldest message and wherever the calendar day differs from
        // the previous message.
        val divider = previous == null || !isSameDay(previous.timestampMillis, message.timestampMillis)
        Column(modifier = Modifier.fillMaxWidth()) {
            if (divider) DateSeparator(message.timestampMillis)
            // Timer messages get only a CallLogRow, with no sender grouping, bubble actions or
            // scam check.
            if (message.messageType == "timer") {
                CallLogRow(message = message)
            } else {
                // A new sender run starts after a separator, after the first message, when the
                // sender changes, or after a system row.
                val showSenderTop = (divider || previous == null || previous.senderId != message.senderId || previous.messageType in SYSTEM_ROW_TYPES)
                // The run ends, and the timestamp shows, at the newest message, a sender change, a
                // system row or a day change. So three same-day messages from one sender show the
                // name only on the first and the time only on the last.
                val showSenderBottom = (next == null || next.senderId != message.senderId || next.messageType in SYSTEM_ROW_TYPES || !isSameDay(message.timestampMillis, next.timestampMillis))
                // The 6dp gap is added only between runs on the same day. Below a separator the
                // height is 0.
                Spacer(Modifier.height(if (showSenderTop && !divider) 6.dp else 0.dp))
                val senderName = currentGroup.nameOf(message.senderId)
                // Own messages are never strangers. This flag also gates the lookalike hint passed
                // to the bubble.
                val isStranger = !message.isMine && message.senderId !in contactIds
                val onDelete = DeleteMessageForEveryone(viewModel, message)
                val onStartEdit = EditMessageAction(message, editingMessage, editingText)
                // Copies the plain message text under the clip label "message".
                val onCopy = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("message", message.text))
                }
                val onReply = ReplyToMessage(message, replyingTo)
                val onReact = SendReactionAction(viewModel, message)
                val onImageOpen = OpenFullScreenImage(fullScreenImageUri)
                val onRiskyLink = RiskyLinkSetter(riskyLink)
                val onFile = FileActionHandler(onFileAction, message)
                val onForward = ForwardMessageAction(message, forwardingMessage)
                val resolveName = ForwardedSenderName(currentGroup)
                // Retried for the whole group; the recipient id is not needed here.
                val retry = RetryMessageAction(viewModel, message)
                // Adapts the retry action to the bubble's callback shape by ignoring its String
                // argument.
                val onRetry = { _: String -> retry() }
                val onShare = { shareMessage(context, message) }
                MessageBubble(
                    message = message,
                    senderId = message.senderId,
                    senderName = senderName,
                    showSender = showSenderTop,
                    showTimestamp = showSenderBottom,
                    bubbleShape = bubbleShapeFor(message.isMine, showSenderTop),
                    editable = viewModel.canEditOrDelete(message),
                    onDelete = onDelete,
                    onStartEdit = onStartEdit,
                    onCopy = onCopy,
                    onReply = onReply,
                    onReact = onReact,
                    myUserId = viewModel.myUserId,
                    onImageOpen = onImageOpen,
                    highlighted = message.id == highlightedMessageId.value,
                    onRiskyLink = onRiskyLink,
                    onFile = onFile,
                    onForward = onForward,
                    quoted = message.replyToMessageId?.let { byShared[it] },
                    trusted = message.isMine || message.senderId in contactIds,
                    senderLabel = senderName,
                    nameOf = resolveName,
                    onAddUnknownContact = if (currentGroup.v2) ({ viewModel.onAddUnknownContact(message) }) else null,
                    onRetry = onRetry,
                    audience = if (message.messageType == "notice") viewModel.noticeAudience(message) else emptyList(),
                    canRevoke = message.isMine || viewModel.amAdmin,
                    isStranger = isStranger,
                    lookalikeOf = lookalikes[message.senderId].takeIf { isStranger },
                    onShare = onShare,
                    canDeleteForEveryone = viewModel.canDeleteForEveryone(message),
                    onViewedOnce = ViewOnceOpenAction(message, viewOnceTarget),
                    onToggleStar = StarToggleAction(context, message),
                    onTogglePin = TogglePinAction(viewModel, message),
                    onDownload = DownloadAttachmentAction(viewModel, message),
                    onVote = VoteAction(viewModel, message),
                    onAck = AckNoticeAction(viewModel, message),
                    onRemoteSign = { RemoteSign.start(message, currentGroup.groupId, viewModel.myUserId) },
                )
                // Only incoming, non-deleted messages of type "text" are scanned.
                if (!message.isMine && message.messageType == "text" && !message.isDeleted) {
                    // Keying on id and text reruns the analysis when an edit changes the text, and
                    // reuses the cached result on recomposition otherwise.
                    val finding = remember(message.id, message.text) {
                        ScamDetector.analyze(
                            message.text, newContact = message.senderId !in contactIds,
                        )
                    }
                    // The warning card appears only when the finding sets warn, and it lists the
                    // finding's reasons.
                    if (finding.warn) ScamWarningCard(reasons = finding.reasons)
                }
            }
        }
    }
}
