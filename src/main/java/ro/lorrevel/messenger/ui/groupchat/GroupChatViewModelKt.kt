package ro.lorrevel.messenger.ui.groupchat

/**
 * How long an admin may delete a message.
 */
private const val ADMIN_DELETE_WINDOW_MS = 168L * 60 * 60 * 1000
