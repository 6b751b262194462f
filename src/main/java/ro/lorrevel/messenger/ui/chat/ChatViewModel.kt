package ro.lorrevel.messenger.ui.chat

import android.content.Context

import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.Notice
import ro.lorrevel.messenger.data.Poll
import ro.lorrevel.messenger.data.model.DecryptedMessage

/**
 * Render a replied-to message's subtitle. File messages have no text, so they show an icon and
 * the file name or a label instead; polls and notices show their question or text.
 */
fun replyLabel(context: Context, m: DecryptedMessage): String = when {
    // A reply quoting a view-once photo must not expose any content.
    m.viewOnce -> "👁 ${context.getString(R.string.view_once_photo)}"
    // If the poll or notice body doesn't parse, the generic label is shown instead.
    m.messageType == "poll" -> "📊 ${Poll.parse(m.text)?.question ?: context.getString(R.string.poll)}"
    m.messageType == "notice" -> "📢 ${Notice.parse(m.text)?.text ?: context.getString(R.string.notice_label)}"
    // A file with no mime type falls through to its file name, or to the plain label when that is
    // also null.
    m.messageType == "file" -> when {
        m.mimeType?.startsWith("image/") == true -> "📷 ${context.getString(R.string.photo)}"
        m.mimeType?.startsWith("video/") == true -> "🎥 ${context.getString(R.string.video)}"
        m.mimeType?.startsWith("audio/") == true -> "🎤 ${context.getString(R.string.voice_message)}"
        else -> "📎 ${m.fileName ?: context.getString(R.string.file)}"
    }
    else -> m.text
}
