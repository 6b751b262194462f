/*
 * Declares three filter values, ALL, UNREAD and GROUPS, with no behavior.
 */
package ro.lorrevel.messenger.ui.home

enum class ChatFilter { ALL, UNREAD, GROUPS }
