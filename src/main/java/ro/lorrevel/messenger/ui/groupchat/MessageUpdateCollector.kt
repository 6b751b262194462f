/*
 * Merges (groupId, message) pairs for the current group into the view model's message list.
 * Unknown ids are appended at the end, and known ids are replaced in place.
 */
package ro.lorrevel.messenger.ui.groupchat

import kotlinx.coroutines.flow.FlowCollector
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus

/** Collector același-grup pentru upsert duplicate și mesaje live. */
internal class MessageUpdateCollector(
    private val viewModel: GroupChatViewModel,
) : FlowCollector<Pair<String, DecryptedMessage>> {
    override suspend fun emit(value: Pair<String, DecryptedMessage>) {
        val (gid, msg) = value
        // Updates for any other group are dropped.
        if (gid != viewModel.group.groupId) return

        // A timer message may change the disappearing-message setting, so the setting is read
        // again.
        if (msg.messageType == "timer") {
            viewModel.disappearingSeconds =
                DisappearingMessages.current(viewModel.context, viewModel.group.groupId)
        }

        val existing = viewModel.messages.find { it.id == msg.id }
        if (existing == null) {
            viewModel.messages = viewModel.messages + msg
            return
        }

        var merged = msg
        // This keeps an own message from falling back to pending. For example, if the existing
        // message is SENT and the incoming one is PENDING, the merged message keeps SENT, along
        // with the incoming serverId or else the existing one. The merged message is then
        // persisted.
        if (existing.isMine && existing.status != MessageStatus.PENDING && msg.status == MessageStatus.PENDING) {
            merged = msg.copy(status = existing.status, serverId = msg.serverId ?: existing.serverId)
            viewModel.persist(merged)
        }
        viewModel.messages = viewModel.messages.map { if (it.id == msg.id) merged else it }
    }
}
