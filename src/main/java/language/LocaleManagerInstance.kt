package language

import app.notification.LanguageHandler
import java.util.Locale

/** The app's current locale, as the language settings chose it. */
object LocaleManagerInstance {
    fun current(): Locale? = LanguageHandler.getInstance().currentLocale
}
