/*
 * Posts the app's system notifications: per-sender message conversations, group notice reminders,
 * contact requests and account-security alerts, and it also clears them. An incoming message
 * passes a mute check, a quiet-hours check, a short-lived duplicate filter keyed by message id,
 * and the user's chosen Content level. It then builds or extends a MessagingStyle notification for
 * that sender, and adds a group summary once two senders are showing. Every notification id is
 * derived from a stable key, so a repeat replaces the earlier notification instead of stacking,
 * and cancel must use the same derivation. Launch intents carry a per-install token that
 * isOurLaunch checks later, and channels are registered again just before each post.
 */
package ro.lorrevel.messenger.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import ro.lorrevel.messenger.MainActivity
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.crypto.signal.SealedSender
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.ConversationPrefs
import ro.lorrevel.messenger.data.DisappearingMessages
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.network.ActiveChatRegistry
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.security.ScamDetector
import ro.lorrevel.messenger.ui.common.ProfilePictureCache

/** Shows system notifications for new incoming messages. */
object MessageNotifier {

    /**
     * Privacy level for notifications. FULL shows the message text, NAME shows only the sender,
     * and NONE posts one anonymous notification. Each level carries a label and a description
     * string resource.
     */
    enum class Content(
        @StringRes val label: Int,
        @StringRes val description: Int
    ) {
        /**
         * Text is still hidden under FULL when the conversation has disappearing messages on.
         */
        FULL(R.string.notif_content_full, R.string.notif_content_full_desc),
        NAME(R.string.notif_content_name, R.string.notif_content_name_desc),
        /**
         * Under NONE, incoming messages collapse into the single ANONYMOUS_ID notification, and
         * contact requests drop the username.
         */
        NONE(R.string.notif_content_none, R.string.notif_content_none_desc)
    }

    /**
     * Main channel at high importance. The same id also carries the public version, the summary
     * and the non-message notifications.
     */
    private const val CHANNEL_ID = "fir_messages"
    /**
     * Registered only during quiet hours. It has low importance, and its posts are also marked
     * silent.
     */
    private const val QUIET_CHANNEL_ID = "fir_messages_quiet"
    private const val SECURITY_CHANNEL_ID = "fir_security"
    /**
     * Group tag shared by every per-sender message notification and the summary. setContent,
     * cancel and the summary counter all select notifications by it.
     */
    private const val GROUP_KEY = "fir_messages_group"
    /**
     * Fixed ids for the group summary and the anonymous notification. Per-sender ids are String
     * hash codes, so these two are separate constants.
     */
    private const val SUMMARY_ID = 3863
    private const val ANONYMOUS_ID = 3864
    private const val KEY_CONTENT = "notification_content"
    /**
     * Boolean extras put on the launch intent of the recovery and deletion alerts.
     */
    const val EXTRA_RECOVERY_ALERT = "recovery_alert"
    const val EXTRA_DELETION_ALERT = "deletion_alert"
    /** Opens the linked devices screen. */
    const val EXTRA_OPEN_LINKED_DEVICES = "open_linked_devices"

    /**
     * The hex literal is larger than Int.MAX_VALUE, so it is a Long. toInt keeps the same 32 bits
     * as an ARGB colour int.
     */
    private const val ACCENT_COLOR = 0xFF4F6BFF.toInt()


    /**
     * Message id mapped to the time it was last seen, used to drop repeated deliveries. It is
     * shared across threads, which is why it is a ConcurrentHashMap.
     */
    private val notifiedMessageIds = ConcurrentHashMap<String, Long>()

