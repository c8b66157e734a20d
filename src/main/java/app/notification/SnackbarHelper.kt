package app.notification

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Snackbars shown from a given view. Each returns null when there is no message or the view has
 * no parent a snackbar can sit in, so callers fall back to their own snackbar.
 */
object SnackbarHelper {

    @JvmStatic
    fun make(view: View?, message: String?, duration: Int): Snackbar? {
        if (view == null || message.isNullOrBlank()) return null
        return runCatching { Snackbar.make(view, message, duration) }.getOrNull()
    }

    @JvmStatic
    fun create(view: View?, message: String?, duration: Int): Snackbar? = make(view, message, duration)

    @JvmStatic
    fun createSnackbar(view: View?, message: String?, duration: Int): Snackbar? = make(view, message, duration)

    @JvmStatic
    fun makeSnackbar(view: View?, message: String?, duration: Int): Snackbar? = make(view, message, duration)

    @JvmStatic
    fun show(view: View?, message: String?, duration: Int): Snackbar? = make(view, message, duration)?.also { it.show() }
}
