package dialogs

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

/**
 * A long snackbar with one action over the fragment's view (nothing when the view is gone).
 * Returns the shown snackbar.
 */
fun Fragment.showActionSnackbar(text: String, action: String, listener: View.OnClickListener): Snackbar? {
    val anchor = view ?: return null
    return Snackbar.make(anchor, text, Snackbar.LENGTH_LONG)
        .setAction(action, listener)
        .also { it.show() }
}
