/*
 * Runs an admin member operation, reloads the v2 group on success and stores the error text on
 * failure. In every case it clears isManagingMembers afterwards.
 */
package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.R

/** Helper comun pentru operațiile admin de membri. */
internal class ManageV2Action(
    private val block: suspend () -> Any?,
    private val viewModel: GroupChatViewModel,
) {
    suspend fun run() {
        try {
            block()
            viewModel.reloadV2Group()
        } catch (e: Exception) {
            // When the exception has no message, a localized generic failure string is used.
            viewModel.memberManagementError =
                e.message ?: viewModel.context.getString(R.string.action_failed)
        } finally {
            viewModel.isManagingMembers = false
        }
    }
}
