package ro.lorrevel.messenger.data

/** A member as the group screens show it; role is "admin" or "member". */
data class GroupMember(
    val userId: String,
    val username: String,
    val publicKeyBase64: String,
    val role: String = "member"
)

/** A group the account belongs to, as the chat list and the group chat show it. */
data class Group(
    val groupId: String,
    val name: String,
    val members: List<GroupMember>,
    val v2: Boolean = true,
    /** Display names of members (userId -> name), also of those no longer listed. */
    val names: Map<String, String> = emptyMap()
) {
    /** Member name, else the stored name, else the first 8 characters of the id. */
    fun nameOf(userId: String): String =
        members.firstOrNull { it.userId == userId }?.username ?: names[userId] ?: userId.take(8)
}
