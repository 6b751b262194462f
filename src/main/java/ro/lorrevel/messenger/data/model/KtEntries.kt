/*
 * Wraps a list of KtEntry records in one value.
 */
package ro.lorrevel.messenger.data.model

data class KtEntries(val entries: List<KtEntry>)
