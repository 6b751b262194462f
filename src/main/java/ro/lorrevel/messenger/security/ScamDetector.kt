package ro.lorrevel.messenger.security

import android.content.Context
import java.net.IDN
import java.text.Normalizer
import java.util.Locale
import ro.lorrevel.messenger.R

/**
 * On-device, heuristic scam/phishing warnings. They give *reasons to
 * warn*, never a verdict.
 *
 * Two signals, combined by [analyze]:
 *
 * 1. **Links**: [linkRisks] checks each URL's host against offline
 *    lists (shorteners, cheap TLDs) and against brands: a host that
 *    mentions a brand without being on one of its domains carries a
 *    full 3 points on its own.
 *
 * 2. **Wording**: [PATTERNS] are weighted phrases in Romanian and
 *    English, each with a localized warning reason.
 *
 * Reasons are only returned when the score reaches [RISK_THRESHOLD].
 * A first contact adds +1 to a non-zero score.
 */
object ScamDetector {

    /** Minimum score for [analyze] to return reasons. */
    const val RISK_THRESHOLD = 3

    /** One warning reason: a string resource and its format arguments. */
    data class Reason(
        val res: Int,
        val args: List<String> = emptyList(),
    ) {
        fun text(context: Context): String = context.getString(res, *args.toTypedArray())
    }

    /**
     * [reasons]: empty unless the score reached [RISK_THRESHOLD].
     * [riskyLinks]: the links that earned points.
     */
    data class Finding(
        val reasons: List<Reason>,
        val riskyLinks: Set<String>,
    ) {
        val warn get() = reasons.isNotEmpty()
    }

    // --- links -----------------------------------------------------

    // TLDs that earn one risk point.
    private val CHEAP_TLDS = setOf(
        "", "top", "shop", "click", "online",
        "site", "live", "", "buzz", "link", "rest", "", "", "monster",
    )

    private val SHORTENERS = setOf(
        "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "",
    )

    /**
     * Brands mapped to the domains that are really theirs. A host that
     * mentions the brand (see [BRAND_ANYWHERE], [BRAND_LABEL]) without
     * being on any of these domains is flagged.
     */
    private val BRANDS = mapOf(
        "" to listOf("posta-romana.ro", "postaromana.ro"),
        "FAN Courier" to listOf("fancourier.ro"),
        "Sameday" to listOf("sameday.ro", "samedaycourier.ro"),
        "Cargus" to listOf("cargus.ro"),
        "" to listOf("", ""),
        "" to listOf("", "", ""),
        "" to listOf(""),
        "" to listOf("emag.ro"),
        "" to listOf("", ""),
        "" to listOf(""),
        "" to listOf(""),
        "Banca Transilvania" to listOf("bancatransilvania.ro", ""),
        "Raiffeisen" to listOf("raiffeisen.ro"),
        "" to listOf(""),
        "Revolut" to listOf("revolut.com", "revolut.me"),
        "ANAF" to listOf("anaf.ro"),
        "Ghișeul" to listOf("ghiseul.ro"),
        "Orange" to listOf("orange.ro"),
        "Vodafone" to listOf("vodafone.ro"),
        "Digi" to listOf("digi.ro", "digiromania.ro"),
        "Enel" to listOf("enel.ro"),
        "" to listOf("", ""),
        "Engie" to listOf("engie.ro"),
        "" to listOf("paypal.com"),
        "Netflix" to listOf("netflix.com"),
        "WhatsApp" to listOf("whatsapp.com", ""),
        "Facebook" to listOf("", "", ""),
        "Instagram" to listOf("instagram.com"),
        "Amazon" to listOf("amazon.com", "amazon.co.uk", "amazon.de", "amazon.fr", "amazon.it", "amazon.es", "amazon.nl", "amazon.pl", "amazon.se", "amazon.ca", "amazon.com.au", "amazonaws.com", "", ""),
        "" to listOf("", ""),
        "" to listOf("fedex.com"),
        "" to listOf(""),
        "USPS" to listOf(""),
        "Royal Mail" to listOf("royalmail.com", "royalmail.co.uk"),
        "Apple" to listOf("apple.com", "icloud.com"),
        "Microsoft" to listOf("microsoft.com", "microsoftonline.com", "", "outlook.com", "office.com"),
        "" to listOf("app-home.example", ""),
        "Northfield School" to listOf("northfieldschool.example", "northfield-school.example"),
    )

