/*
 * Shows short or long toasts from text or a string resource. It does nothing without a context or
 * when the text is blank.
 */
package ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {
    fun show(context: Context?, text: String?, long: Boolean) {
        if (context == null || text.isNullOrBlank()) return
        Toast.makeText(context, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun show(context: Context?, @StringRes text: Int, long: Boolean) {
        if (context == null) return
        // Goes through the text overload, so a blank resource string shows nothing either.
        show(context, context.getString(text), long)
    }
}
