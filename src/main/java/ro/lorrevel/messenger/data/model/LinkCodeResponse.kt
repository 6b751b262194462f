package ro.lorrevel.messenger.data.model

/**
 * One-time code that lets a new device join the account.
 */
data class LinkCodeResponse(val code: String)
