/*
 * Keeps the app's chosen language and locale in a lazily created singleton, persists the choice to
 * the "priravik" shared preferences, and reads it back at startup. setSelectedLanguage updates the
 * language and locale and saves them. restoreOverride either replays a fully saved language
 * through setSelectedLanguage or falls back to a bare locale. applyLocale then pushes
 * currentLocale into a Resources configuration, so one of those two must run first.
 * matchSupportedLanguage picks one of five built-in languages from the system locale.
 */
package app.notification

import android.content.Context
import android.content.res.Resources
import android.os.LocaleList
import com.priravik.priravik.PriravikApplication
import java.util.Locale
import app.language.AppLanguage

class LanguageHandler private constructor() {
    companion object {
        private var handler: LanguageHandler? = null

        /**
         * The instance is created on the first call and reused after that.
         */
        fun getInstance(): LanguageHandler {
            if (handler == null){
                handler = LanguageHandler()
            }

            return handler as LanguageHandler
        }

        val instance: LanguageHandler
            /**
             * The explicit JVM name keeps this getter from clashing with getInstance() in the JVM
             * signature.
             */
            @JvmName("instanceValue") get() = getInstance()

        /** True when the current language writes numbers in its own digits (Persian, Arabic). */
        fun usesLocalDigits(): Boolean = getInstance().currentLocale?.language in setOf("fa", "ar")

        fun isDefaultLanguageSelected() : Boolean {
            return AppLanguage.DEFAULT_LANGUAGE == getInstance().selectedLanguage
        }
    }

    var currentLocale: Locale? = null
        private set
    var selectedLanguage: AppLanguage? = null
        private set

    val locale: Locale?
        get() = currentLocale

    private fun applyDefaultLocale() {
        // Rebuilds the JVM default locale from system properties, using the fallback language's
        // codes when the language or region property is absent.
        Locale.setDefault(
            Locale(
                System.getProperty("user.language", AppLanguage.fallbackLanguage().localeCode) ?: "",
                System.getProperty("user.region", AppLanguage.fallbackLanguage().countryCode) ?: "",
                System.getProperty("user.variant", "") ?: "")
        )
    }

    private fun saveOverride(value: AppLanguage?) {
        // A null value writes nothing. Otherwise all four keys are written together, and apply()
        // commits them asynchronously.
        if (value != null) {
            applyDefaultLocale()
            PriravikApplication.getInstance()
                .getSharedPreferences("priravik", Context.MODE_PRIVATE)
                .edit()
                .putString("override_locale", value.localeCode)
                .putString("override_locale_country", value.countryCode)
                .putString("override_name", value.name)
                .putString("override_server_code", value.serverCode)
                .apply()
        }
    }

    fun matchSupportedLanguage() : AppLanguage {
        val supportedLocales = listOf(
            AppLanguage("English", "en", "en", "US"),
            AppLanguage("Русский", "ru", "ru", "RU"),
            AppLanguage("فارسی", "fa", "fa", "IR"),
            AppLanguage("Bahasa Indonesia", "id-ID", "id", "ID"),
            AppLanguage("Bahasa Melayu", "ms-MY", "ms", "MY")
        )

        // приоритет на ланг
        val localLang = systemLocale.language.lowercase()
        // Matching runs in order: language code, then server code, then country, then the first
        // entry. A "de-RU" system locale falls through to the country step and gets Russian, while
        // "de-DE" matches nothing and gets English.
        supportedLocales.find { it.localeCode.lowercase() == localLang }?.run { return this }

        // приоритет на серверный ланг
        supportedLocales.find { it.serverCode.lowercase() == localLang }?.run { return this }

        // приоритет на страну
        val localCountry = systemLocale.country.lowercase()
        supportedLocales.find { it.countryCode.lowercase() == localCountry}?.run { return this }

        // дефолт из списка
        return supportedLocales[0]
    }

    /**
     * Arabic and Bengali format with Locale.ROOT; every other language, including none selected,
     * uses the JVM default.
     */
    val formatLocale: Locale
        get() = when (currentLocale?.language) {
            "ar",
            "bn" -> Locale.ROOT
            else -> Locale.getDefault()
        }

    val systemLocale: Locale
        get() = Resources.getSystem().configuration.locales.get(0)

    fun restoreOverride(context: Context) {
        val sp = context.getSharedPreferences("priravik", Context.MODE_PRIVATE)
        val locale = sp.getString("override_locale", null)
        val country = sp.getString("override_locale_country", null)
        val name = sp.getString("override_name", null)
        val code = sp.getString("override_server_code", null)

        // If any of the four keys is missing, only currentLocale is set, selectedLanguage stays
        // null, and nothing is saved again.
        if (name.isNullOrEmpty() ||
            code.isNullOrEmpty() ||
            locale.isNullOrBlank() ||
            country.isNullOrBlank()) {

            // For example, with the name missing but "fa" and "IR" saved, the locale becomes
            // fa_IR; if either code is missing, the system locale is used instead.
            currentLocale = if (locale.isNullOrBlank() || country.isNullOrBlank()) {
                systemLocale
            } else {
                Locale(locale, country)
            }
        } else {
            setSelectedLanguage(AppLanguage(name, code, locale, country))
        }
    }

    fun isRightToLeft() : Boolean {
        return when (currentLocale?.language) {
            "ar",
            "fa" -> true
            else -> false
        }
    }

    fun applyLocale(resources: Resources) {
        // Throws if neither restoreOverride nor setSelectedLanguage has set a locale yet.
        val currentLocale = this.currentLocale!!

        // Changes the process-wide default list as well as the given resources.
        LocaleList.setDefault(LocaleList(currentLocale))

        val config = resources.configuration

        config.setLocales(LocaleList(currentLocale))
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun setSelectedLanguage(currentLanguage : AppLanguage?) {
        // A null language or one equal to the current selection is ignored, so nothing is saved
        // again.
        if (selectedLanguage != currentLanguage && currentLanguage != null) {
            selectedLanguage = currentLanguage
            currentLocale = currentLanguage.toLocale()

            saveOverride(currentLanguage)
        }
    }
}