    /** Brand tokens matched anywhere in the normalized host. */
    private val BRAND_ANYWHERE = mapOf(
        "" to listOf("postaromana"),
        "FAN Courier" to listOf("fancourier"),
        "Sameday" to listOf("sameday"),
        "Cargus" to listOf("cargus"),
        "Banca Transilvania" to listOf("bancatransilvania"),
        "Raiffeisen" to listOf("raiffeisen"),
        "Revolut" to listOf("revolut"),
        "Ghișeul" to listOf("ghiseul"),
        "Vodafone" to listOf("vodafone"),
        "" to listOf("paypal"),
        "Netflix" to listOf("netflix"),
        "WhatsApp" to listOf("whatsapp"),
        "Facebook" to listOf("facebook"),
        "Instagram" to listOf("instagram"),
        "Amazon" to listOf("amazon"),
        "" to listOf("fedex"),
        "USPS" to listOf("usps"),
        "Royal Mail" to listOf("royalmail"),
        "Apple" to listOf("icloud", "appleid"),
        "Microsoft" to listOf("microsoft"),
        "Northfield School" to listOf("northfieldschool"),
    )

    /** Brand tokens that must match a whole label of the host. */
    private val BRAND_LABEL = mapOf(
        "" to listOf(""),
        "" to listOf("emag"),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf("", "cecbank"),
        "" to listOf(""),
        "" to listOf(""),
        "ANAF" to listOf("anaf"),
        "Banca Transilvania" to listOf(""),
        "" to listOf(""),
        "" to listOf(""),
    )

    // --- wording ---------------------------------------------------

    private class Pattern(val regex: Regex, val weight: Int, val reason: Reason)

