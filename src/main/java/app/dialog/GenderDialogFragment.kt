/*
 * Shows a two-row single-choice dialog that maps its rows to the codes in VALUES and reports the
 * picked code through callbacks. create stores the callbacks in a field and the current code in
 * the arguments. onCreateDialog reads that code back to pre-check a row, and a tap reports the
 * code and dismisses the dialog.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.priravik.base.R

/** Picks the user's gender ("M" or "F"); the current one is checked. */
class GenderDialogFragment : BaseDialogFragment() {

    interface GenderCallbacks {
        fun onGenderSelected(value: String)

        fun onDismiss() {}
    }

    private var callbacks: GenderCallbacks? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val current = arguments?.getString(EXTRA_SEX)
        val titles = arrayOf(getString(R.string.h5_gender_male), getString(R.string.h5_gender_female))
        // indexOfFirst ignores case, so "f" checks row 1; null or any other code gives -1, and
        // then no row is checked.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.gender)
            .setSingleChoiceItems(titles, VALUES.indexOfFirst { it.equals(current, true) }) { dialog, which ->
                callbacks?.onGenderSelected(VALUES[which])
                dialog.dismiss()
            }
            .setNegativeButton(R.string.Cancel, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This also runs after a pick, because dialog.dismiss() closes the fragment's dialog too.
        callbacks?.onDismiss()
    }

    companion object {
        private const val EXTRA_SEX = "sex"
        private val VALUES = arrayOf("M", "F")

        @JvmStatic
        fun create(sex: String?, callbacks: GenderCallbacks?): GenderDialogFragment =
            GenderDialogFragment().apply {
                this.callbacks = callbacks
                arguments = Bundle().apply { putString(EXTRA_SEX, sex) }
            }
    }
}
