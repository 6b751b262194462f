/*
 * Unblocks a user through ContactBook, then reloads blockedUsers with reloadBlocked so the list
 * reflects the change.
 */
package ro.lorrevel.messenger.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.model.BlockedUser

internal suspend fun unblockUser(
    context: Context,
    blocked: BlockedUser,
    blockedUsers: MutableState<List<BlockedUser>>,
) {
    ContactBook.unblock(context, blocked.id)
    // Refresh the blocked list immediately.
    reloadBlocked(context, blockedUsers)
}
