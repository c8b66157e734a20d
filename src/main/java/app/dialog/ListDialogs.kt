/*
 * Shows a titled single-choice list built from string items in the arguments. It reports the
 * tapped row to a listener held in a field, which newInstance sets alongside the arguments.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A single-choice list dialog; picking a row reports its position and text and closes the dialog.
 */
class ListDialogs : DialogFragment() {

    interface OnItemSelectedListener {
        fun onItemSelected(index: Int, value: String)
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ITEMS = "items"
        private const val EXTRA_SELECTED = "selected"

        fun newInstance(title: String?, items: List<String>, selected: Int, listener: OnItemSelectedListener?): ListDialogs =
            ListDialogs().apply {
                this.listener = listener
                arguments = Bundle().apply {
                    putString(EXTRA_TITLE, title)
                    putStringArrayList(EXTRA_ITEMS, ArrayList(items))
                    // A value of -1 leaves no row checked, and -1 is also what is read when the
                    // key is missing.
                    putInt(EXTRA_SELECTED, selected)
                }
            }
    }

    private var listener: OnItemSelectedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val items = args.getStringArrayList(EXTRA_ITEMS).orEmpty()
        // which indexes the same list the rows were built from, so items[which] is the tapped
        // row's text; tapping the second row reports (1, items[1]).
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(EXTRA_TITLE))
            .setSingleChoiceItems(items.toTypedArray(), args.getInt(EXTRA_SELECTED, -1)) { dialog, which ->
                listener?.onItemSelected(which, items[which])
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
