package locale

import android.content.Context
import app.notification.UiUtils
import java.util.Locale

/** Wraps a context so its resources use the locale. */
object LocaleContextWrapper {
    fun wrap(context: Context, locale: Locale?): Context = UiUtils.wrapWithLocale(context, locale)
}
