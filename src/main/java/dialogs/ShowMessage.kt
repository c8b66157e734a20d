package dialogs

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

/** A message with one action; [onAction] runs when the action is tapped. */
fun Fragment.showMessage(text: String, action: String, onAction: () -> Unit): Snackbar? =
    showActionSnackbar(text, action, View.OnClickListener { onAction() })
