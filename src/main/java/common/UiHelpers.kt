package common

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object UiHelpers {

    /** [context] with its resources in [locale]; the context itself when no locale is chosen. */
    @JvmStatic
    fun applyLocaleContext(context: Context, locale: Locale?): Context {
        locale ?: return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /** The line above the navigation bar: a faint dark shade, fainter in the dark theme. */
    @JvmStatic
    fun getNavBarShadowColor(context: Context): Int {
        val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        return if (night) 0x33000000 else 0x1F000000
    }
}
