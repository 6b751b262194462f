package ro.lorrevel.messenger.ui.home

/**
 * Process-wide flag recording whether the contact-list restore has already been checked.
 */
internal object ContactsRestoreState {
    /**
     * Volatile: a write on one thread is visible to all others.
     */
    @Volatile var checked = false
}
