package app.notification

/** Converts between Latin digits and the digits of the app's language (Persian, Arabic). */
object DigitConverter {

    private const val LATIN_ZERO = '0'
    private const val PERSIAN_ZERO = '\u06F0'
    private const val ARABIC_ZERO = '\u0660'

    private fun mapDigits(text: CharSequence, zero: Char): String =
        text.map { if (it in '0'..'9') zero + (it - LATIN_ZERO) else it }.joinToString("")

    @JvmStatic
    fun toPersianDigits(text: CharSequence): CharSequence = mapDigits(text, PERSIAN_ZERO)

    /** Digits in the current language's own script; Latin for languages that use Latin digits. */
    @JvmStatic
    fun toLocalDigits(text: CharSequence): CharSequence =
        when (LanguageHandler.getInstance().currentLocale?.language) {
            "fa" -> mapDigits(text, PERSIAN_ZERO)
            "ar" -> mapDigits(text, ARABIC_ZERO)
            else -> text
        }

    /** Persian and Arabic digits turned into Latin ones; other characters stay. */
    @JvmStatic
    fun toLatinDigits(text: CharSequence): CharSequence = text.map {
        when (it) {
            in PERSIAN_ZERO..(PERSIAN_ZERO + 9) -> LATIN_ZERO + (it - PERSIAN_ZERO)
            in ARABIC_ZERO..(ARABIC_ZERO + 9) -> LATIN_ZERO + (it - ARABIC_ZERO)
            else -> it
        }
    }.joinToString("")

    @JvmStatic
    fun convert(text: String): String = toLocalDigits(text).toString()
}