    /**
     * runCatching is inline, so the inner `return Content.NAME` returns from content itself when
     * nothing is stored. A stored name that is not an enum constant makes valueOf throw, and that
     * also falls back to NAME.
     */
    fun content(context: Context): Content = runCatching {
        Content.valueOf(
            context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE)
                .getString(KEY_CONTENT, null) ?: return Content.NAME
        )
    }.getOrDefault(Content.NAME)

    /**
     * Saves the level and removes every message notification, the summary (it shares GROUP_KEY)
     * and the anonymous one. This keeps anything shown under the old level from staying visible.
     */
    fun setContent(context: Context, content: Content) {
        context.getSharedPreferences("fir_prefs", Context.MODE_PRIVATE).edit()
            .putString(KEY_CONTENT, content.name).apply()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.activeNotifications.filter {
            it.notification.group == GROUP_KEY ||
                it.id == ANONYMOUS_ID
        }.forEach { nm.cancel(it.id) }
    }

    fun showNewMessageNotification(
        context: Context,
        fromUserId: String,
        fromUsername: String,
        messageText: String? = null,
        messageId: String? = null,
        mentioned: Boolean = false,
        urgent: Boolean = false,
    ) {
        // A mention or an urgent message gets through even when the conversation is muted.
        if (!mentioned && !urgent && ConversationPrefs.isMuted(context, fromUserId)) {
            return
        }
        // Urgent messages ignore quiet hours, the same way they ignore mute.
        val quietHours = !urgent && School.quietNow(context)

        if (messageId != null) {
            val now = System.currentTimeMillis()
            // The map is wiped once it holds more than 500 ids. That bounds memory, but it also
            // forgets recent ids.
            if (notifiedMessageIds.size > 500) notifiedMessageIds.clear()
            // put runs before the check, so a suppressed repeat still refreshes the timestamp.
            // Traced: seen at 0 s, repeat at 60 s (60000 < 120000, dropped, stored 60 s), repeat
            // at 150 s (90000 < 120000, dropped again).
            val prev = notifiedMessageIds.put(messageId, now)
            if (prev != null && now - prev < 120_000L) return
        }

        createChannelIfNeeded(context)
        val mode = content(context)

        // NONE returns before any sender data is read, so no name, text or avatar reaches the
        // notification.
        if (mode == Content.NONE) {
            showAnonymous(context)
            return
        }

        val disappearing = DisappearingMessages.current(context, fromUserId) > 0
        // Text is kept only under FULL without disappearing messages. Otherwise shownText is null
        // and the generic string is used below.
        val shownText = messageText?.takeIf { mode == Content.FULL && !disappearing }
            ?.let { text ->

                if (ScamDetector.analyze(text, false).warn) {
                    // Text flagged by ScamDetector is wrapped in a warning string instead of being
                    // shown bare.
                    s(context, R.string.scam_possible_prefix, text)
                } else text
            }

        // One notification per sender. cancel uses the same hashCode, so the two must stay in
        // step.
        val notificationId = fromUserId.hashCode()
        val person = Person.Builder().setName(fromUsername).build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Takes the MessagingStyle from the sender's notification that is already showing, so each
        // new message is appended to the earlier ones instead of replacing them.
        val existingStyle = nm.activeNotifications
            .firstOrNull { it.id == notificationId }
            ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it.notification) }

        val style = (existingStyle ?: NotificationCompat.MessagingStyle(person))
            .addMessage(
                shownText ?: s(context, R.string.notif_new_message),
                System.currentTimeMillis(),
                person
            )

        // Opens the conversation in a fresh task. The token lets isOurLaunch accept the
        // open_contact_id extra.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("open_contact_id", fromUserId)
            putExtra(EXTRA_LAUNCH, launchToken(context))
        }
        // Using the notification id as the request code gives each sender a distinct
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, including the token.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val avatar = loadCachedAvatar(context, fromUserId)
        // The quiet channel must exist before the builder below posts to it.
        if (quietHours) createQuietChannel(context)

        // Shown on a secure lock screen in place of the private notification, with the sender name
        // but never the text.
        val publicVersion = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle(fromUsername)
            .setContentText(s(context, R.string.notif_new_message))
            .build()
        val builder = NotificationCompat.Builder(
            context,
            if (quietHours) QUIET_CHANNEL_ID else CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setStyle(style)
            .setSilent(quietHours)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setGroup(GROUP_KEY)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .apply { if (avatar != null) setLargeIcon(avatar) }

        // Posting under the same id replaces the sender's previous notification with the extended
        // style.
        nm.notify(notificationId, builder.build())

        // Runs after the post, so the new notification is included in the count.
        showGroupSummaryIfNeeded(context, nm)
    }

    /**
     * Uses a fixed id, so every message under NONE replaces the same notification. The intent
     * carries no extras.
     */
    private fun showAnonymous(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            ANONYMOUS_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle("Campus Messenger")
            .setContentText(s(context, R.string.notif_new_message))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        nm.notify(ANONYMOUS_ID, notification)
    }

    /** Reminds the user of a group's notice. */
    fun showNoticeReminder(
        context: Context,
        groupId: String,
        groupName: String,
        notice: Notice
    ) {
        createChannelIfNeeded(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The key combines the group id with a hash of the notice text. Re-reminding the same
        // notice replaces its notification, while a different notice gets its own.
        val notificationId = "notice:$groupId:${notice.text.hashCode()}".hashCode()
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("open_contact_id", groupId)
            putExtra(EXTRA_LAUNCH, launchToken(context))
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Only FULL reveals the notice text. NAME and NONE both show just the group name.
        val body = if (content(context) == Content.FULL) {
            "📢 ${notice.text}"
        } else {
            s(context, R.string.notice_reminder_text, groupName)
        }
        // Not given GROUP_KEY, so reminders are left out of the summary count and are not touched
        // by setContent.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle(s(context, R.string.notice_reminder_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        nm.notify(notificationId, notification)
    }

    /** Notifies the user of an incoming contact request. */
    fun showContactRequestNotification(context: Context, fromUserId: String, fromUsername: String) {
        createChannelIfNeeded(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The "request:" prefix keeps this id apart from the sender's message id, which hashes the
        // bare user id.
        val notificationId = "request:$fromUserId".hashCode()
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Only NONE hides the requester's name.
        val body = if (content(context) == Content.NONE) {
            s(context, R.string.notif_contact_request_anonymous)
        } else {
            s(context, R.string.notif_contact_request, fromUsername)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle("Campus Messenger")
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        nm.notify(notificationId, notification)
    }


    /**
     * The security channel is registered on every call. Re-registering an existing id only updates
     * its name and description.
     */
    fun showRecoveryRequested(context: Context) {
        NotificationChannel(
            SECURITY_CHANNEL_ID,
            s(context, R.string.notif_channel_security),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = s(context, R.string.notif_channel_security_desc)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(this)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra(EXTRA_RECOVERY_ALERT, true)
            putExtra(EXTRA_LAUNCH, launchToken(context))
        }
        // SECURITY_ID and the two offsets below give recovery, deletion and login one fixed slot
        // each, so a repeat alert replaces the previous one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            SECURITY_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val text = s(context, R.string.notif_recovery_text)
        val notification = NotificationCompat.Builder(context, SECURITY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle(s(context, R.string.notif_recovery_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        nm.notify(SECURITY_ID, notification)
    }

    /** Alerts that an account deletion was requested. */
    fun showDeletionRequested(context: Context, dueAt: String?) {
        NotificationChannel(
            SECURITY_CHANNEL_ID,
            s(context, R.string.notif_channel_security),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = s(context, R.string.notif_channel_security_desc)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(this)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra(EXTRA_DELETION_ALERT, true)
            putExtra(EXTRA_LAUNCH, launchToken(context))
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            SECURITY_ID + 1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A dueAt that is null or cannot be parsed makes formatDay return null, and the text then
        // omits the date.
        val due = formatDay(dueAt)
        val text = if (due != null) s(context, R.string.notif_deletion_text_on, due)
            else s(context, R.string.notif_deletion_text)
        val notification = NotificationCompat.Builder(context, SECURITY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle(s(context, R.string.notif_deletion_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        nm.notify(SECURITY_ID + 1, notification)
    }

    /** Alerts that a login to the account was requested. */
    fun showLoginRequested(context: Context, deviceName: String?) {
        val channel = NotificationChannel(
            SECURITY_CHANNEL_ID,
            s(context, R.string.notif_channel_security),
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = s(context, R.string.notif_channel_security_desc)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            SECURITY_ID + 2,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Only a null name falls back to the unknown-phone string. A blank name is passed through.
        val text = s(
            context,
            R.string.notif_login_text,
            deviceName ?: s(context, R.string.unknown_phone)
        )
        val notification = NotificationCompat.Builder(context, SECURITY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle(s(context, R.string.notif_login_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        nm.notify(SECURITY_ID + 2, notification)
    }

    /** Best-effort "d MMMM, HH:mm" display of an ISO timestamp; null on bad input. */
    fun formatTime(iso: String?): String? = runCatching {
        // Instant.parse needs an ISO-8601 instant with a zone designator. A null input throws at
        // the !!, and runCatching turns any failure into null.
        DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.getDefault())
            .format(Instant.parse(iso!!).atZone(ZoneId.systemDefault()))
    }.getOrNull()

    /** Best-effort "d MMMM yyyy" display of an ISO timestamp; null on bad input. */
    fun formatDay(iso: String?): String? = runCatching {
        // Month names follow the device's default locale, and the instant is shifted to the system
        // time zone before formatting.
        DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault())
            .format(Instant.parse(iso!!).atZone(ZoneId.systemDefault()))
    }.getOrNull()

    /**
     * Base id for the security alerts, which use this value and the next two.
     */
    private const val SECURITY_ID = 3585
    const val EXTRA_LAUNCH = "fir_launch_token"

    /** This install's private notification-launch token. */
    @Synchronized
    fun launchToken(context: Context): String {
        val prefs = context.getSharedPreferences("fir_launch", Context.MODE_PRIVATE)
        return prefs.getString("token", null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString("token", it).commit() }
    }

    /**
     * False when the intent is null or has no token extra. Calling this creates a token if none is
     * stored yet.
     */
    fun isOurLaunch(context: Context, intent: Intent?): Boolean =
        intent?.getStringExtra(EXTRA_LAUNCH)?.let { it == launchToken(context) } ?: false


    fun showDeviceLinked(context: Context, deviceId: Int, deviceName: String?) {
        NotificationChannel(
            SECURITY_CHANNEL_ID,
            s(context, R.string.notif_channel_security),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = s(context, R.string.notif_channel_security_desc)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(this)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each device gets its own notification slot, e.g. deviceId 5 gives id 3333.
        val notificationId = deviceId + 3328
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra(EXTRA_OPEN_LINKED_DEVICES, true)
            putExtra(EXTRA_LAUNCH, launchToken(context))
        }
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A null or blank device name is replaced by a generic browser label.
        val name = deviceName?.takeIf { it.isNotBlank() }
            ?: s(context, R.string.link_a_browser)
        val text = s(context, R.string.notif_device_linked_text, name)
        val notification = NotificationCompat.Builder(context, SECURITY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle(s(context, R.string.notif_device_linked_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        nm.notify(notificationId, notification)
    }

    /**
     * Notifies every sender whose messages wait on the server (the server's pending senders plus the
     * local sealed-sender queue), each with the preview of its latest incoming message. Blocked
     * senders, own messages and the chat that is open are skipped.
     */
    suspend fun syncPending(context: Context, token: String, userId: String) {
        val app = context.applicationContext
        val pending = runCatching { RetrofitClient.api.pendingSenders("Bearer $token").body() }.getOrNull()
        val sealed = runCatching { SealedSender.pendingSenders(app) }.getOrDefault(emptyList())
        val contacts = ContactsRepository(app).getAllContacts()
        ((pending?.senders ?: emptyList()) + sealed).distinct()
            .filter { it != userId && !ContactBook.isBlocked(app, it) && !ActiveChatRegistry.isActive(it) }
            .forEach { senderId ->
                val contact = contacts.firstOrNull { it.userId == senderId } ?: GroupsV2.contactFor(app, senderId)
                val preview = contact?.let { NotificationPreview.forLatestIncoming(app, it) }
                showNewMessageNotification(app, senderId, contact?.username ?: senderId, preview?.second, preview?.first)
            }
    }

    fun cancel(context: Context, conversationId: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes the one notification for that conversation, using the same hashCode as
        // showNewMessageNotification.
        nm.cancel(conversationId.hashCode())
        // Counts only the per-sender notifications. The summary is cancelled once none remain, so
        // it is not left alone in the shade.
        val remaining = nm.activeNotifications.count {
            it.notification.group == GROUP_KEY && it.id != SUMMARY_ID
        }
        if (remaining == 0) nm.cancel(SUMMARY_ID)
    }

    private fun showGroupSummaryIfNeeded(context: Context, nm: NotificationManager) {
        // The summary is posted only for two or more senders, e.g. three active senders give count
        // 3, which fills the plural string.
        val count = nm.activeNotifications.count {
            it.notification.group == GROUP_KEY && it.id != SUMMARY_ID
        }
        if (count < 2) return
        val summary = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_fir)
            .setColor(ACCENT_COLOR)
            .setContentTitle("Campus Messenger")
            .setContentText(
                context.applicationContext.resources
                    .getQuantityString(R.plurals.notif_summary, count, count)
            )
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .build()
        nm.notify(SUMMARY_ID, summary)
    }

    /** Reads the user's avatar from the local picture cache and returns it
     *  circle-cropped; null if it is missing or unreadable. */
    private fun loadCachedAvatar(context: Context, userId: String): Bitmap? = runCatching {
        // Looks under cacheDir/profile_pictures for the file named by
        // ProfilePictureCache.safeName. The inline `return null` statements exit loadCachedAvatar
        // directly.
        val file = File(
            File(context.cacheDir, "profile_pictures"),
            "${ProfilePictureCache.safeName(userId)}.jpg"
        )
        if (!file.exists()) return null
        // decodeFile returns null for a file it cannot decode, and that yields no large icon.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        circleCrop(bitmap)
    }.getOrNull()

    private fun circleCrop(source: Bitmap): Bitmap {
        // Crops to the shorter side. For a 200×100 source, size is 100, x is offset by -50 and y
        // by 0, which keeps the centred 100×100 square.
        val size = minOf(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The opaque circle acts as a mask. SRC_IN then keeps source pixels only where the circle
        // was drawn, leaving the corners transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(
            source,
            -((source.width - size) / 2f),
            -((source.height - size) / 2f),
            paint
        )
        return output
    }

    /** Resolves a string resource through the application context. */
    private fun s(context: Context, @StringRes id: Int, vararg args: Any): String =
        context.applicationContext.getString(id, *args)

    /**
     * Low importance so messages during quiet hours arrive without sound.
     */
    private fun createQuietChannel(context: Context) {
        val channel = NotificationChannel(
            QUIET_CHANNEL_ID,
            s(context, R.string.notif_channel_quiet),
            NotificationManager.IMPORTANCE_LOW
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Registered before every post. When the channel already exists, the call only refreshes its
     * name.
     */
    private fun createChannelIfNeeded(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            s(context, R.string.notif_channel_messages),
            NotificationManager.IMPORTANCE_HIGH
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }
}
