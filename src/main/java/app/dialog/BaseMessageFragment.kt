package app.dialog

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import logging.Logger

/**
 * Base of the app's content fragments: messages as snackbars or dialogs, keyboard helpers and the
 * hook the Hilt bases fill in with their injection.
 */
abstract class BaseMessageFragment : Fragment() {

    /**
     * Overridden by the generated Hilt base of each fragment.
     */
    protected open fun inject() {}

    /**
     * Called when the fragment's content should be (re)filled.
     */
    open fun onDisplay() {}

    open fun createSnackbar(message: String?, duration: Int): Snackbar? {
        val root: View = view ?: return null
        return Snackbar.make(root, message ?: "", duration)
    }

    fun showSnackbarMessage(message: String?, duration: Int): Snackbar? {
        if (message.isNullOrBlank() || !isAdded) return null
        return createSnackbar(message, duration)?.also { it.show() }
    }

    fun showMessage(message: String?, duration: Int) {
        showSnackbarMessage(message, duration)
    }

    open fun handleRestartAppException(e: Exception?) {
        Logger.log(e)
    }

    fun hideKeyboard() {
        val v = view ?: activity?.currentFocus ?: return
        (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    fun closeKeyboard() = hideKeyboard()

    fun isViewActive(): Boolean = isAdded && view != null && !isRemoving

    fun showActionSnackbar(message: String?, action: String?, listener: View.OnClickListener?) {
        if (message.isNullOrBlank() || !isAdded) return
        createSnackbar(message, Snackbar.LENGTH_LONG)?.apply {
            if (action != null && listener != null) setAction(action, listener)
        }?.show()
    }

    /** A generic failure message for a request that gave no message of its own. */
    fun showError() {
        if (isAdded) showSnackbarMessage(getString(com.priravik.base.R.string.ProgramErrorMsg), Snackbar.LENGTH_LONG)
    }

    fun showMessageDialog(
        listener: AlertDialogFragment.Listener?,
        message: CharSequence?,
        cancelable: Boolean,
        positive: String?,
        negative: String?,
        neutral: String?,
        listenerId: Int
    ) = showDialog(listener, null, message, cancelable, positive, negative, neutral, listenerId)

    /** Asks to confirm deleting a bound card; the listener hears which button was pressed. */
    fun showDeleteCardDialog(
        listener: AlertDialogFragment.Listener?,
        message: CharSequence?,
        cancelable: Boolean,
        positive: String?,
        negative: String?,
        neutral: String?,
        listenerId: Int
    ) = showMessageDialog(listener, message, cancelable, positive, negative, neutral, listenerId)

    fun createDialog(
        listener: AlertDialogFragment.Listener?,
        title: CharSequence?,
        message: CharSequence?,
        cancelable: Boolean,
        positive: String?,
        negative: String?,
        neutral: String?,
        listenerId: Int
    ): AlertDialogFragment =
        AlertDialogFragment.newInstance(listener, null, null, title, message, positive, negative, neutral, cancelable, listenerId)

    /**
     * Shows the dialog unless one with the same tag is already shown; a saved state drops it.
     */
    fun showDialog(
        listener: AlertDialogFragment.Listener?,
        title: CharSequence?,
        message: CharSequence?,
        cancelable: Boolean,
        positive: String?,
        negative: String?,
        neutral: String?,
        listenerId: Int
    ) {
        val fm = activity?.supportFragmentManager ?: return
        val tag = DIALOG_TAG + listenerId
        if (fm.findFragmentByTag(tag) != null || fm.isStateSaved) return
        createDialog(listener, title, message, cancelable, positive, negative, neutral, listenerId).show(fm, tag)
    }

    private companion object {
        const val DIALOG_TAG = "message_dialog_"
    }
}
