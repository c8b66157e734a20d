package app.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * A language the app offers: its own name, the code the server knows it by, and the locale
 * (language and country) the app switches to.
 */
data class AppLanguage(
    @SerializedName("Name") val name: String,
    @SerializedName("Code") val serverCode: String,
    @SerializedName("Language") val localeCode: String,
    @SerializedName("Country") val countryCode: String,
) {
    val code: String get() = serverCode
    val language: String get() = localeCode
    val country: String get() = countryCode

    /** The locale tag, e.g. "en-US". */
    val langLocale: String get() = if (countryCode.isEmpty()) localeCode else "$localeCode-$countryCode"

    fun toLocale(): Locale = Locale(localeCode, countryCode)

    companion object {
        /** No language chosen. */
        @JvmField
        val empty = AppLanguage("", "", "", "")

        /** The language the app starts in when nothing else is chosen. */
        @JvmField
        val DEFAULT_LANGUAGE = AppLanguage("English", "en", "en", "US")

        /** Offered when the server sends no list. */
        @JvmField
        val defaults = listOf(
            DEFAULT_LANGUAGE,
            AppLanguage("Русский", "ru", "ru", "RU"),
        )

        @JvmStatic
        fun fallbackLanguage(): AppLanguage = DEFAULT_LANGUAGE
    }
}