    // Matched against normalized text (see normalize()).
    // Weight 3 = unambiguous scam wording; 2 = scam-leaning; 1 =
    // suspicious only in combination.
    private val PATTERNS = listOf(
        // verification codes
        Pattern(
            Regex("\\bcod(ul)?\\b.{0,40}\\b(sms|verificare|confirmare|primit|ti-a venit|v-a venit|otp|whatsapp|de \\d cifre)\\b|\\b(sms|mesaj)(ul)?\\b.{0,30}\\bcod(ul)?\\b"),
            3, Reason(R.string.scam_code),
        ),
        // card data / PIN
        Pattern(
            Regex("\\b(datele|numarul|detaliile)\\s+(de pe\\s+)?card(ului)?\\b|\\bcvv\\b|\\bcvc\\b|\\bpin(-ul|ul)?\\s+(de la\\s+)?card|\\bdata (de )?expirarii\\b"),
            3, Reason(R.string.scam_card),
        ),
        // credentials
        Pattern(
            Regex("\\b(parola|parolele|datele de logare|user si parola)\\b.{0,30}\\b(trimite|da|spune|confirma)|\\b(trimite|da|spune)(-mi|mi)?\\b.{0,20}\\bparola\\b"),
            3, Reason(R.string.scam_password),
        ),
        // payment traps: fees, duties, payment links
        Pattern(
            Regex("\\btaxa\\b.{0,25}\\b(livrare|vamala|transport|procesare|redirectionare)\\b|\\b(plateste|achita|achitati|platiti)\\b.{0,30}\\b(taxa|suma|ramburs)\\b|\\blink(ul)? de plata\\b|\\bplata (vamala|in asteptare|esuata)\\b"),
            2, Reason(R.string.scam_payment),
        ),
        // parcel traps
        Pattern(
            Regex("\\b(colet(ul)?|pachet(ul)?|awb|livrare(a)?|curier(ul)?)\\b"),
            1, Reason(R.string.scam_parcel),
        ),
        // frozen accounts
        Pattern(
            Regex("\\bcont(ul)?\\b.{0,25}\\b(blocat|suspendat|dezactivat|restrictionat|compromis)\\b|\\b(verificati|verifica|confirmati|actualizati|reactivati)\\b.{0,20}\\b(contul|datele|identitatea)\\b"),
            2, Reason(R.string.scam_account_blocked),
        ),
        // prizes / giveaways
        Pattern(
            Regex("\\b(ai|ati) (castigat|fost selectat)|\\bpremiu(l)?\\b|\\bvoucher\\b|\\bcard cadou\\b|\\btombola\\b|\\bextragere\\b"),
            2, Reason(R.string.scam_prize),
        ),
        // investment bait
        Pattern(
            Regex("\\b(investitie|investitii|investeste|profit (zilnic|garantat|sigur)|randament|crypto|bitcoin|trading|dublezi banii|venit pasiv)\\b"),
            2, Reason(R.string.scam_investment),
        ),
        // "new number" opener
        Pattern(
            Regex("\\b(numar(ul)? nou|am schimbat numarul|mi s-a stricat telefonul|telefonul (mi s-a stricat|e stricat)|noul meu numar)\\b"),
            2, Reason(R.string.scam_new_number),
        ),
        // money requests
        Pattern(
            Regex("\\b(trimite|trimiti|transfera|transferi|imprumuta|imprumuti|vireaza|virezi|da|dai)(-mi|mi)?\\b.{0,30}\\b(bani|lei|ron|euro|eur|\\d+\\s?(lei|ron|euro|eur))\\b|\\bwestern union\\b|\\bmoneygram\\b|\\biban\\b"),
            2, Reason(R.string.scam_money),
        ),
        Pattern(
            Regex("\\burgent\\b|\\bimediat\\b|\\bin (urmatoarele )?\\d+ (de )?(ore|minute)\\b|\\bultima (zi|sansa)\\b|\\bexpira azi\\b"),
            1, Reason(R.string.scam_urgency),
        ),
        // false authority
        Pattern(
            Regex("\\banaf\\b|\\bpolitia\\b|\\bbnr\\b|\\bministerul\\b|\\bdepartamentul de securitate\\b"),
            1, Reason(R.string.scam_authority),
        ),
        // ── English ──────────────────────────────────────────────
        // verification codes
        Pattern(
            Regex("\\bcode\\b.{0,40}\\b(sms|text message|texted|verification|otp|whatsapp|\\d[- ]digits?)\\b|\\b(verification|confirmation|one[- ]time|login|otp|whatsapp|\\d[- ]digit) (code|pin)\\b|\\bcode (you )?(just )?(got|received)\\b"),
            3, Reason(R.string.scam_code),
        ),
        Pattern(
            Regex("\\bcard (number|details|info(rmation)?)\\b|\\b(cvv2?|cvc)\\b|\\bexpir(y|ation) date\\b|\\bcard pin\\b|\\bpin (of|for) (your|the) card\\b"),
            3, Reason(R.string.scam_card),
        ),
        Pattern(
            Regex("\\b(send|give|tell|text)( me| us)\\b.{0,20}\\b(your|ur) (password|passcode|login|credentials)\\b|\\b(your|ur) (password|passcode|login details|credentials)\\b.{0,30}\\b(send|give|tell|share)( it)? (to )?(me|us)\\b|\\b(confirm|verify|enter|update) (your|ur) (password|login details|credentials)\\b.{0,40}\\b(here|link|below)\\b"),
            3, Reason(R.string.scam_password),
        ),
        // money traps
        Pattern(
            Regex("\\b(delivery|shipping|customs|redelivery|processing|handling|import) (fee|charge|duty|payment)\\b|\\b(pay|settle)\\b.{0,30}\\b(fee|charge|duty|customs|outstanding|balance)\\b|\\bpayment (link|pending|failed|required|declined)\\b|\\b(unpaid|outstanding) (fee|toll|invoice|balance|bill)\\b"),
            2, Reason(R.string.scam_payment),
        ),
        Pattern(
            Regex("\\b(parcel|package|shipment|courier|tracking (number|code|id)|redelivery)\\b"),
            1, Reason(R.string.scam_parcel),
        ),
        Pattern(
            Regex("\\baccount\\b.{0,25}\\b(blocked|suspended|locked|disabled|restricted|compromised|deactivated|on hold|limited)\\b|\\b(verify|confirm|update|reactivate|unlock|validate)\\b.{0,20}\\b(your|ur) (account|details|identity|information|info)\\b"),
            2, Reason(R.string.scam_account_blocked),
        ),
        Pattern(
            Regex("\\byou(['’]?ve| have)? (won|been selected|been chosen)\\b|\\b(prize|gift ?cards?|voucher|lottery|giveaway|sweepstakes|jackpot)\\b"),
            2, Reason(R.string.scam_prize),
        ),
        Pattern(
            Regex("\\b(investment|invest|investing|guaranteed (profits?|returns?)|daily (profits?|returns?)|crypto|bitcoin|forex|trading|double your money|passive income)\\b"),
            2, Reason(R.string.scam_investment),
        ),
        Pattern(
            Regex("\\b(new number|changed my number|lost my phone|broke my phone|my phone (broke|died|is broken|is dead)|text me on this number)\\b"),
            2, Reason(R.string.scam_new_number),
        ),
        Pattern(
            Regex("\\b(send|transfer|lend|wire|loan|pay)( me| us)?\\b.{0,30}(\\bmoney\\b|\\bcash\\b|[£€$]\\s?\\d+|\\b\\d+\\s?(usd|dollars?|euros?|eur|pounds?|gbp)\\b)|\\bwestern union\\b|\\bmoneygram\\b|\\biban\\b|\\bsort code\\b"),
            2, Reason(R.string.scam_money),
        ),
        Pattern(
            Regex("\\burgent(ly)?\\b|\\bimmediately\\b|\\bwithin \\d+ (hours?|minutes?|hrs|mins)\\b|\\b(last|final) (chance|notice|warning|reminder)\\b|\\bexpires? today\\b|\\bact now\\b"),
            1, Reason(R.string.scam_urgency),
        ),
        Pattern(
            Regex("\\b(irs|hmrc|police|tax (office|refund|authority)|social security|fraud (department|team)|security (department|team))\\b"),
            1, Reason(R.string.scam_authority),
        ),
    )
    // --- detection -------------------------------------------------

