/*
 * Keeps the socket connection alive through a foreground service while the user has the option on
 * and an auth token is stored. The companion keeps the on/off choice in the "fir_prefs"
 * preferences and offers start and stop helpers, and start does nothing unless both conditions
 * hold. onStartCommand first goes foreground with a minimal-priority ongoing notification, then
 * connects SocketManager with the stored token. If no token is stored, it removes the notification
 * and stops. A refused foreground start or a system timeout is reported and ends the service.
 */
package ro.lorrevel.messenger.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ro.lorrevel.messenger.MainActivity
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage

class SocketKeepAliveService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "fir_connection"
        private const val KEY_ENABLED = "keep_connection_enabled"

        /** Sets the default once: enabled when a session exists. */
        fun initDefault(context: Context) {
            val p = prefs(context)
            // This only writes when the key is absent, so a choice the user made later is never
            // overwritten. On a first run with a stored token it stores true, and without one it
            // stores false.
            if (!p.contains(KEY_ENABLED)) p.edit().putBoolean(KEY_ENABLED, SecureKeyStorage(context).getAuthToken() != null).apply()
        }

        private fun prefs(context: Context) =
            context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE)

        /**
         * A missing key reads as false, so the service stays off until initDefault or setEnabled
         * has run.
         */
        fun isEnabled(context: Context) = prefs(context).getBoolean(KEY_ENABLED, false)

        fun setEnabled(context: Context, enabled: Boolean) {
            prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
            // The choice is saved before acting on it, because start reads isEnabled again and
            // would return early if the old value were still there.
            if (enabled) start(context) else stop(context)
        }

        fun start(context: Context) {
            // Both checks must pass: if the option is off or no token is stored, this returns
            // without starting anything.
            if (!isEnabled(context) || SecureKeyStorage(context).getAuthToken() == null) return
            try {
                val intent = Intent(context, SocketKeepAliveService::class.java)
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                // Start failures are reported and swallowed, so callers carry on without the
                // service.
                ErrorReporter.report("keepalive_start_failed", e)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SocketKeepAliveService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Typed foreground start on API 29+.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // After startForegroundService, startForeground has to run first. On API 29 and
                // up, the overload with a type passes foregroundType().
                startForeground(NOTIFICATION_ID, buildNotification(), foregroundType())
            } else {
                startForeground(NOTIFICATION_ID, buildNotification())
            }
        } catch (e: Exception) {
            // Foreground start refused — report and stop instead of crashing
            // the process.
            ErrorReporter.report("keepalive_start_foreground_failed", e)
            stopSelf()
            return START_NOT_STICKY
        }

        val token = SecureKeyStorage(applicationContext).getAuthToken()
        return if (token != null) {
            // START_STICKY asks the system to recreate the service after it is killed, which runs
            // this connect again with whatever token is stored then.
            SocketManager.connect(token)
            START_STICKY
        } else {
            // START_NOT_STICKY stops the system from recreating a service that has no session to
            // serve.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            START_NOT_STICKY
        }
    }

    /** Called by the system when the foreground service times out; stop cleanly. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        ErrorReporter.report("keepalive_fgs_timeout", IllegalStateException("FGS timeout, type=$fgsType"))
        // The notification is removed before stopping, so no ongoing notification is left behind.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun foregroundType(): Int =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            /**
             * API 34 and up uses the special-use type, and older APIs declare data sync.
             */
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        else android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

    private fun buildNotification(): Notification {
        createChannelIfNeeded()
        // Tap opens MainActivity.
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to launch from a non-activity context, and CLEAR_TASK replaces
            // any task that already exists.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time the
        // notification is rebuilt.
        val pending = PendingIntent.getActivity(this, 0, launchIntent, pendingFlags)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setContentTitle(applicationContext.getString(R.string.fir_connected))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(pending)
            .build()
    }

    private fun createChannelIfNeeded() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            applicationContext.getString(R.string.fir_connection_channel),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            setSound(null, null)
            enableVibration(false)
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every build, and creating a channel id that already exists keeps the user's
        // settings for it.
        nm.createNotificationChannel(channel)
    }
}
