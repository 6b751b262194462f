package ro.lorrevel.messenger.crypto.signal

/**
 * Holds only data types. A Record built from required fields alone has left and adminsOnly false,
 * trust null, and empty log and unverified lists.
 */
object GroupsV2 {

    /** Stored state of a group: its key, version, title, members and trust data. */
    data class Record(
        val id: String,
        val masterKey: String,
        val version: Int,
        val title: String,
        val members: List<Member>,
        val names: Map<String, String>,
        val left: Boolean = false,
        val trust: GroupRoster.Trust? = null,
        val log: List<GroupRoster.Entry> = emptyList(),
        val unverified: List<String> = emptyList(),
        val adminsOnly: Boolean = false,
    )

    /** A reply reference: the original message's id, a preview of it and its sender. */
    data class ReplyRef(
        val targetId: String,
        val preview: String,
        val senderId: String,
    )
}
