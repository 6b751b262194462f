package ro.lorrevel.messenger.ui.groupchat

import ro.lorrevel.messenger.data.model.DecryptedMessage

/** Builds the vote action callback for a poll message. */
class VoteAction(
    private val viewModel: GroupChatViewModel, private val message: DecryptedMessage,
) : (List<Int>) -> Unit {
    /**
     * Passes the chosen option indices to the view model unchanged.
     */
    override fun invoke(it: List<Int>) { viewModel.vote(message, it) }
}
