/*
 * Shows the payment method held by the activity-scoped PaymentAccountViewModel as HTML, in a
 * scrolling TextView with clickable links. newInstance stores an optional method id. onCreateView
 * shows the method only when no id was given or the ids match.
 */
package app.dialog

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.priravik.priravik.feature.payments.account.PaymentAccountViewModel
import com.priravik.tools.StringExtension

/**
 * What the payment account offers (its HTML description, e.g. the premium program terms), shown in
 * the payment account screen's content area for the account [EXTRA_METHOD_ID].
 */
class PremiumInfoFragment : Fragment() {

    private val accountViewModel: PaymentAccountViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        // containsKey is checked first because getInt returns 0 for a missing key, and that 0
        // would then be compared as a real id.
        val methodId = arguments?.takeIf { it.containsKey(EXTRA_METHOD_ID) }?.getInt(EXTRA_METHOD_ID)
        val method = accountViewModel.paymentMethod?.takeIf { methodId == null || it.id == methodId }
        // Prefers the HTML description unless it is blank, then falls back to the plain
        // description; with no matching method both are null.
        val html = method?.htmlDescription?.takeIf { it.isNotBlank() } ?: method?.description
        return ScrollView(context).apply {
            addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                text = StringExtension.fromHtml(html)
                movementMethod = LinkMovementMethod.getInstance()
            })
        }
    }

    companion object {
        private const val EXTRA_METHOD_ID = "extraMethodId"

        @JvmStatic
        fun newInstance(methodId: Int?): PremiumInfoFragment = PremiumInfoFragment().apply {
            arguments = Bundle().apply { methodId?.let { putInt(EXTRA_METHOD_ID, it) } }
        }
    }
}
