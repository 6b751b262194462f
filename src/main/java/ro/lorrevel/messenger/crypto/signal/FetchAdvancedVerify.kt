package ro.lorrevel.messenger.crypto.signal

import android.content.Context

/** Verifies a single roster entry of the group [id]. */
suspend fun fetchAdvancedVerify(context: Context, id: String?, entry: GroupRoster.Entry): Boolean =
    GroupsV2.verifyEntry(context, id!!, entry)
