/*
 * Defines the closed set of navigation destinations: screens with no context are singleton
 * objects, while those needing a contact, group, call details or shared text carry it as
 * data-class fields, so a when over Screen can be exhaustive.
 */
package ro.lorrevel.messenger

import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.Group

sealed class Screen {
    object Login : Screen()
    object Register : Screen()
    object RestoreKeys : Screen()
    object Home : Screen()
    /**
     * Both optional fields default to null, so Chat(contact) alone opens the conversation with no
     * highlight and an empty compose box.
     */
    data class Chat(
        val contact: Contact,
        val highlightMessageId: String? = null,   // message to scroll to and highlight
        val draftText: String? = null              // pre-fill compose box with saved draft
    ) : Screen()
    data class ShareTarget(val text: String) : Screen()
    object Contacts : Screen()
    object Settings : Screen()
    object Starred : Screen()
    data class Call(
        val contactUserId: String,
        val contactUsername: String,
        val callType: String,
        val isIncoming: Boolean,
        val incomingSdp: String? = null
    ) : Screen()
    data class GroupChat(
        val group: Group,
        val draftText: String? = null,
        val highlightMessageId: String? = null   // message to scroll to and highlight
    ) : Screen()
    /**
     * joinCallId has no default value, so every caller must pass it, even as null.
     */
    data class GroupCall(
        val groupId: String,
        val callType: String,
        val joinCallId: String?
    ) : Screen()
    // ── School ────────────────────────────────────────────────────────────────
    object Payslips         : Screen()
    object SchoolDirectory  : Screen()
}
