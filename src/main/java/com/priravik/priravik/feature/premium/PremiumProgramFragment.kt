/*
 * The premium programme screen, wired to PremiumProgramViewModel. onViewCreated binds the promo
 * list, info text, progress, the activate button's state and the code field to the model's live
 * data, then starts the model with the activity's deep-link URI. Activating trims the typed code
 * and sends it to the model. The status reply clears the field on success and opens the promo it
 * returns. It also shows a snackbar with the server message or the error text. A tapped promo
 * opens PremiumDetailsActivity with a shared-element view.
 */
package com.priravik.priravik.feature.premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics.PromoAnalytics
import app.databinding.FragmentPremiumProgramBinding
import app.model.Country
import com.priravik.base.R
import com.priravik.tools.StringExtension
import javax.inject.Inject

/**
 * The premium programme: the list of promos (for users who have them) or the support text, and a
 * field to activate a promo code, which can also arrive in the opening deep link.
 */
class PremiumProgramFragment : PremiumProgramBaseFragment(), PremiumAdapter.OnPremiumClickListener {

    /** The host of the embedded screen: where to go back to. */
    interface Listener {
        fun navigateToMenu()

        fun isOverrideBackEnabled(): Boolean
    }

    companion object {
        private const val EXTRA_EMBEDDED = "extra_embedded"

        /**
         * The flag is kept in the arguments, which the fragment manager restores when it
         * re-creates the fragment.
         */
        fun newInstance(embedded: Boolean): PremiumProgramFragment = PremiumProgramFragment().apply {
            arguments = Bundle().apply { putBoolean(EXTRA_EMBEDDED, embedded) }
        }
    }

    @Inject
    lateinit var promoAnalytics: PromoAnalytics

    private lateinit var binding: FragmentPremiumProgramBinding
    private val viewModel: PremiumProgramViewModel by viewModels()
    /**
     * The adapter is lazy because requireContext() only works once the fragment is attached.
     */
    private val adapter by lazy { PremiumAdapter(requireContext(), this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPremiumProgramBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvPremium.layoutManager = LinearLayoutManager(requireContext())
        binding.rvPremium.adapter = adapter

        viewModel.enabled.observe(viewLifecycleOwner) { busy -> binding.progress.visibility = if (busy == true) View.VISIBLE else View.GONE }
        viewModel.loading.observe(viewLifecycleOwner) { connected -> binding.bActivate.isEnabled = connected == true }
        viewModel.promoCode.observe(viewLifecycleOwner) { code -> binding.etPromoCode.setText(code) }
        viewModel.premiumList.observe(viewLifecycleOwner) { list -> adapter.setItems(list.orEmpty()) }
        viewModel.premiumInfo.observe(viewLifecycleOwner) { info ->
            binding.tvInfoTitle.text = info?.title
            binding.tvInfoText.text = StringExtension.fromHtml(info?.text)
        }
        viewModel.status.observe(viewLifecycleOwner) { response ->
            if (response?.success == true) {
                binding.etPromoCode.setText("")
                response.promoItem?.let { onPremiumSelected(it, binding.rvPremium) }
            }
            // A non-blank server message wins. Otherwise a success passes null and a failure
            // passes the generic error text.
            val message = response?.message?.takeIf { it.isNotBlank() }
                ?: if (response?.success == true) null else getString(R.string.ProgramErrorMsg)
            showSnackbarMessage(message, 0)
        }
        viewModel.activated.observe(viewLifecycleOwner) { binding.etPromoCode.requestFocus() }
        viewModel.error.observe(viewLifecycleOwner) { showSnackbarMessage(getString(R.string.ProgramErrorMsg), 0) }

        binding.bActivate.setOnClickListener {
            // A code made only of spaces trims to empty, so it is flagged on the field instead of
            // being sent.
            val code = binding.etPromoCode.text?.toString()?.trim().orEmpty()
            if (code.isEmpty()) {
                binding.etPromoCode.error = getString(R.string.EmptyFields)
            } else {
                hideKeyboard()
                viewModel.activatePromoCode(code)
            }
        }

        // This runs after every observer is attached, so the model's first values reach the views.
        viewModel.init(requireContext(), activity?.intent?.data)
    }

    override fun onResume() {
        super.onResume()
        // The model is refreshed on each resume, which includes coming back from another screen.
        viewModel.refreshLoading()
    }

    override fun onPremiumSelected(item: Country, transitionView: View) {
        PremiumDetailsActivity.launch(activity, item, transitionView)
    }
}
