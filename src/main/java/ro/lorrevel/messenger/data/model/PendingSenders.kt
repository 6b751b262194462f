/*
 * Holds sender strings, empty by default, plus a contact request list that may be null.
 */
package ro.lorrevel.messenger.data.model

data class PendingSenders(
    val senders: List<String> = emptyList(),
    val contactRequests: List<String>? = null,
)
