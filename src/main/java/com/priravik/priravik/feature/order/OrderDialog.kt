package com.priravik.priravik.feature.order

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.priravik.base.R

/**
 * Tells the user of the session [profileId] that the order is being created. Closing it only hides
 * the dialog; the order goes on being created.
 */
class OrderDialog : DialogFragment() {

    interface Callbacks {
        fun onHidden()
    }

    private var callbacks: Callbacks? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.CreationOrder)
            .setMessage(R.string.CreationOrderDescription)
            .setNeutralButton(R.string.Close) { _, _ -> callbacks?.onHidden() }
            .create()

    companion object {
        fun newInstance(profileId: Long?, callbacks: Callbacks): OrderDialog = OrderDialog().apply {
            this.callbacks = callbacks
            arguments = bundleOf("profile_id" to profileId)
        }
    }
}
