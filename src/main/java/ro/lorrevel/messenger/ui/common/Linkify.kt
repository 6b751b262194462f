/*
 * Turns message text into a styled AnnotatedString in three layers: URL matches become links, the
 * text between them gets markdown-like styles, and whatever remains gets @mention highlights. Each
 * layer walks its input with a cursor and appends the unmatched text before each match, so no
 * character is lost. extractLinks uses the same URL regex and trimming but applies no styling.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import ro.lorrevel.messenger.security.ScamDetector

// Trailing punctuation is trimmed after matching.
private val URL_REGEX = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"]*[^\s<>".,;:!?')\]}]""")
private const val TRAILING_PUNCTUATION = ".,;:!?)]}\"'"

/** Links in [text], trailing punctuation stripped. */
fun extractLinks(text: String): List<String> =
    URL_REGEX.findAll(text).map { it.value.trimEnd { c -> c in TRAILING_PUNCTUATION } }
        .filter { it.length >= 5 }.toList()

/**
 * Marks up the links in [text]; the text between them gets markdown formatting
 * and mention highlighting. [suffix] is appended unstyled.
 */
fun linkified(
    text: String,
    linkColor: Color,
    suffix: String = "",
    onRiskyLink: ((String) -> Unit)? = null,
) = buildAnnotatedString {
    var cursor = 0
    for (m in URL_REGEX.findAll(text)) {
        val raw = m.value.trimEnd { it in TRAILING_PUNCTUATION }
        // Uses the same length floor as extractLinks, so both keep and drop the same matches; a
        // skipped match stays in the next plain segment.
        if (raw.length < 5) continue
        appendFormatted(text.substring(cursor, m.range.first), linkColor)
        val url = if (raw.startsWith("www.", ignoreCase = true)) "https://$raw" else raw
        val style = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
        // When there is a risk callback and ScamDetector reports any risk, the click goes to
        // onRiskyLink with the full URL instead of opening it.
        withLink(
            if (onRiskyLink != null && ScamDetector.linkRisks(raw).isNotEmpty())
                LinkAnnotation.Clickable("risky", style) { onRiskyLink(url) }
            else LinkAnnotation.Url(url, style),
        ) { append(raw) }
        // Advances by the trimmed length, so any trimmed punctuation is appended as plain text
        // with the next segment.
        cursor = m.range.first + raw.length
    }
    appendFormatted(text.substring(cursor), linkColor)
    append(suffix)
}

/**
 * Segments longer than this get only mention highlighting, no markdown
 * formatting.
 */
private const val MAX_FORMAT_LENGTH = 4000

/**
 * Matches a marker, then content that neither starts nor ends with whitespace, then the same
 * marker, with no word character on either side: *hi* matches, a*b*c does not.
 */
private val FORMAT_REGEX = Regex("""(?<!\w)([*_~`])(?!\s)(.+?)(?<!\s)\1(?!\w)""")
private val MENTION_REGEX = Regex("""(?<![\w@])@[A-Za-z0-9._-]+""")

// Applies markdown formatting to a segment without links. Code spans keep
// their content literal.
private fun AnnotatedString.Builder.appendFormatted(segment: String, linkColor: Color) {
    if (segment.length > MAX_FORMAT_LENGTH) {
        appendMentions(segment, linkColor)
        return
    }
    var cursor = 0
    FORMAT_REGEX.findAll(segment).forEach { m ->
        appendMentions(segment.substring(cursor, m.range.first), linkColor)
        val content = m.groupValues[2]
        // *bold*, _italic_, ~strikethrough~, anything else as monospace code.
        pushStyle(
            when (m.groupValues[1]) {
                "*" -> SpanStyle(fontWeight = FontWeight.Bold)
                "_" -> SpanStyle(fontStyle = FontStyle.Italic)
                "~" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                else -> SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = Color.Gray.copy(alpha = 0.18f),
                )
            },
        )
        // Non-code content is formatted again, so *_x_* becomes bold italic; code content also
        // skips mention highlighting.
        if (m.groupValues[1] == "`") append(content) else appendFormatted(content, linkColor)
        pop()
        cursor = m.range.last + 1
    }
    appendMentions(segment.substring(cursor), linkColor)
}

// @mentions, highlighted in the link color.
private fun AnnotatedString.Builder.appendMentions(segment: String, linkColor: Color) {
    var cursor = 0
    MENTION_REGEX.findAll(segment).forEach { m ->
        append(segment.substring(cursor, m.range.first))
        pushStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.SemiBold))
        // Trailing dots are left out of the highlight: @ana. highlights @ana, and the next line
        // appends the dot unstyled.
        append(m.value.trimEnd(*charArrayOf('.')))
        pop()
        append(m.value.substring(m.value.trimEnd(*charArrayOf('.')).length))
        cursor = m.range.last + 1
    }
    append(segment.substring(cursor))
}
