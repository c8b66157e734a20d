/*
 * Shows one payment method: its title, a promo block, a list of linked bank cards that can be
 * deleted or set as default, and a debt notice. The view model is restored from saved state or the
 * fragment arguments, and its LiveData streams are each routed to one bind or handle method. User
 * actions go either to the host through Callbacks or to the view model. The card adapter is locked
 * while a card request runs and unlocked when new cards arrive, a delete fails, or the base class
 * handles a restart exception.
 */
package app.payments.details

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.adapters.BankCardAdapter
import app.analytics.ArrearsAnalytics
import app.analytics.PaymentMethodsTracker
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.payments.account.details.PaymentAccountDetailsFragmentBase
import com.priravik.priravik.feature.payments.account.details.PaymentDetailsViewModel
import com.priravik.priravik.struct.SuccessMessageResponse
import com.priravik.tools.ViewExtension
import com.priravik.tools.StringExtension
import app.databinding.FragmentPaymentDetailsBinding
import androidx.recyclerview.widget.DividerItemDecoration
import app.dialog.AlertDialogFragment
import extensions.hide
import extensions.show
import extensions.showIf
import javax.inject.Inject
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.model.AcquiringResponse
import app.model.PaymentDetailsDataset
import app.notification.SnackbarHelper
import app.notification.UiUtils
import app.payment.BankCard
import app.payment.PaymentMethod

class PaymentDetailsFragment : PaymentAccountDetailsFragmentBase() {

    /**
     * Host-side receiver for navigation events; the fragment only forwards clicks and never waits
     * for a result.
     */
    interface Callbacks {
        fun onInfoClick()
        fun onPayClick()
        fun onDebtClick()
        fun onAddCardClick()
        fun onCardSelected(paymentId: Int)
        fun onCardDeleted()
    }

    private lateinit var binding: FragmentPaymentDetailsBinding
    /**
     * Kept only in this field, so a fragment rebuilt by the system has no callbacks until
     * setCallbacks is called again; every call uses ?. and is dropped while null.
     */
    private var callbacks: Callbacks? = null

    /**
     * Null until bindPaymentDetails builds the card list; all lock and setCards calls on it are
     * null-safe, so they do nothing before then.
     */
    private var bankCardAdapter: BankCardAdapter? = null

    private val viewModel: PaymentDetailsViewModel by viewModels()

    @Inject
    lateinit var paymentsAnalytics: PaymentMethodsTracker

    @Inject
    lateinit var debtInfoAnalytics: ArrearsAnalytics

    @Inject
    lateinit var booleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentPaymentDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The options menu, holding the info action, exists only while the view model reports that
        // unbinding is possible.
        viewModel.canUnbind.observe(viewLifecycleOwner) {
            setHasOptionsMenu(it)
        }
        viewModel.cardDetails.observe(viewLifecycleOwner) { bindPaymentDetails(it) }
        viewModel.bankCards.observe(viewLifecycleOwner) { submitBankCards(it) }
        viewModel.defaultCard.observe(viewLifecycleOwner) { handleBindingResult(it.first, it.second) }
        viewModel.deleteResult.observe(viewLifecycleOwner) { handleDeleteSuccess(it) }

