/*
 * Shows a bottom sheet with a title and a text that formats the wallet number into a string
 * resource. The number comes from the arguments set by newInstance.
 */
package com.priravik.priravik.feature.kaspro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R

/** About the Kaspro wallet: its number and what it is for (opened from the menu's wallet card). */
class KasproWalletInfoSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        // A missing or null id becomes an empty string, so the format argument is never null.
        val accountId = arguments?.getString(EXTRA_ACCOUNT_ID).orEmpty()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.h5_kaspro_info_title)
                textSize = 18f
            })
            addView(TextView(context).apply {
                // The account id fills the resource's format placeholder, and the text sits half
                // the padding below the title.
                text = getString(R.string.h5_kaspro_info_text, accountId)
                setPadding(0, padding / 2, 0, 0)
            })
        }
    }

    companion object {
        /**
         * This key has the same text as the top-up sheet's, but each class writes and reads only
         * its own arguments.
         */
        private const val EXTRA_ACCOUNT_ID = "extraAccountId"

        @JvmStatic
        fun newInstance(accountId: String?): KasproWalletInfoSheet = KasproWalletInfoSheet().apply {
            arguments = Bundle().apply { putString(EXTRA_ACCOUNT_ID, accountId) }
        }
    }
}
