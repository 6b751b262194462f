/*
 * Status values for a message; declaration order sets each ordinal.
 */
package ro.lorrevel.messenger.data.model

enum class MessageStatus {
    PENDING, SENT, DELIVERED, SEEN, FAILED
}
