/*
 * Reloads the view model's v2 group when the emitted group id matches the current group, and
 * ignores all other ids.
 */
package ro.lorrevel.messenger.ui.groupchat

import kotlinx.coroutines.flow.FlowCollector

/** Collector update-uri GV2 pentru grupul curent. */
internal class V2GroupCollector(
    private val viewModel: GroupChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == viewModel.group.groupId) viewModel.reloadV2Group()
    }
}
