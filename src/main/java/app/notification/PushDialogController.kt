package app.notification

import com.google.android.material.snackbar.Snackbar

/** Closes the snackbar a push message was shown in. */
object PushDialogController {
    fun dismiss(snackbar: Snackbar?) {
        snackbar?.dismiss()
    }
}
