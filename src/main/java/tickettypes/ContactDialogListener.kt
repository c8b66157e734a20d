package tickettypes

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.model.KeyValue
import com.priravik.base.R

/**
 * The support ticket types to pick from when a new ticket is added (the feedback screen's "add"
 * button). Picking a row reports its type to the listener; the listener dismisses the dialog.
 */
class ContactDialogListener : DialogFragment() {

    interface Listener {
        fun onTicketTypeSelected(type: KeyValue)
    }

    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val keys = args?.getStringArrayList(EXTRA_KEYS).orEmpty()
        val titles = args?.getStringArrayList(EXTRA_TITLES).orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.FeedBack)
            .setItems(titles.toTypedArray()) { dialog, which ->
                val type = KeyValue(keys.getOrNull(which), titles.getOrNull(which))
                // Without a listener (a dialog recreated after process death) the dialog just closes.
                listener?.onTicketTypeSelected(type) ?: dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    companion object {
        private const val EXTRA_KEYS = "ticket_type_keys"
        private const val EXTRA_TITLES = "ticket_type_titles"

        @JvmStatic
        fun create(listener: Listener, types: List<KeyValue> = emptyList()): ContactDialogListener =
            ContactDialogListener().apply {
                this.listener = listener
                arguments = Bundle().apply {
                    putStringArrayList(EXTRA_KEYS, ArrayList(types.map { it.key.orEmpty() }))
                    putStringArrayList(EXTRA_TITLES, ArrayList(types.map { it.value.orEmpty() }))
                }
            }
    }
}
