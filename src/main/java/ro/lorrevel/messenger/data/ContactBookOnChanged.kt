package ro.lorrevel.messenger.data

import android.content.Context

/** Pushes the contact book to our other devices, then schedules a backup. */
internal suspend fun syncAndScheduleBackup(app: Context) {
    // Runs in sequence, so if the sync throws, the backup is never scheduled.
    ContactBook.syncToOwnDevices(app)
    ContactBackup.schedule(app)
}
