/*
 * Shows a list of KeyValue choices by their values. Keys and values travel in the arguments as two
 * parallel lists, and the tapped index picks the matching pair.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.model.KeyValue

/**
 * A list of choices; picking one reports it to [listener] and closes the dialog.
 */
class SelectionDialog : DialogFragment() {

    interface Listener {
        fun onSelect(kv: KeyValue)
        fun onDismiss() {}
    }

    companion object {
        private const val EXTRA_KEYS = "keys"
        private const val EXTRA_VALUES = "values"

        fun create(items: List<KeyValue>, listener: Listener?): SelectionDialog = SelectionDialog().apply {
            this.listener = listener
            arguments = Bundle().apply {
                // Null keys or values become empty strings, so both lists keep the same length.
                putStringArrayList(EXTRA_KEYS, ArrayList(items.map { it.key.orEmpty() }))
                putStringArrayList(EXTRA_VALUES, ArrayList(items.map { it.value.orEmpty() }))
            }
        }
    }

    /**
     * Not saved in the arguments, so a recreated dialog has no listener and reports nothing.
     */
    var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val keys = requireArguments().getStringArrayList(EXTRA_KEYS).orEmpty()
        val values = requireArguments().getStringArrayList(EXTRA_VALUES).orEmpty()
        return AlertDialog.Builder(requireContext())
            .setItems(values.toTypedArray()) { dialog, which ->
                listener?.onSelect(KeyValue(keys[which], values[which]))
                // Dismissing also runs onDismiss, so a pick reaches the listener as onSelect and
                // then onDismiss.
                dialog.dismiss()
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss()
    }
}
