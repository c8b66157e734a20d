/*
 * Shows the given carriers as a plain list in an alert dialog and hands the tapped one to a
 * callback. The title and the carriers travel in the arguments bundle, so they come back when the
 * fragment is recreated. The callback is only a field set by newInstance.
 */
package com.priravik.priravik.feature.edittrip

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.model.Carrier
import java.util.ArrayList

/** Lets the user pick which carrier serves the chosen tariff. */
class CarrierChoiceDialog : DialogFragment() {

    /**
     * Kept only in memory, not in the arguments; the tap handler calls it through ?. so a missing
     * callback means a tap does nothing.
     */
    private var onCarrier: ((Carrier) -> Unit)? = null

    companion object {
        private const val EXTRA_TITLE = "extraTitle"
        private const val EXTRA_CARRIERS = "extraCarriers"

        fun newInstance(title: String?, carriers: List<Carrier>, onCarrier: (Carrier) -> Unit): CarrierChoiceDialog =
            CarrierChoiceDialog().apply {
                this.onCarrier = onCarrier
                arguments = Bundle().apply {
                    putString(EXTRA_TITLE, title)
                    // Copied into an ArrayList because putParcelableArrayList takes that type;
                    // Carrier must be Parcelable for this to compile.
                    putParcelableArrayList(EXTRA_CARRIERS, ArrayList(carriers))
                }
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val carriers = requireArguments().getParcelableArrayList<Carrier>(EXTRA_CARRIERS).orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString(EXTRA_TITLE))
            .setItems(carriers.map { it.name.orEmpty() }.toTypedArray()) { _, which ->
                carriers.getOrNull(which)?.let { onCarrier?.invoke(it) }
            }
            .create()
    }
}
