package ro.lorrevel.messenger.data.model

/**
 * The request names its recipient by username.
 */
data class FriendRequestBody(val username: String)
