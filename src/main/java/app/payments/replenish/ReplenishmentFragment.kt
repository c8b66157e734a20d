/*
 * Top-up screen: the pay button checks the entered sum and passes it to the view model. Two
 * LiveData streams then drive the screen. The loading state turns into listener messages and
 * toggles the pay button. The payment result either opens the returned form URL in WebViewActivity
 * or shows an error snackbar. The listener is set only through newInstance and kept in a plain
 * field, so a fragment the system recreates has none and those calls are skipped.
 */
package app.payments.replenish

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.databinding.FragmentReplenishmentBinding
import com.priravik.base.R
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.priravik.priravik.feature.payments.account.replenish.PaymentAccountReplenishFragmentBase
import com.priravik.priravik.feature.payments.account.replenish.ReplenishAccountViewModel

/**
 * Tops up the account: the user enters a sum, the server returns the acquiring form, which opens
 * in the web view.
 */
class ReplenishmentFragment : PaymentAccountReplenishFragmentBase() {

    interface Listener {
        fun onMessage(text: String)
        fun onClose()
    }

    companion object {
        fun newInstance(listener: Listener?): ReplenishmentFragment =
            ReplenishmentFragment().apply { this.listener = listener }
    }

    private var listener: Listener? = null
    private lateinit var binding: FragmentReplenishmentBinding
    private val viewModel: ReplenishAccountViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentReplenishmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.loadingLiveData.observe(viewLifecycleOwner) { loading ->
            if (loading == true) listener?.onMessage(getString(R.string.loadingData)) else listener?.onClose()
            // Disabling the button while loading keeps a second tap from sending another request.
            binding.bPay.isEnabled = loading != true
        }
        viewModel.paymentEventsLiveData.observe(viewLifecycleOwner) { response ->
            val url = response?.formUrl
            when {
                // A null response, or one with a blank formUrl, falls to the snackbar, which uses
                // the response's error text or the generic message when that is missing or blank.
                !url.isNullOrBlank() -> startActivity(
                    Intent(requireContext(), WebViewActivity::class.java).putExtra("web_url", url)
                )
                else -> showSnackbarMessage(
                    response?.errorMessage?.takeIf { it.isNotBlank() } ?: getString(R.string.ProgramErrorMsg), 0
                )
            }
        }
        binding.bPay.setOnClickListener {
            // Null text becomes an empty string, which fails the check below.
            val sum = binding.etSum.text?.toString()?.trim().orEmpty()
            // Only a positive number passes: "", "abc", "0" and "-5" set the field error, while
            // "150.5" goes on. The trimmed string, not the parsed double, is sent.
            if (sum.toDoubleOrNull()?.takeIf { it > 0 } == null) {
                binding.etSum.error = getString(R.string.EmptyFields)
            } else {
                hideKeyboard()
                viewModel.acquiringAddPay(sum)
            }
        }
        // Runs only on first creation; after a configuration change the view model and its state
        // survive, so init isn't repeated.
        if (savedInstanceState == null) viewModel.init()
    }
}
