package ro.lorrevel.messenger.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.cache
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp

import kotlin.jvm.functions.Function4

import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.security.ScamDetector

/**
 * Renders one row of the lazy chat list: an optional date separator, then a call/timer log row or
 * a message bubble, plus a scam warning for incoming text.
 */
class ChatMessageItem(
    private val items: List<DecryptedMessage>,
    private val viewModel: ChatViewModel,
    private val contact: Contact,
    private val contactIds: Set<String>,
    private val onFileAction: (msg: DecryptedMessage, uri: String?) -> Unit,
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Uses items[index] as the message but takes its neighbours from viewModel.messages at size -
     * 1 - index, so items must be viewModel.messages in reverse order and of the same size.
     * Example: with 10 messages, index 0 is reversedIndex 9, the newest.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Change bits for the item scope and the index, unless the caller already supplied them.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 2 | 16 | 128. The body is skipped only when scope and index are both reported
        // unchanged, bit 128 is set and bit 0 is clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val message = items[index]
            composer.startReplaceGroup(1852663894)
            sourceInformation(composer, "CN(reversedIndex,message)*637@32695L3116:ChatScreen.kt#4s26pl")
            // The list is shown reversed; reversedIndex is the position in the chronological message list.
            val reversedIndex = viewModel.messages.size - 1 - index
            val olderMsg = viewModel.messages.getOrNull(reversedIndex - 1)   // previous in time
            val newerMsg = viewModel.messages.getOrNull(reversedIndex + 1)   // next in time
            // A separator is shown above the oldest message and wherever the day changes. Example:
            // a message at 00:05 after one at 23:58 the day before gets one.
            val showDateSep = olderMsg == null || !isSameDay(olderMsg.timestampMillis, message.timestampMillis)

            val columnModifier = Modifier.fillMaxWidth()
            sourceInformationMarkerStart(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
            val measurePolicy: MeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materializedModifier = composer.materializeModifier(columnModifier)
            val factory = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            // The node is created on first insertion and reused on later passes. Updater.set
            // reapplies a value only when it differs, while init sets the key hash once.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.init(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(materializedModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            composer.startReplaceGroup(-2067773413)
            sourceInformation(composer, "C649@33353L81,658@33886L44,659@33975L41,660@34047L56,661@34136L47,662@34215L24,663@34271L51,669@34851L35,671@34994L18,672@35049L43,664@34356L31,666@34560L137,667@34736L28,650@33451L1866:ChatScreen.kt#4s26pl")
            // Each branch opens exactly one replace group, and 116 closes it, so the group
            // structure stays the same either way.
            if (showDateSep) {
                composer.startReplaceGroup(210389681)
                sourceInformation(composer, "638@32768L38")
                DateSeparator(message.timestampMillis, composer, 0)
            } else {
                composer.startReplaceGroup(-2100362505)
            }
            composer.endReplaceGroup()
            // The call/timer branch closes its own group and also the content group opened at 107.
            // The other branch closes both at 299–300, so a new branch must end two groups as
            // well.
            when (message.messageType) {
                "call", "timer" -> {
                    composer.startReplaceGroup(-2067728774)
                    sourceInformation(composer, "641@32915L19")
                    CallLogRow(message, composer, DecryptedMessage.`$stable`)
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }
                else -> {
                    composer.startReplaceGroup(-2100362505)
                    composer.endReplaceGroup()
                    val isMineNow = message.isMine
                    // A bubble continues a run when its neighbour is a regular message from the
                    // same sender on the same day. Only the first bubble of a run gets space above
                    // it and the run-start shape; only the last bubble of a run shows a tail.
                    val hasOlderSameSender = !showDateSep
                        && olderMsg != null
                        && olderMsg.isMine == isMineNow
                        && olderMsg.messageType !in SYSTEM_ROW_TYPES
                    // The older side gets its same-day check through showDateSep; the newer side
                    // has no separator flag, so the day is compared here.
                    val hasNewerSameSender = newerMsg != null
                        && newerMsg.isMine == isMineNow
                        && newerMsg.messageType !in SYSTEM_ROW_TYPES
                        && isSameDay(message.timestampMillis, newerMsg.timestampMillis)
                    val showTail = !hasNewerSameSender
                    // No extra gap where a date separator already sits above the bubble.
                    val gapAbove = if (!hasOlderSameSender && !showDateSep) Dp(6.0f) else Dp(0.0f)
                    Spacer(Modifier.height(gapAbove), composer, 0)
                    val userId = contact.userId
                    val username = contact.username
                    // The second argument is true only for the first bubble of a run.
                    val bubbleShape: Shape = bubbleShapeFor(message.isMine, !hasOlderSameSender)
                    val canEditOrDelete = viewModel.canEditOrDelete(message)
                    // Only messages already known to the server can be pinned.
                    val onTogglePin: (() -> Unit)? = if (message.serverId != null) {
                        composer.startReplaceGroup(-2066181347)
                        sourceInformation(composer, "665@34454L58")
                        sourceInformationMarkerStart(composer, 210443653, "CC(remember):ChatScreen.kt#9igjgp")
                        // Rebuilt only when the view model or message instance changes, so the
                        // bubble receives the same callback across recompositions.
                        val pin: () -> Unit = composer.cache(composer.changedInstance(viewModel) or composer.changedInstance(message)) {
                            { viewModel.togglePin(message) }
                        }
                        sourceInformationMarkerEnd(composer)
                        composer.endReplaceGroup()
                        pin
                    } else {
                        composer.startReplaceGroup(-2066118542)
                        composer.endReplaceGroup()
                        null
                    }
                    val myUserId = viewModel.myUserId
                    // Highlighting matches the local id, while replyToMessageId is looked up among
                    // server ids. A reply whose source is not in byServerId gets a null
                    // replySource.
                    val isHighlighted = message.id == highlightedMessageId.value
                    val replyToMessageId = message.replyToMessageId
                    val replySource: DecryptedMessage? = if (replyToMessageId != null) byServerId[replyToMessageId] else null
                    // Forwarding is allowed for own messages, for chats with someone in
                    // contactIds, and for the chat with oneself.
                    val canForward = message.isMine || contactIds.contains(contact.userId) || contact.userId == viewModel.myUserId

                    sourceInformationMarkerStart(composer, 210425463, "CC(remember):ChatScreen.kt#9igjgp")
                    val onDelete: () -> Unit = composer.cache(composer.changedInstance(viewModel) or composer.changedInstance(message)) {
                        { viewModel.deleteMessage(message) }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210428308, "CC(remember):ChatScreen.kt#9igjgp")
                    val onSave: () -> Unit = composer.cache(composer.changedInstance(viewModel) or composer.changedInstance(message)) {
                        { viewModel.saveMessage(message) }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210430627, "CC(remember):ChatScreen.kt#9igjgp")
                    // Keyed on message only; the state holders written here are fields of this
                    // item.
                    val onEditBegin: () -> Unit = composer.cache(composer.changedInstance(message)) {
                        {
                            editingMessage.value = message
                            editingText.value = message.text
                        }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210433466, "CC(remember):ChatScreen.kt#9igjgp")
                    val onRetry: () -> Unit = composer.cache(composer.changedInstance(viewModel) or composer.changedInstance(message)) {
                        { viewModel.retrySend(message) }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210435971, "CC(remember):ChatScreen.kt#9igjgp")
                    val onReply: () -> Unit = composer.cache(composer.changedInstance(message)) {
                        { replyingTo.value = message }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210437790, "CC(remember):ChatScreen.kt#9igjgp")
                    val onReact: (String) -> Unit = composer.cache(composer.changedInstance(viewModel) or composer.changedInstance(message)) {
                        { emoji -> viewModel.react(message, emoji) }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210456334, "CC(remember):ChatScreen.kt#9igjgp")
                    // Key false means the lambda is built on the first composition of this slot
                    // and never rebuilt afterwards.
                    val onImageTap: (String?) -> Unit = composer.cache(false) {
                        { uri -> fullScreenImageUri.value = uri }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210460893, "CC(remember):ChatScreen.kt#9igjgp")
                    // A link tap only stores the URL in riskyLink; nothing here opens it.
                    val onClickLink: (String?) -> Unit = composer.cache(false) {
                        { url -> riskyLink.value = url }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210462678, "CC(remember):ChatScreen.kt#9igjgp")
                    // onFileAction is compared by equality (changed), not by identity.
                    val onDownloadFile: (String?) -> Unit = composer.cache(composer.changed(onFileAction) or composer.changedInstance(message)) {
                        { uri -> onFileAction(message, uri) }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210440490, "CC(remember):ChatScreen.kt#9igjgp")
                    val onForward: () -> Unit = composer.cache(composer.changedInstance(message)) {
                        { forwardingMessage.value = message }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210447124, "CC(remember):ChatScreen.kt#9igjgp")
                    // The message text is copied as plain text under the clip label "message".
                    val onCopy: () -> Unit = composer.cache(composer.changedInstance(context) or composer.changedInstance(message)) {
                        {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", message.text))
                        }
                    }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, 210452647, "CC(remember):ChatScreen.kt#9igjgp")
                    val onViewOnceOpen: () -> Unit = composer.cache(composer.changedInstance(message)) {
                        { viewOnceTarget.value = message }
                    }
                    sourceInformationMarkerEnd(composer)
                    MessageBubble(
                        message,
                        userId,
                        username,
                        false,
                        showTail,
                        bubbleShape,
                        canEditOrDelete,
                        onDelete,
                        onSave,
                        onEditBegin,
                        onRetry,
                        onReply,
                        onReact,
                        myUserId,
                        onImageTap,
                        isHighlighted,
                        onClickLink,
                        onDownloadFile,
                        onForward,
                        replySource,
                        canForward,
                        null,
                        null,
                        onTogglePin,
                        null,
                        null,
                        null,
                        false,
                        false,
                        null,
                        onCopy,
                        null,
                        onViewOnceOpen,
                        composer,
                        DecryptedMessage.`$stable` or 0xc00,
                        (DecryptedMessage.`$stable` shl 27) or 0x186000,
                        0,
                        0,
                        1063256064,
                        1
                    )
                    // The scam check covers only incoming, non-deleted text messages.
                    if (!message.isMine && message.messageType == "text" && !message.isDeleted) {
                        composer.startReplaceGroup(-2065139313)
                        sourceInformation(composer, "678@35533L171")
                        sourceInformationMarkerStart(composer, 210478294, "CC(remember):ChatScreen.kt#9igjgp")
                        // The analysis runs again only when the id, text or isNewContact changes,
                        // for example after an edit, and only while this item stays composed.
                        val finding: ScamDetector.Finding = composer.cache(
                            composer.changed(message.id) or composer.changed(message.text) or composer.changed(isNewContact)
                        ) {
                            ScamDetector.analyze(message.text, isNewContact)
                        }
                        sourceInformationMarkerEnd(composer)
                        if (finding.warn) {
                            composer.startReplaceGroup(210484875)
                            sourceInformation(composer, "681@35743L32")
                            ScamWarningCard(finding.reasons, composer, 0)
                        } else {
                            composer.startReplaceGroup(-2100362505)
                        }
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-2100362505)
                    }
                    // This closes the group from 279 or 297, and 300 closes the content group from
                    // 107.
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                }
            }
            // These markers and endNode close, in reverse order, those opened at 83, 85, 90 and
            // 106 and the node from 94.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipping keeps the previously composed row as it was.
        composer.skipToGroupEnd()
    }
}
