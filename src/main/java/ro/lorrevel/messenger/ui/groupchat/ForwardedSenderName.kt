package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.Group

/** Resolves a member id to a display name. */
class ForwardedSenderName(
    private val currentGroup: Group,
) : (String) -> String {
    /**
     * The name comes from the group given at construction, not the current one.
     */
    override fun invoke(it: String): String = currentGroup.nameOf(it)
}