        // A saved bundle wins over the arguments from newInstance, so the view model reads
        // "payment_method" only on first creation.
        viewModel.restoreState(savedInstanceState ?: arguments)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes view model state into outState so the restoreState call above can read it back
        // after recreation.
        viewModel.saveState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.payment_info_desription, menu)
        UiUtils.helpers.tintMenuIcons(
            menu,
            ContextCompat.getColor(requireContext(), R.color.IconLight)
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the info action is handled here; the result of super is returned even then, so
        // other handlers still see the item.
        if (item.itemId == R.id.action_payment_info) {
            paymentsAnalytics.trackPremiumInfoClicked()
            callbacks?.onInfoClick()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Receives the (bindingId, response) pair from a default-card request; a null response is
     * ignored. The adapter is not unlocked here; that happens when the refreshed card list reaches
     * submitBankCards.
     */
    private fun handleBindingResult(bindingId: Long, result: AcquiringResponse?) {
        result ?: return
        if (!result.errorMessage.isNullOrBlank()) {
            showSnackbarMessage(result.errorMessage, -1)
        }
        // The event fires for any bindingId other than -1, even when an error message was shown
        // above.
        if (bindingId != -1L) {
            paymentsAnalytics.trackPayDeleteClicked()
        }
    }

    /**
     * Runs on every cardDetails emission and rebuilds listeners and the adapter from scratch. A
     * null dataset leaves the title empty and hides the promo block, add-card button, card section
     * and debt panel.
     */
    private fun bindPaymentDetails(paymentDetails: PaymentDetailsDataset?) {
        val paymentMethod = paymentDetails?.paymentMethod

        binding.premiumLayout.setOnClickListener {
            paymentsAnalytics.trackPremiumClicked()
            callbacks?.onPayClick()
        }

        binding.deleteButton.setOnClickListener {
            paymentsAnalytics.trackAccountHistoryClicked()
            // Nothing is sent when the method has no paymentId.
            paymentMethod?.paymentId?.let { callbacks?.onCardSelected(it) }
        }

        binding.addCardButton.setOnClickListener { callbacks?.onAddCardClick() }

        binding.bankCardsList.apply {
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        binding.titleText.text = paymentMethod?.title

        // The promo block needs both an enabled method and an enabled promo; the description is
        // filled only when badge text exists.
        if (paymentMethod?.enabled == true && paymentDetails?.isEnabledPromo == true) {
            ViewExtension.setVisibility(binding.premiumLayout, View.VISIBLE)
            if (!paymentMethod.premiumBadgeText.isNullOrBlank()) {
                binding.premiumText.setText(
                    UiUtils.helpers
                        .htmlWithPremiumBadge(requireContext(), paymentMethod.premiumBadgeText, 24),
                    TextView.BufferType.SPANNABLE
                )
                if (!paymentMethod.description.isNullOrBlank()) {
                    // CRLF becomes <br/> so line breaks survive HTML rendering, e.g. "A\r\nB"
                    // turns into "A<br/>B". The result is written back onto the model object.
                    paymentMethod.htmlDescription = paymentMethod.description?.replace("\r\n", "<br/>")
                    binding.descriptionText.setText(
                        UiUtils.helpers.htmlWithPremiumBadge(
                            requireContext(), paymentMethod.htmlDescription ?: "", 16
                        ),
                        TextView.BufferType.SPANNABLE
                    )
                    binding.descriptionText.show()
                } else {
                    binding.descriptionText.text = ""
                    binding.descriptionText.hide()
                }
            } else {
                binding.premiumText.text = ""
            }
        } else {
            binding.premiumLayout.hide()
        }

        // OR keeps the existing paint flags and only adds underlining.
        binding.addCardButton.setPaintFlags(binding.addCardButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
        binding.addCardButton.showIf(
            paymentMethod?.addCard == true && paymentMethod.enabled == true
        )

        // The section is shown when binding is allowed or the method already has cards. For
        // example, with binding not allowed but two saved cards, the list still appears so those
        // cards can be managed.
        if (paymentMethod?.cardBinding == true && paymentMethod.enabled == true) {
            val isAnyFieldAllowed = paymentDetails?.isAllowedCardBinding == true
            val isAnyFieldRequired = !paymentMethod.cards.isNullOrEmpty()
            binding.cardsContainer.showIf(isAnyFieldAllowed || isAnyFieldRequired)
            if (isAnyFieldAllowed || isAnyFieldRequired) {
                val adapter = BankCardAdapter(
                    requireContext(),
                    paymentMethod.cards,
                    paymentDetails?.isAllowedCardBinding == true,
                    object : BankCardAdapter.BankCardListener {
                        override fun onCardClick(bankCard: BankCard) {
                            // Deletion needs confirmation. A card without an id is sent as 0, and
                            // the outcome arrives in handleDeleteSuccess.
                            showDeleteCardDialog(object : AlertDialogFragment.EmptyListener() {
                                override fun onPositive(listenerId: Int) {
                                    viewModel.deleteBankCard(paymentMethod.paymentId, bankCard.id ?: 0)
                                }
                            },
                                String.format(
                                    getString(R.string.delete_bind_card), bankCard.maskedNumber
                                ),
                                true,
                                getString(R.string.Yes),
                                getString(R.string.No),
                                null,
                                0
                            )
                        }

                        override fun onCardCheckChanged(bindingId: Long, checked: Boolean) {
                            // Locks the list before the request so further toggles wait. Checking
                            // sends the bindingId; unchecking sends null to clear the default. A
                            // missing paymentId is sent as 0.
                            bankCardAdapter?.setLocked(true)
                            viewModel.setDefaultBankCard(paymentMethod.paymentId ?: 0, if (checked) bindingId else null)
                        }

                        override fun onAddCardRequested() {
                            paymentsAnalytics.trackPayAddButtonClicked(paymentMethod.cards)
                            callbacks?.onCardDeleted()
                        }
                    })
                bankCardAdapter = adapter
                binding.bankCardsList.adapter = adapter
            }
        } else {
            binding.cardsContainer.hide()
        }

        // Visible only when debtInfo is not blank and the remote flag "showDebtInfo" (default
        // true) is on; debtInfo "x" with the flag off stays hidden.
        val isDebtVisible: Boolean = paymentMethod?.debtInfo.let {
            !(it.isNullOrBlank() || !booleanFromRemoteConfigUseCase.get("showDebtInfo", true))
        }
        binding.debtPanel.visibility =
            if (isDebtVisible) View.VISIBLE else View.GONE
        // The text is set even while the panel is hidden.
        binding.debtText.text = StringExtension.fromHtml(paymentMethod?.debtInfo)
        binding.debtPanel.setOnClickListener {
            debtInfoAnalytics.trackArrearsClose()
            callbacks?.onDebtClick()
        }
    }

    /**
     * On success the refresh leads to a bankCards emission that unlocks the adapter in
     * submitBankCards; on failure or a null response it is unlocked at once.
     */
    private fun handleDeleteSuccess(response: SuccessMessageResponse?) {
        if (response?.success == true) {
            showSnackbarMessage(response.message, -1)
            reloadPaymentDetails()
        } else {
            bankCardAdapter?.setLocked(false)
        }
    }

    fun reloadPaymentDetails() {
        viewModel.refreshBankCards()
    }

    /**
     * Every new card list ends any pending lock, and the adapter receives a mutable copy rather
     * than the observed list.
     */
    private fun submitBankCards(data: List<BankCard>) {
        bankCardAdapter?.setLocked(false)
        bankCardAdapter?.setCards(data.toMutableList())
    }

    /**
     * Unlocks the card list so it does not stay frozen after the base class handles the error.
     */
    override fun handleRestartAppException(e: Exception?) {
        super.handleRestartAppException(e)
        bankCardAdapter?.setLocked(false)
    }

    /**
     * Anchors snackbars to the card section and falls back to the base class when the helper
     * returns null.
     */
    override fun createSnackbar(message: String?, duration: Int): Snackbar? {
        return SnackbarHelper.make(binding.cardsContainer, message, duration)
            ?: super.createSnackbar(message, duration)
    }

    fun setCallbacks(callbacks: Callbacks?) {
        this.callbacks = callbacks
    }

    companion object {
        /**
         * The method is passed under "payment_method", the key restoreState reads when there is no
         * saved state.
         */
        fun newInstance(paymentMethod: PaymentMethod?, callbacks: Callbacks?): PaymentDetailsFragment {
            return PaymentDetailsFragment().apply {
                setCallbacks(callbacks)
                arguments = bundleOf(
                    "payment_method" to paymentMethod
                )
            }
        }
    }
}
