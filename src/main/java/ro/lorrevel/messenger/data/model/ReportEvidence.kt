/*
 * Holds one evidence entry: its text, a Long time value and a mine flag.
 */
package ro.lorrevel.messenger.data.model

data class ReportEvidence(
    val mine: Boolean,
    val text: String,
    val time: Long,
)
