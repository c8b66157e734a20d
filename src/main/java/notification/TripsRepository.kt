/*
 * Turns Cyrillic into Latin by looking up each letter, and Latin back by taking the longest
 * matching letter group at each position. The case of the first source letter is kept. The two
 * directions do not round-trip exactly: ъ and ь vanish, ё comes back as е, and й comes back as ы.
 */
package notification

/** Letter-by-letter transliteration between Russian Cyrillic and Latin, for searching by name. */
object TripsRepository {

    private val cyrillicToLatin = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e", 'ж' to "zh",
        'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o",
        'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "kh", 'ц' to "ts",
        'ч' to "ch", 'ш' to "sh", 'щ' to "shch", 'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu",
        'я' to "ya",
    )

    // Longest Latin groups first, so "shch" is read before "sh" and "s".
    private val latinToCyrillic = listOf(
        "shch" to "щ", "zh" to "ж", "kh" to "х", "ts" to "ц", "ch" to "ч", "sh" to "ш", "yu" to "ю", "ya" to "я",
        "a" to "а", "b" to "б", "v" to "в", "g" to "г", "d" to "д", "e" to "е", "z" to "з", "i" to "и",
        "y" to "ы", "k" to "к", "l" to "л", "m" to "м", "n" to "н", "o" to "о", "p" to "п", "r" to "р",
        "s" to "с", "t" to "т", "u" to "у", "f" to "ф", "h" to "х", "c" to "ц", "w" to "в", "x" to "кс",
        "j" to "дж", "q" to "к",
    )

    /**
     * Only the first letter of a group is capitalised, so "Ш" becomes "Sh", not "SH".
     */
    private fun keepCase(original: Char, text: String): String =
        if (original.isUpperCase()) text.replaceFirstChar { it.uppercaseChar() } else text

    @JvmStatic
    fun toLatin(text: String): String = buildString {
        // Lookup uses the lowercase letter. Anything not in the table, such as digits, spaces or
        // Latin letters, is copied unchanged.
        text.forEach { ch -> append(cyrillicToLatin[ch.lowercaseChar()]?.let { keepCase(ch, it) } ?: ch) }
    }

    @JvmStatic
    fun toCyrillic(text: String): String = buildString {
        var i = 0
        while (i < text.length) {
            // The rest of the text is lowercased so that "SHCH" or "Shch" matches "shch" as well.
            val rest = text.substring(i).lowercase()
            val match = latinToCyrillic.firstOrNull { rest.startsWith(it.first) }
            if (match != null) {
                // For example, "Shchi" matches "shch" at "S" and gives "Щ"; then "i" gives "и", so
                // the result is "Щи".
                append(keepCase(text[i], match.second))
                i += match.first.length
            } else {
                // A character with no Latin group is copied, and the scan moves on by one.
                append(text[i])
                i++
            }
        }
    }
}
