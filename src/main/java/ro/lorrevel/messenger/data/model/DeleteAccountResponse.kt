/*
 * Account deletion reply whose omitted fields default to false or null.
 */
package ro.lorrevel.messenger.data.model

data class DeleteAccountResponse(
    val scheduled: Boolean = false,
    val dueAt: String? = null,
    val message: String? = null
)
