package ro.lorrevel.messenger.security

import java.text.Normalizer
import java.util.Locale

/**
 * Lookalike names: two names with the same [skeleton] read alike on screen (case, accents,
 * separators, Cyrillic/Greek letters and digits that pass for Latin ones).
 */
object NameCheck {

    // Characters that pass for a Latin letter; keys are lowercase.
    private val CONFUSABLES = mapOf(
        'а' to 'a', 'е' to 'e', 'о' to 'o', 'р' to 'p', 'с' to 'c', 'у' to 'y', 'х' to 'x',
        'і' to 'i', 'ј' to 'j', 'ѕ' to 's', 'һ' to 'h', 'ԁ' to 'd', 'ӏ' to 'l', 'к' to 'k',
        'α' to 'a', 'ο' to 'o', 'ρ' to 'p', 'ν' to 'v', 'ι' to 'i', 'κ' to 'k', 'υ' to 'u',
        'χ' to 'x', 'ε' to 'e', 'τ' to 't',
        '0' to 'o', '1' to 'l', '|' to 'l', '3' to 'e', '5' to 's', '$' to 's', '@' to 'a',
    )

    private val MARKS = Regex("\\p{M}+")

    /** The comparison form of [name]: folded, unaccented, without separators, lookalikes merged. */
    fun skeleton(name: String): String {
        val folded = Normalizer.normalize(name.trim().lowercase(Locale.ROOT), Normalizer.Form.NFKD)
            .replace(MARKS, "")
        val out = StringBuilder(folded.length)
        for (c in folded) {
            if (c.isWhitespace() || c == '.' || c == '_' || c == '-') continue
            out.append(CONFUSABLES[c] ?: c)
        }
        // Letter pairs that render as one letter.
        return out.toString().replace("rn", "m").replace("vv", "w")
    }
}
