package ro.lorrevel.messenger.data

import android.content.Context
import ro.lorrevel.messenger.crypto.signal.GroupsV2

/** The groups the account belongs to, read from the stored group records. */
class GroupsRepository(context: Context) {
    private val context = context.applicationContext ?: context

    fun getAllGroups(): List<Group> = GroupsV2.groupsForUi(context)

    fun getGroup(groupId: String): Group? = getAllGroups().firstOrNull { it.groupId == groupId }
}
