/*
 * Logs a dialog's runtime class name when the dialog is shown. logDialog and setupDialog wait for
 * the dialog's show event, while trackDialogShown and the trackDialog methods log at once.
 */
package app.analytics

import android.app.Dialog
import androidx.fragment.app.DialogFragment
import timber.log.Timber

/** Records which dialogs the user is shown (in the debug log). */
object Analytics {

    private fun record(name: String) {
        Timber.tag("Analytics").i("dialog shown: %s", name)
    }

    @JvmStatic
    fun logDialog(dialog: Dialog?) {
        dialog ?: return
        // This replaces any show listener the dialog already had.
        dialog.setOnShowListener { record(dialog.javaClass.simpleName) }
    }

    @JvmStatic
    fun trackDialogShown(dialog: Dialog?) {
        dialog?.let { record(it.javaClass.simpleName) }
    }

    @JvmStatic
    fun setupDialog(dialog: Dialog?) = logDialog(dialog)

    @JvmStatic
    fun trackDialog(fragment: DialogFragment) = record(fragment.javaClass.simpleName)

    @JvmStatic
    fun trackDialog(dialog: Dialog) = record(dialog.javaClass.simpleName)
}
