/*
 * Carries a list of message id strings; the list itself cannot be null.
 */
package ro.lorrevel.messenger.data.model

data class PurgeMessagesBody(val ids: List<String>)
