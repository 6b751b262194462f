package ro.lorrevel.messenger.ui.groupchat

/** Asks the view model whether view-once messages are supported. */
suspend fun viewOnceSupportedCheck(viewModel: GroupChatViewModel): Boolean {
    // Suspends until the view model answers, so call it from a coroutine.
    return viewModel.viewOnceSupported()
}