    fun normalize(text: String): String {
        val lower = text.lowercase(Locale.ROOT)
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .replace('ş', 's').replace('ţ', 't') // cedilla forms → plain letters
    }

    /** Lowercased ASCII host of [url], or null when there isn't one. */
    fun hostOf(url: String): String? {
        val rest = url.trim().replace(Regex("(?i)^https?://"), "")
        var host = rest.split('/', '?', '#').first()
            .substringAfterLast('@') // userinfo
        host = if (host.startsWith("[")) host.substringBefore(']') + "]" // IPv6
        else host.substringBefore(':') // port
        host = host.trimEnd('.').lowercase(Locale.ROOT)
        if (host.isEmpty() || host.any { it.isWhitespace() || it == '<' || it == '>' || it == '"' }) {
            return null
        }
        return try {
            IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).lowercase(Locale.ROOT)
        } catch (e: Exception) {
            if (host.any { it.code > 127 }) "$host" else host
        }.removePrefix("")
    }

    private fun matchesDomain(host: String, domain: String) =
        host == domain || host.endsWith(".$domain")

    /**
     * Risk points (1..3) behind one link, with the reasons to show the
     * user. Empty = nothing suspicious.
     */
    fun linkRisks(url: String): List<Pair<Int, Reason>> {
        val host = hostOf(url) ?: return emptyList()
        val out = mutableListOf<Pair<Int, Reason>>()
        if (SHORTENERS.any { matchesDomain(host, it) }) {
            out += 2 to Reason(R.string.scam_link_short, listOf(host))
        }
        if (host.split('.').any { it.startsWith("xn--") }) {
            out += 3 to Reason(R.string.scam_link_punycode, listOf(host))
        }
        if (host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}|\[[0-9a-f:.]+]"""))) {
            out += 2 to Reason(R.string.scam_link_ip, listOf(host))
        }
        val tld = host.substringAfterLast('.')
        if (tld in CHEAP_TLDS) {
            out += 1 to Reason(R.string.scam_link_tld, listOf(tld))
        }

        val norm = normalize(host).replace(Regex("[^a-z0-9]"), "")
        val labels = normalize(host).split('.', '-').toSet()
        // First brand the host mentions without being on its own domains.
        val brand = BRANDS.keys.firstOrNull { brand ->
            if (BRANDS[brand].orEmpty().any { matchesDomain(host, it) }) return@firstOrNull false
            BRAND_ANYWHERE[brand].orEmpty().any { it in norm } ||
                BRAND_LABEL[brand].orEmpty().any { it in labels }
        }
        if (brand != null) {
            out += 3 to Reason(R.string.scam_link_brand, listOf(brand, host))
        }
        return out
    }

    private fun trimLink(url: String) = url.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'')

    private val URL_REGEX = Regex(
        """(?i)\b(?:https?://|www\.)[^\s<>"]+|\b[a-z0-9-]+(?:\.[a-z0-9-]+)*\.(?:ro|com|net|org|info|xyz|top|shop|click|online|site|live|icu|buzz|link|ly|gd|gy|io|co|uk|us|app)(?:/[^\s<>"]*)?""",
    )

    /** URLs and bare domains found in the first 4096 chars of [text]. */
    fun links(text: String): List<String> {
        return text.take(4096).split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .flatMap { token ->
                if (token.length <= 512) {
                    URL_REGEX.findAll(token).map { trimLink(it.value) }.toList()
                } else {
                    // overlong token: only its first EXPLICIT_LINK match is taken
                    val pos = EXPLICIT_LINK.find(token) ?: return@flatMap emptyList()
                    listOf(trimLink(pos.value))
                }
            }
            .filter { it.length >= 4 && '.' in it }
    }

    private val EXPLICIT_LINK = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"]+""")

    /**
     * Assesses a message, looking at its first 4096 chars only.
     * Reasons are deduplicated and kept in the order found (links
     * first, then phrases); they're returned only when the score
     * reaches [RISK_THRESHOLD]. The risky links are always returned.
     */
    fun analyze(text: String, newContact: Boolean): Finding {
        if (text.isBlank()) return Finding(emptyList(), emptySet())
        var score = 0
        val reasons = LinkedHashSet<Reason>() // dedup + order
        val risky = LinkedHashSet<String>()
        for (link in links(text)) {
            val risks = linkRisks(link)
            if (risks.isNotEmpty()) {
                risky += link
                risks.forEach { (points, reason) -> if (reasons.add(reason)) score += points }
            }
        }
        val body = normalize(text.take(4096))
        for (p in PATTERNS) {
            if (p.regex.containsMatchIn(body) && reasons.add(p.reason)) score += p.weight
        }
        if (newContact && score > 0) {
            score += 1
            reasons += Reason(R.string.scam_new_contact)
        }
        return Finding(if (score >= RISK_THRESHOLD) reasons.toList() else emptyList(), risky)
    }
}
