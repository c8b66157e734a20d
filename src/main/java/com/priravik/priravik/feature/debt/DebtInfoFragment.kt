/*
 * Builds its layout in code: a vertical column with the debt text rendered from HTML and a close
 * button. The debt text comes from the view model it shares with the host activity. Tearing down
 * the view sends the fragment result, except during a configuration change.
 */
package com.priravik.priravik.feature.debt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import com.priravik.priravik.feature.payments.account.PaymentAccountViewModel
import com.priravik.tools.StringExtension

/**
 * The debt of the payment account shown on the payment account screen (its HTML debt info).
 * Closing it reports "DebtInfoPanelRequestKey" with an optional "text" for the host to show.
 */
class DebtInfoFragment : BottomSheetDialogFragment() {

    /**
     * Scoped to the activity, so it is the same instance the payment account screen uses and its
     * current payment method supplies the text.
     */
    private val accountViewModel: PaymentAccountViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // A 16dp padding converted to pixels, so a density of 2.0 gives 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val debtInfo = accountViewModel.paymentMethod?.debtInfo
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                text = StringExtension.fromHtml(debtInfo)
            })
            addView(Button(context).apply {
                setText(R.string.Close)
                setOnClickListener { dismiss() }
            })
        }
    }

    override fun onDestroyView() {
        // A rotation destroys and recreates the view, so the result is skipped then. Without an
        // activity the check passes and the result is sent.
        if (activity?.isChangingConfigurations != true) {
            // The "text" value sent from here is always null.
            setFragmentResult(REQUEST_KEY, bundleOf("text" to null))
        }
        super.onDestroyView()
    }

    companion object {
        const val REQUEST_KEY = "DebtInfoPanelRequestKey"
    }
}
