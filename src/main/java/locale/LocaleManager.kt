package locale

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/** The language the app shows: the one chosen in the app, else the device's. */
object LocaleManager {
    fun currentLocale(): Locale? =
        AppCompatDelegate.getApplicationLocales().get(0) ?: Locale.getDefault()
}
