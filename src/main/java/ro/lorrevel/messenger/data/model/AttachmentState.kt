/*
 * Lists four attachment states; their declaration order sets each constant's ordinal and the order
 * of values().
 */
package ro.lorrevel.messenger.data.model

enum class AttachmentState { NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED, FAILED }
