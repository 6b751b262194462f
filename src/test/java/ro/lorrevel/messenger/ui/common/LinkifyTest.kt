/*
 * Unit tests for the message-text helpers, run on Romanian sample text. extractLinks and linkified
 * are checked for which links they find, the URL each link annotation carries, mention and bold
 * highlighting, and the callback a risky link calls in place of the browser.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkifyTest {

    @Test
    fun linksAndMentionsAreFoundInAMessage() {
        val text = "Vezi www.exemplu.ro/orar, apoi https://scoala.example/teme). Întreab-o pe @ana.pop."
        // Links come back as written, without the comma or the closing parenthesis that follows
        // them.
        assertEquals(listOf("www.exemplu.ro/orar", "https://scoala.example/teme"), extractLinks(text))

        val marked = linkified(text, Color.Blue)
        assertEquals(text, marked.text)
        val links = marked.getLinkAnnotations(0, text.length)
        assertEquals(listOf("https://www.exemplu.ro/orar", "https://scoala.example/teme"), links.map { (it.item as LinkAnnotation.Url).url })
        assertEquals(listOf("www.exemplu.ro/orar", "https://scoala.example/teme"), links.map { text.substring(it.start, it.end) })
        // The mention is highlighted without the sentence's final dot.
        val mention = marked.spanStyles.single { it.item.fontWeight == FontWeight.SemiBold }
        assertEquals("@ana.pop", text.substring(mention.start, mention.end))
        assertEquals(Color.Blue, mention.item.color)
    }

    @Test
    fun riskyLinkOpensTheWarningInsteadOfTheBrowser() {
        var warned: String? = null
        val marked = linkified("Cont blocat: http://paypal-verificare.top/login", Color.Blue, onRiskyLink = { warned = it })
        val link = marked.getLinkAnnotations(0, marked.length).single().item as LinkAnnotation.Clickable
        // A risky link is a clickable tagged risky, not a URL annotation, and clicking it passes
        // the URL to onRiskyLink.
        assertEquals("risky", link.tag)
        link.linkInteractionListener!!.onClick(link)
        assertEquals("http://paypal-verificare.top/login", warned)
    }

    @Test
    fun formattingAndEmailAddressesAreNotMentions() {
        val marked = linkified("*important* scrie la ana@scoala.ro", Color.Blue)
        // The asterisks give the single bold span, and the at sign inside the email address adds
        // no SemiBold mention span.
        assertEquals(listOf(FontWeight.Bold), marked.spanStyles.map { it.item.fontWeight })
        assertEquals("important", marked.text.substring(marked.spanStyles[0].start, marked.spanStyles[0].end))
    }
}
