/*
 * Unit tests of ScamDetector's scoring. analyze gives a warn flag, the risky links and an ordered
 * list of reasons; linkRisks gives score and reason pairs for a link; links pulls URLs and bare
 * domains out of text.
 */
package ro.lorrevel.messenger.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.security.ScamDetector.Reason

class ScamDetectorTest {

    @Test
    fun riskyLinkInAParcelMessageIsFlagged() {
        val link = "https://fancourier-livrare.top/awb"
        val finding = ScamDetector.analyze("Coletul tău așteaptă. Plătește taxa de livrare aici: $link.", newContact = true)
        assertTrue(finding.warn)
        assertEquals(setOf(link), finding.riskyLinks)
        // The list is compared in order: here the two link reasons first, then payment, parcel and
        // new contact.
        assertEquals(
            listOf(
                Reason(R.string.scam_link_tld, listOf("top")),
                Reason(R.string.scam_link_brand, listOf("FAN Courier", "fancourier-livrare.top")),
                Reason(R.string.scam_payment), Reason(R.string.scam_parcel), Reason(R.string.scam_new_contact),
            ),
            finding.reasons,
        )
    }

    @Test
    fun eachLinkRuleScoresItsHost() {
        // An IP host scores 2 and is reported without its port or path; the punycode check uses
        // in, since other pairs may come for that host too.
        assertEquals(listOf(2 to Reason(R.string.scam_link_ip, listOf("192.168.1.20"))), ScamDetector.linkRisks("http://192.168.1.20:8080/login"))
        assertTrue(3 to Reason(R.string.scam_link_punycode, listOf("xn--pypal-4ve.com")) in ScamDetector.linkRisks("https://xn--pypal-4ve.com"))
        // The brand's own domains and their subdomains are not risky.
        assertTrue(ScamDetector.linkRisks("https://www.fancourier.ro/awb?n=1").isEmpty())
        // Trailing comma and exclamation mark are cut, and the scheme-less forms are kept as
        // written.
        assertEquals(listOf("www.exemplu.ro/a", "revolut-verificare.com"), ScamDetector.links("vezi www.exemplu.ro/a, sau revolut-verificare.com!"))
    }

    @Test
    fun ordinaryMessageOrLowScoreGivesNoWarning() {
        assertFalse(ScamDetector.analyze("Ne vedem mâine la 10 la școală, vezi https://fancourier.ro", newContact = true).warn)
        // One weak signal stays under the threshold, but its link is still reported when risky.
        val weak = ScamDetector.analyze("poze de la excursie: https://poze.top/album", newContact = false)
        assertFalse(weak.warn)
        assertEquals(setOf("https://poze.top/album"), weak.riskyLinks)
    }
}
