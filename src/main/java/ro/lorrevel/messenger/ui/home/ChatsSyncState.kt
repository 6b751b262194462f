package ro.lorrevel.messenger.ui.home

// Process-level sync flags shared across ChatsScreen instances.
internal object ChatsSyncState {
    /**
     * Volatile makes each write visible to other threads without locking.
     */
    @Volatile var hasDoneInitialFullSync: Boolean = false
    @Volatile var hasSyncedFriendList: Boolean = false
}
