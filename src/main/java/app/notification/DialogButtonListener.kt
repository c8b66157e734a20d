package app.notification

import android.content.DialogInterface

/**
 * Callbacks of a dialog's buttons. Dialogs call the `on…Click` forms; each falls through to the
 * `on…Clicked` and then the `on…ButtonClick` form, so a listener overrides whichever form it uses.
 */
interface DialogButtonListener {
    fun onPositiveClick(dialog: DialogInterface?) = onPositiveClicked(dialog)
    fun onNegativeClick(dialog: DialogInterface?) = onNegativeClicked(dialog)
    fun onNeutralClick(dialog: DialogInterface?) = onNeutralClicked(dialog)

    fun onPositiveClicked(dialog: DialogInterface?) = onPositiveButtonClick(dialog)
    fun onNegativeClicked(dialog: DialogInterface?) = onNegativeButtonClick(dialog)
    fun onNeutralClicked(dialog: DialogInterface?) = onNeutralButtonClick(dialog)

    fun onPositiveButtonClick(dialog: DialogInterface?) {}
    fun onNegativeButtonClick(dialog: DialogInterface?) {}
    fun onNeutralButtonClick(dialog: DialogInterface?) {}

    fun onDismiss(dialog: DialogInterface?) {}
}
