/*
 * One message record; the getters below substitute defaults for missing or invalid fields.
 */
package ro.lorrevel.messenger.data.model

data class Message(
    val id: String,
    val sender_id: String,
    val receiver_id: String,
    val ciphertext: String,
    val delivered: Boolean,
    val seen: Boolean = false,
    val created_at: String,
    val message_type: String = "text",
    val attachment_path: String? = null,
    val attachment_size: Long? = null,
    val protocol_version: Int = 1,
    val ratchet_envelope: String? = null,
    val sender_device_id: Int = 1,
    val sync_peer_id: String? = null,
    val ref_id: String? = null,
    val plain: String? = null
) {
    /**
     * Zero or negative ids become 1; for example, -3 yields 1.
     */
    val senderDevice: Int get() = sender_device_id.takeIf { it > 0 } ?: 1
    /**
     * Uses id when ref_id is null.
     */
    val refId: String get() = ref_id ?: id
    /**
     * True whenever sync_peer_id is non-null.
     */
    val isSyncCopy get() = sync_peer_id != null
}
