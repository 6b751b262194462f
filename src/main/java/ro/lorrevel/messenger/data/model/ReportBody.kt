/*
 * Names a reported user and a reason; the evidence list is optional and defaults to null.
 */
package ro.lorrevel.messenger.data.model

data class ReportBody(
    val reportedUserId: String,
    val reason: String,
    val evidence: List<ReportEvidence>? = null,
)
