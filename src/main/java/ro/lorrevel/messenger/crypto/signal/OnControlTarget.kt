package ro.lorrevel.messenger.crypto.signal

import ro.lorrevel.messenger.data.local.MessageDao
import ro.lorrevel.messenger.data.local.MessageEntity

/** Looks up a control-message target under its group-v2 id first, then its local id. */
suspend fun onControlTarget(targetId: String, dao: MessageDao): MessageEntity? =
    listOf("g2-$targetId", "local-$targetId").firstNotNullOfOrNull { dao.getById(it) }
