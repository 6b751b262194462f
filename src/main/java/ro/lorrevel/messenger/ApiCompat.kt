/*
 * Groups platform calls in one object: a MediaRecorder built from a Context, and a foreground
 * start for the keep-alive service.
 */
package ro.lorrevel.messenger

import android.app.Notification
import android.content.Context
import android.media.MediaRecorder

import ro.lorrevel.messenger.network.SocketKeepAliveService

internal object ApiCompat {
    fun noOp() {}
    fun createMediaRecorder(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

    /**
     * Passes the foreground service type through along with the notification id.
     */
    fun startForeground(service: SocketKeepAliveService, id: Int, notification: Notification, foregroundServiceType: Int) {
        service.startForeground(id, notification, foregroundServiceType)
    }
}
