/*
 * Drives the order-creation panel shown over a map. It inflates the panel layout and hosts the map
 * as a child fragment. It turns the state of six fragment-scoped view models into button texts,
 * shimmers, dialogs and snackbars. setupViews wires the click listeners and LiveData observers,
 * and OrderPanelViewModel carries the main flow, posting one-off screen states that onUiEvent
 * routes to dialogs or messages. Results from the address, payment account, login, identity and
 * CPF screens come back through launchers registered in onAttach, and mostly either resume order
 * creation or refresh the panel. Deep links go through processDeepLink, which re-posts itself
 * until the panel's loading shimmers are gone.
 */
package com.priravik.priravik.feature.order

import javax.inject.Inject
import rentcar.RentCarAgreementSheet as RentCarAgreementPanel
import app.analytics.OrderPanelTracker
import app.analytics.OrderScreenView
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.distinctUntilChanged
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import extensions.hideKeyboard
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.cpf.ConfirmIdentityActivity
import com.priravik.priravik.feature.identity.IdentityActivity
import com.priravik.priravik.feature.identity.IdentityResult
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.map.OrderMapFragment
import com.priravik.priravik.feature.order.rent_car_agreement.RentCarAgreementViewModel
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.route.OrderRoutePointsViewModel
import com.priravik.priravik.feature.route.RoutePointsHelper
import com.priravik.priravik.feature.tariffs.TariffCategoriesAdapter
import com.priravik.priravik.ui.widgets.PriceTextAccentButton
import com.priravik.tools.ui.PaddingItemDecoration
import app.databinding.OrderPanelBinding
import app.dialog.AlertDialogFragment
import app.dialog.ExtraOptionsDialog
import app.dialog.InputDialog
import extensions.animateVisibility
import extensions.intentOf
import extensions.isDisplayed
import extensions.makeGone
import extensions.makeVisible
import extensions.paymentMethodIcon
import extensions.paymentMethodTitle
import extensions.safeNavigate
import googlepay.GooglePayHelper
import kotlinx.coroutines.launch
import listeners.DebouncedClickListener
import map.OrderMapController
import rentcar.RentCarAgreementHost
import agreement.openRentCarAgreement
import orderflow.orderButtonTitle
import orderflow.rentCarAgreementText
import app.payment.PaymentMethod
import app.pricedetails.PriceDetailsDialog
import services.OrderServiceAdapter
import shimmer.applyShimmer
import app.model.RoutePoint as Address
import app.model.CalculateDataset
import app.model.CategoriesDataset
import struct.IdentityRequest
import app.model.Option
import app.model.OrderState
import app.model.OrderTariffsDataset
import app.model.ScreenState
import app.model.DriverAddress as ServicePoint
import app.model.Tariff
import app.model.TariffCategory
import utils.FeatureFlags
import app.notification.SnackbarHelper
import extensions.dpToPx

class OrderPanelFragment : OrderPanelFragmentBase() {

    companion object {
        /** The panel's view model, for the coroutines the panel starts. */
        fun peekPanelViewModel(fragment: OrderPanelFragment): OrderPanelViewModel = fragment.panelViewModel

        /**
         * Null until onAttach registers the launcher. Results started through it are delivered to
         * onCardResult, which forwards only RESULT_OK data to the panel view model.
         */
        fun peekConfirmLauncher(fragment: OrderPanelFragment): ActivityResultLauncher<Intent>? = fragment.confirmLauncher
    }

    fun peekPanelViewModel(): OrderPanelViewModel = panelViewModel

    /**
     * Throws UninitializedPropertyAccessException if it is called before onCreateView assigns
     * binding.
     */
    fun peekBinding(): OrderPanelBinding = binding

    fun peekRoutePointsViewModel(): OrderRoutePointsViewModel = routePointsViewModel

    fun peekJointTripsViewModel(): OrderJointTripsViewModel = jointTripsViewModel

    /**
     * Lets other code in the module redraw the order button title and the agreement text for a
     * given flow. It uses the same rules as the flow observer in setupViews.
     */
    internal fun updateCreateOrderButton(flow: CreateOrderFlow) = updateFlowButtons(flow)

    /**
     * This is the same entry as the order button: it creates the order when the user is
     * authorized, and otherwise opens login.
     */
    internal fun onCreateOrderClick() = createOrderOrGoToLogin()

    /**
     * Assigned in onCreateView before setupViews runs, and read by nearly every method here. The
     * field itself is never cleared.
     */
    internal lateinit var binding: OrderPanelBinding

    /**
     * Each launcher is registered in onAttach and feeds one result handler. Route points go to
     * onAddressResult, confirm to onCardResult, login to onErrorResult, rent-car agreement to
     * onRefreshResult, tariff error to onOrderCallbackResult, and identity to
     * onIdentityCheckResult.
     */
    private var routePointLauncher: ActivityResultLauncher<Intent>? = null
    private var confirmLauncher: ActivityResultLauncher<Intent>? = null
    private var loginLauncher: ActivityResultLauncher<Intent>? = null
    private var rentCarAgreementLauncher: ActivityResultLauncher<Intent>? = null
    private var tariffErrorLauncher: ActivityResultLauncher<Intent>? = null
    private var identityLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * The adapters are fields of the fragment, not of the view, so they keep their items when the
     * view is recreated. setupTariffsAdapter creates whichever one FeatureFlags.isNewTariffsUi
     * selects, and setupViews relies on the kept items to hide the tariff shimmer at once.
     */
    private var tariffsAdapter: OrderServiceAdapter? = null
    private var legacyTariffsAdapter: TariffCategoriesAdapter? = null
    /**
     * Taken from the map child fragment in setupMapFragment. It stays null until then, so every
     * use goes through a safe call.
     */
    private var mapController: OrderMapController? = null

    @Inject
    internal lateinit var analytics: OrderScreenView

    @Inject
    internal lateinit var panelAnalytics: OrderPanelTracker

    /**
     * All six are scoped to this fragment through viewModels(). They survive view recreation and
     * configuration changes, but live no longer than the fragment.
     */
    private val routePointsViewModel: OrderRoutePointsViewModel by viewModels()
    private val jointTripsViewModel: OrderJointTripsViewModel by viewModels()
    private val tariffsViewModel: OrderTariffsViewModel by viewModels()
    private val rentCarAgreementViewModel: RentCarAgreementViewModel by viewModels()
    private val createOrderFlowViewModel: CreateOrderFlowViewModel by viewModels()
    private val panelViewModel: OrderPanelViewModel by viewModels()

    private fun animateLayoutChanges() {
        // runCatching drops any failure, so a missing or odd parent never breaks the state update
        // that follows. When the root has no ViewGroup parent, nothing is animated.
        runCatching {
            val transitionsContainer = binding.root.parent as? ViewGroup
            if (transitionsContainer != null) {
                // A change during a running transition ends that one first. The parts run together: in
                // sequence the bounds wait for the fade, and ended before they start they stay the old ones.
                androidx.transition.TransitionManager.endTransitions(transitionsContainer)
                val transition = androidx.transition.AutoTransition()
                // The 150 ms duration applies to every part of the AutoTransition.
                transition.setDuration(150L)
                transition.ordering = androidx.transition.TransitionSet.ORDERING_TOGETHER
                androidx.transition.TransitionManager.beginDelayedTransition(transitionsContainer, transition)
            }
        }
    }

    /**
     * A null authorized value counts as not logged in. The login result reaches onErrorResult,
     * which calls createOrder on RESULT_OK, so the order attempt resumes after a successful login.
     */
    private fun createOrderOrGoToLogin() {
        if (panelViewModel.authorized.value == true) {
            analytics.trackCreateOrder(true)
            launch {
                panelViewModel.createOrder(requireContext())
            }
        } else {
            analytics.trackLoginRequired()
            loginLauncher?.launch(LoginActivity.createIntent(requireActivity()))
        }
    }

    /**
     * Handles a deep link action once [predicate] allows it, otherwise retries after [repeatDelay].
     */
    private fun processDeepLink(
        action: String,
        uri: Uri?,
        predicate: () -> Boolean = { true },
        repeatDelay: Long = 0L,
    ) {
        // If the view is not active or the predicate fails, the whole call is re-posted on the
        // panel container after repeatDelay. A link that arrives during loading is therefore
        // applied later, not dropped.
        if (isViewActive() && predicate()) {
            when (action) {
                "tariff" -> {
                    // The shimmers are hidden through alpha, not visibility. A displayed shimmer
                    // with alpha other than 0 means the tariffs are still loading, so the link
                    // waits, checking once a second, until the shimmer is gone or fully
                    // transparent.
                    if (isDisplayed(binding.bTariffShimmer) && binding.bTariffShimmer.alpha != 0.0f) {
                        processDeepLink(action, uri, {
                            !isDisplayed(binding.bTariffShimmer) || binding.bTariffShimmer.alpha == 0.0f
                        }, 1000L)
                        return
                    }
                    hideKeyboard(binding.clPanelContainer)
                    launch {
                        // Loads the panel first if nothing is loaded yet, so that the route reload
                        // and the category lookup have data to work on. The three steps run in
                        // this order inside one coroutine.
                        if (!panelViewModel.isPanelLoaded()) {
                            panelViewModel.loadPanel(null)
                        }
                        panelViewModel.reloadRoute(requireContext())
                        // The category is resolved from the link URI and applied through the
                        // legacy adapter's listener, just as a tap on that category would be. When
                        // nothing matches, or the new tariffs UI is on, no category is selected.
                        val category = tariffsViewModel.findCategory(uri)
                        if (category != null) {
                            legacyTariffsAdapter?.listener?.onCategorySelected(category)
                        }
                    }
                    return
                }
                "payment" -> {
                    // A missing, empty or non-integer id parameter gives null, because toInt
                    // throws inside runCatching. Only in that case does the payment picker open. A
                    // link with a valid integer id returns without further action here.
                    val id = runCatching { uri?.getQueryParameter("id")?.toInt() }.getOrNull()
                    if (id == null) {
                        if (isDisplayed(binding.bPaymentShimmer) && binding.bPaymentShimmer.alpha != 0.0f) {
                            processDeepLink(action, uri, {
                                !isDisplayed(binding.bPaymentShimmer) || binding.bPaymentShimmer.alpha == 0.0f
                            }, 1000L)
                            return
                        }
                        // callOnClick runs the debounced listener that setupViews set on the
                        // payment button, which launches PaymentClickCoroutine.
                        binding.bPayment.callOnClick()
                    }
                    return
                }
                "time" -> {
                    // The time link is applied only if the time button is on screen when the link
                    // is handled. Unlike the other actions, it is not retried.
                    if (isDisplayed(binding.bTime)) {
                        binding.bTime.callOnClick()
                    }
                    return
                }
                "account", "addbankcard" -> Unit
                else -> {
                    // Any unrecognised action only refreshes the panel.
                    launch {
                        panelViewModel.refresh(requireContext())
                    }
                    return
                }
            }
            // "account" and "addbankcard" open the payment account once the payment method is loaded
            val paymentShimmer = binding.bPaymentShimmer
            // The payment account screen opens only once a payment method is known and the payment
            // shimmer is hidden. Until then, the same check is retried every second through the
            // predicate. The link URI is passed on as the intent data.
            if (panelViewModel.paymentMethod.value != null && (!isDisplayed(paymentShimmer) || paymentShimmer.alpha == 0.0f)) {
                val intent = PaymentAccountActivity.createIntent(requireContext(), true)
                intent.data = uri
                startActivity(intent)
            } else {
                processDeepLink(action, uri, {
                    panelViewModel.paymentMethod.value != null && (!isDisplayed(paymentShimmer) || paymentShimmer.alpha == 0.0f)
                }, 1000L)
            }
        } else {
            binding.clPanelContainer.postDelayed({ processDeepLink(action, uri, predicate) }, repeatDelay)
        }
    }

    private fun applyPriceState(value: CalculateDataset?) {
        // With no dataset, the route info is reset to 0 duration and 0 distance.
        binding.rpvTo.setRouteInfo(value?.duration ?: 0, value?.distance ?: 0.0f)
        // The price shows only when the panel is not limited to calling the operator and the
        // dataset asks for it. For example, priceVisible = true while operatorOnly = true still
        // hides the price.
        if (panelViewModel.operatorOnly.value != true && value?.priceVisible == true) {
            binding.bOrder.setPriceVisible(true)
            if (value != null) {
                // A null priceTitle falls back to an em dash, so the price area never shows an
                // empty title.
                binding.bOrder.setPriceTitleText(value.priceTitle?.invoke(requireContext()) ?: getString(R.string.mdash))
                binding.bOrder.setPriceSubtitleText(value.priceSubtitle)
                // The price-details affordance is enabled only when there are details to show.
                // onPriceClick applies the same check before it opens the sheet.
                binding.bOrder.setPriceDetailsAvailable(!value.priceDetails.isNullOrEmpty())
            } else {
                binding.bOrder.setPriceTitleText(getString(R.string.mdash))
                binding.bOrder.setPriceSubtitleText(null)
            }
            return
        }
        binding.bOrder.setPriceVisible(false)
    }

    private fun setupTariffsAdapter(recyclerView: RecyclerView) {
        // An adapter is built only once per fragment and is re-attached to each new RecyclerView.
        // Its listener runs selection changes through the tariffs view model inside a coroutine.
        if (FeatureFlags.isNewTariffsUi()) {
            var adapter = tariffsAdapter
            if (adapter == null) {
                adapter = OrderServiceAdapter(object : OrderServiceAdapter.Listener {
                    override fun onTariffSelected(tariff: Tariff?) {
                        launch {
                            tariffsViewModel.selectTariff(tariff)
                        }
                    }
                })
                tariffsAdapter = adapter
            }
            recyclerView.adapter = adapter
        } else {
            var adapter = legacyTariffsAdapter
            if (adapter == null) {
                adapter = TariffCategoriesAdapter(object : TariffCategoriesAdapter.CategorySelectListener {
                    override fun onCategorySelected(category: TariffCategory?) {
                        // Reports the id of the adapter's selectedCategory, not of the category
                        // passed in. If there is no selection, the value sent is the string
                        // "null".
                        analytics.trackTariffSelected(legacyTariffsAdapter?.selectedCategory?.tariff?.id.toString())
                        // A marketplace category opens a web view with its link URL, or an empty
                        // string, and returns without changing the selected tariff category.
                        val marketplaceTariff = category?.marketplaceTariff
                        if (marketplaceTariff != null) {
                            val context = requireContext()
                            context.startActivity(
                                intentOf(
                                    context,
                                    WebViewActivity::class.java,
                                    "web_new_marketplace" to true,
                                    "web_url" to (marketplaceTariff.link?.url ?: "")
                                )
                            )
                            return
                        }
                        launch {
                            tariffsViewModel.selectCategory(category)
                        }
                    }
                })
                legacyTariffsAdapter = adapter
            }
            recyclerView.adapter = adapter
        }
    }

    private fun showError(value: ScreenState.Error) {
        showMessage(value.text?.toString(), 0)
    }

    private fun setupMapFragment() {
        val listener = object : OrderMapFragment.Listener {
            override fun onMapMoveStarted() {
                panelViewModel.setMapIdle(false)
            }

            override fun onMapMoveFinished() {
                panelViewModel.setMapIdle(true)
            }

            override fun onMapMovedByUser() {
                analytics.trackMapMoved(0, null)
                panelAnalytics.trackMapZoom(mapController?.getZoom())
            }

            override fun onError(error: Throwable) {
                panelViewModel.onMapError(error)
            }
        }
        // A map fragment kept under the class-name tag is reused. It gets the new listener and
        // controller and is shown again. Otherwise a new one replaces the contents of
        // flMapContainer.
        val existing = childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName)
        if (existing != null) {
            (existing as? OrderMapFragment)?.let {
                it.setListener(listener)
                mapController = it.getMapController()
            }
            childFragmentManager.beginTransaction().show(existing).commit()
        } else {
            val fragment = OrderMapFragment.newInstance(listener)
            mapController = fragment.getMapController()
            childFragmentManager.beginTransaction()
                .replace(R.id.flMapContainer, fragment, OrderMapFragment::class.simpleName)
                .commit()
        }
        // The listener stays registered, so the map viewport is recalculated on every layout pass
        // of the panel container. It covers the root area above the panel.
        binding.clPanelContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                runCatching {
                    // Example: a root 2000 px high, a panel 800 px high and a bottom margin of 24
                    // px give a viewport height of 1176 px. runCatching swallows failures, such as
                    // those after the view is gone.
                    val height = binding.clRoot.measuredHeight - binding.clPanelContainer.measuredHeight -
                        ((binding.clPanelContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
                    mapController?.setViewport(binding.clRoot.measuredWidth, height)
                }
            }
        })
    }

    private fun showDebtDialog(value: ScreenState.DebtAccumulated) {
        val currentActivity = activity
        if (currentActivity != null && !currentActivity.isFinishing) {
            // Only the positive and negative callbacks are overridden. A negative answer passes a
            // null URI, so the "payment" branch finds no id and opens the payment picker.
            val dialog = AlertDialogFragment.newInstance(
                object : AlertDialogFragment.EmptyListener() {
                    override fun onPositive(listenerId: Int) {
                        // Both go through the same handling as the "addbankcard" and "payment"
                        // deep links.
                        processDeepLink("addbankcard", null)
                    }

                    override fun onNegative(listenerId: Int) {
                        processDeepLink("payment", null)
                    }
                },
                null,
                null,
                getString(R.string.DebtAccumulatedTitle),
                getString(R.string.DebtAccumulatedMessage),
                getString(R.string.add_bank_card),
                getString(R.string.ChooseAnother),
                null,
                true,
                0
            )
            dialog.show(childFragmentManager, "fragment_dialog")
        }
    }

    private fun showDeniedCreateOrderDialog(reason: OrderPanelViewModel.DeniedOrderReason) {
        launch {
            // The tag check stops a second denied-order sheet from stacking on one that is already
            // showing, for example when several denials arrive quickly.
            if (childFragmentManager.findFragmentByTag("denied_create_order") == null) {
                val dialogFragment = panelViewModel.createDeniedDialog(reason) {
                    panelViewModel.callOperator(requireContext())
                }
                dialogFragment.showSheet(childFragmentManager, "denied_create_order")
            }
        }
    }

    private fun showWarning(value: ScreenState.Warning) {
        showMessage(value.text(requireContext())?.toString(), 0)
    }

    private fun updateCallOperatorButton(visible: Boolean) {
        // The price area is forced visible while the price loads. When loading ends, visibility is
        // left to applyPriceState and the operator-only observer.
        binding.bOrder.setPriceLoading(visible)
        if (visible) {
            binding.bOrder.setPriceVisible(true)
        }
    }

    private fun showInfo(value: ScreenState.Info) {
        showMessage(value.text(requireContext())?.toString(), 0)
    }

    private fun setOrderButtonState(visible: Boolean) {
        animateLayoutChanges()
        if (visible) {
            // Driven by the details-loading state. While loading, the details button is
            // transparent and disabled and its shimmer is opaque. Alpha is used instead of
            // visibility, so the layout does not shift.
            binding.bDetails.alpha = 0.0f
            binding.bDetails.isEnabled = false
            binding.bDetailsShimmer.alpha = 1.0f
        } else {
            binding.bDetailsShimmer.alpha = 0.0f
            binding.bDetails.alpha = 1.0f
            binding.bDetails.isEnabled = true
        }
    }

    private fun showCreateOrderConfirmation(value: ScreenState.ConfirmCreateOrder) {
        val currentActivity = activity
        if (currentActivity != null && !currentActivity.isFinishing) {
            val dialog = AlertDialogFragment.newInstance(
                object : AlertDialogFragment.EmptyListener() {
                    // Only the negative callback acts. It calls createOrder again with its second
                    // argument set to true, while the positive callback keeps EmptyListener's
                    // behaviour.
                    override fun onNegative(listenerId: Int) {
                        launch {
                            panelViewModel.createOrder(requireContext(), true)
                        }
                    }
                },
                null,
                null,
                getString(R.string.CreationOrder),
                getString(R.string.CreationOrderDescription),
                getString(R.string.NotCreate),
                getString(R.string.Create),
                null,
                true,
                0
            )
            dialog.show(childFragmentManager, "fragment_dialog")
        }
    }

    private fun updateOrderButtonVisibility(visible: Boolean) {
        animateLayoutChanges()
        binding.bOrder.visibility = if (visible) View.VISIBLE else View.GONE
        // vOrderSpace takes the button's place when the button is gone.
        binding.vOrderSpace.visibility = if (!visible) View.VISIBLE else View.GONE
        // Uses the same rule as updateFlowButtons: the agreement text shows only with a visible
        // order button and the AGREEMENT_ON_MAIN flow. This path reads the current flow, while
        // updateFlowButtons reads the current button visibility, so both orders of change end the
        // same way.
        binding.tvRentCarAgreement.visibility =
            if (visible && createOrderFlowViewModel.flow.value == CreateOrderFlow.AGREEMENT_ON_MAIN) View.VISIBLE else View.GONE
    }

    private fun showAttentionDialog(value: ScreenState.Attention) {
        val currentActivity = activity
        if (currentActivity != null && !currentActivity.isFinishing) {
            val dialog = AlertDialogFragment.newInstance(
                object : AlertDialogFragment.EmptyListener() {
                    // Continuing calls createOrder with the arguments false and true. That call
                    // differs from the one made by the creation confirmation dialog.
                    override fun onPositive(listenerId: Int) {
                        launch {
                            panelViewModel.createOrder(requireContext(), false, true)
                        }
                    }
                },
                null,
                null,
                getString(R.string.Attention),
                value.message,
                getString(R.string.next),
                getString(R.string.Close),
                null,
                true,
                0
            )
            dialog.show(childFragmentManager, "fragment_dialog")
        }
    }

    private fun setPaymentShimmerVisible(visible: Boolean) {
        if (visible) {
            // The same alpha scheme as the details button is used. processDeepLink reads payment
            // shimmer alpha 0 as "payment method loaded".
            binding.bPayment.alpha = 0.0f
            binding.bPayment.isEnabled = false
            binding.bPaymentShimmer.alpha = 1.0f
        } else {
            binding.bPaymentShimmer.alpha = 0.0f
            binding.bPayment.alpha = 1.0f
            binding.bPayment.isEnabled = true
        }
    }

    private fun showChoiceDialog(value: ScreenState.ChooseAddress) {
        val currentActivity = activity
        if (currentActivity != null && !currentActivity.isFinishing) {
            val dialog = AlertDialogFragment.newInstance(
                object : AlertDialogFragment.EmptyListener() {
                    override fun onPositive(listenerId: Int) {
                        // Confirming opens address selection on the start route point view.
                        binding.rpvFrom.openAddressSelection()
                    }
                },
                null,
                null,
                null,
                value.text(requireContext()),
                getString(R.string.Choose),
                getString(R.string.Cancel),
                null,
                true,
                0
            )
            dialog.show(childFragmentManager, "fragment_dialog")
        }
    }

    private fun setTariffsShimmerVisible(visible: Boolean) {
        if (visible) {
            // Besides the tariff button, this swaps the placeholder strip for the real category
            // list.
            binding.bTariffShimmer.alpha = 1.0f
            binding.bTariff.alpha = 0.0f
            binding.bTariff.isEnabled = false
            makeVisible(binding.shimmerCategories.root)
            makeGone(binding.rvCategories)
        } else {
            binding.bTariffShimmer.alpha = 0.0f
            binding.bTariff.alpha = 1.0f
            binding.bTariff.isEnabled = true
            makeGone(binding.shimmerCategories.root)
            makeVisible(binding.rvCategories)
        }
    }

    private fun setLoadingVisible(visible: Boolean) {
        animateLayoutChanges()
        animateVisibility(binding.vLoading, visible)
    }

    /**
     * Processing, Refreshed and Updated change nothing in the UI. onUiEvent has already sent them
     * to analytics before dispatching them here.
     */
    private fun onProcessing(value: ScreenState.Processing) {}

    private fun setTariffsVisible(visible: Boolean) {
        animateLayoutChanges()
        if (visible) {
            // An already displayed strip returns early, so repeated loading=false updates neither
            // re-animate it nor rebind its rows.
            if (isDisplayed(binding.flCategories)) {
                return
            }
            animateVisibility(binding.flCategories, true)
            if (FeatureFlags.isNewTariffsUi()) {
                // Rebinds every row once the strip appears again.
                tariffsAdapter?.let { it.notifyItemRangeChanged(0, it.itemCount) }
            } else {
                legacyTariffsAdapter?.let { it.notifyItemRangeChanged(0, it.itemCount) }
            }
        } else {
            animateVisibility(binding.flCategories, false)
        }
    }

    private fun showNotice(value: ScreenState.Notice) {
        showMessage(value.text(requireContext())?.toString(), 0)
    }

    private fun updateFlowButtons(flow: CreateOrderFlow) {
        // index 1 is the title line of the order button
        if (panelViewModel.operatorOnly.value == true) {
            // Operator-only mode overrides whatever title the flow would give.
            binding.bOrder.setTitle(1, getString(R.string.call_to_operator))
        } else {
            binding.bOrder.setTitle(1, orderButtonTitle(flow, requireContext(), getOrderParams(), getRentParams()))
        }
        // Reads the order button's current visibility, so the agreement text never shows under a
        // hidden button.
        val isAgreementFlow = flow == CreateOrderFlow.AGREEMENT_ON_MAIN && binding.bOrder.visibility == View.VISIBLE
        binding.tvRentCarAgreement.visibility = if (isAgreementFlow) View.VISIBLE else View.GONE
        binding.tvRentCarAgreement.text = rentCarAgreementText(getRentParams())
    }

    private fun requestGooglePay(value: ScreenState.PaymentRequest) {
        // Only the "GooglePay" method starts a payment task. Other methods are ignored here. The
        // request code 991 is the one matched in onActivityResult.
        if (value.method == "GooglePay") {
            AutoResolveHelper.resolveTask(
                GooglePayHelper.createPaymentTask(requireContext(), value.params?.amount, value.params?.currency),
                requireActivity(),
                991
            )
        }
    }

    private fun updateDateButton(dateForDisplay: String?, rawDate: String?) {
        // The icon marks a scheduled order whenever a non-empty raw date is set. The display text
        // is shown as given, including null.
        binding.bTime.setIconResource(if (!rawDate.isNullOrEmpty()) R.drawable.ic_time_later else R.drawable.ic_time)
        binding.bTime.text = dateForDisplay
    }

    private fun onRefreshed(value: ScreenState.Refreshed) {}

    private fun setButtonCount(count: Int) {
        binding.bDetails.setCount(count)
    }

    private fun onUpdated(value: ScreenState.Updated) {}

    private fun updatePaymentMethod(method: PaymentMethod?) {
        binding.bPayment.setIconResource(paymentMethodIcon(method))
        binding.bPayment.setText(paymentMethodTitle(method, requireContext()))
    }

    private fun showAdditionalInfoDialog(value: ScreenState.AdditionalInfo) {
        val currentActivity = activity
        if (currentActivity != null && !currentActivity.isFinishing) {
            val dialog = InputDialog.newInstance(
                text = value.text?.toString(),
                title = getString(R.string.additional_information),
                inputType = 147457,
                validators = listOf("notEmpty"),
                showKeyboard = true,
                buttonText = getString(R.string.Ok),
                listener = object : InputDialog.Listener {
                    override fun onConfirm(input: String) {
                        launch {
                            panelViewModel.setAdditionalInfo(input)
                        }
                    }
                },
                lines = 4,
            )
            dialog.showSheet(childFragmentManager, "fragment_dialog")
        }
    }

    /**
     * The joint-trips count is tracked only while the summary is visible.
     */
    private fun updateSummary(visible: Boolean, count: Int, loadingVisible: Boolean) {
        if (visible) {
            analytics.trackJointTrips(count)
        }
        animateLayoutChanges()
        animateVisibility(binding.vJointTrips, visible)
        binding.vJointTrips.setTripsCount(count, loadingVisible)
    }

    private fun checkMeetingPoint(value: ScreenState.MeetingPoint) {
        // Any route point other than the first gets only the "meeting point empty" message. For
        // the first point, the message shows only if the meeting point selection cannot open.
        if (value.index != 0) {
            showMessage(getString(R.string.meeting_point_empty), 0)
        } else if (!binding.rpvFrom.openMeetingPointSelection()) {
            showMessage(getString(R.string.meeting_point_empty), 0)
        }
    }

    private fun applyCategoriesDataset(dataset: CategoriesDataset?) {
        animateLayoutChanges()
        val adapter = legacyTariffsAdapter
        // The 400 ms fade and 64 dp slide-in run only on the first fill: the adapter is empty and
        // tariffs are still loading. Later updates replace items without the entrance animation.
        if (adapter != null && adapter.itemCount == 0 && tariffsViewModel.tariffsLoading.value == true) {
            binding.rvCategories.animate().cancel()
            binding.rvCategories.alpha = 0.0f
            binding.rvCategories.translationX = dpToPx(requireContext(), 64).toFloat()
            binding.rvCategories.animate().alpha(1.0f).translationX(0.0f).setDuration(400L).start()
        }
        // A null dataset clears the list and the selection.
        legacyTariffsAdapter?.setCategories(dataset?.categories?.toMutableList() ?: ArrayList())
        legacyTariffsAdapter?.setSelected(dataset?.selected, dataset?.selectedIds ?: ArrayList())
        val selected = dataset?.selected
        if (dataset != null && selected != null) {
            binding.bTariff.setIconResource(TariffCategory.getIconResource(context, selected.icon))
            binding.bTariff.setText(dataset.title ?: getString(R.string.Tariff))
            // The count badge shows only for a multi-selection. For example, three selected ids
            // show 3, while one id or none shows 0.
            binding.bTariff.setCount(dataset.selectedIds?.size?.takeIf { it > 1 } ?: 0)
        } else {
            binding.bTariff.setIcon(null)
            binding.bTariff.setText(getString(R.string.Tariff))
        }
        // The scroll waits 500 ms. scrollToSelectedCategory checks again that the view is active
        // and the list is displayed, since either may have changed by then.
        binding.rvCategories.postDelayed({ scrollToSelectedCategory() }, 500L)
    }

    private fun showActionMessage(message: String?, actionText: String?, listener: View.OnClickListener?, duration: Int) {
        showActionSnackbar(message, actionText, listener, duration)
    }

    private fun showText(value: ScreenState.Text) {
        showMessage(value.text?.toString(), 0)
    }

    private fun scrollToSelectedCategory() {
        if (isViewActive() && isDisplayed(binding.rvCategories)) {
            // A negative selected position means nothing is selected, and then no scroll happens.
            val position = legacyTariffsAdapter?.selectedPosition?.takeIf { it >= 0 }
            if (position != null) {
                binding.rvCategories.smoothScrollToPosition(position)
            }
        }
    }

    private fun showMeetingPointPrompt(value: ScreenState.MeetingPointPrompt) {
        // Same split as checkMeetingPoint. Here the first point gets a snackbar whose action opens
        // the meeting point selection.
        if (value.index != 0) {
            showMessage(getString(R.string.meeting_point_empty), 0)
        } else {
            showActionMessage(
                value.text?.toString(),
                getString(R.string.specify),
                View.OnClickListener { onMeetingPointClick() },
                0
            )
        }
    }

    private fun applyTariffsDataset(dataset: OrderTariffsDataset?) {
        animateLayoutChanges()
        val adapter = tariffsAdapter
        // The same first-fill entrance animation as applyCategoriesDataset, this time for the new
        // tariffs adapter.
        if (adapter != null && adapter.itemCount == 0 && tariffsViewModel.tariffsLoading.value == true) {
            binding.rvCategories.animate().cancel()
            binding.rvCategories.alpha = 0.0f
            binding.rvCategories.translationX = dpToPx(requireContext(), 64).toFloat()
            binding.rvCategories.animate().alpha(1.0f).translationX(0.0f).setDuration(400L).start()
        }
        tariffsAdapter?.setTariffs(dataset?.tariffs?.toMutableList() ?: ArrayList(), true)
        tariffsAdapter?.setSelected(dataset?.selected, dataset?.option)
        val selected = dataset?.selected
        if (dataset != null && selected != null) {
            binding.bTariff.setIconResource(selected.iconRes)
            // The title comes from the selected option. A null or empty title falls back to the
            // generic tariff label. The count badge is never shown in this UI.
            binding.bTariff.setText(dataset.option?.title?.takeIf { it.isNotEmpty() } ?: getString(R.string.Tariff))
            binding.bTariff.setCount(0)
        } else {
            binding.bTariff.setIcon(null)
            binding.bTariff.setText(getString(R.string.Tariff))
        }
        binding.rvCategories.postDelayed({ scrollToSelectedTariff() }, 500L)
    }

    private fun showOptionsDialog(value: ScreenState.ExtraOptions) {
        val currentActivity = activity
        if (currentActivity != null && !currentActivity.isFinishing) {
            // A null or empty option list shows no dialog at all.
            if (!value.options.isNullOrEmpty()) {
                val listener = object : ExtraOptionsDialog.ListenerAdapter() {
                    // Confirm and reset both hand the dialog instance to the view model. Cancel
                    // only dismisses it.
                    override fun onPositiveClick(instance: ExtraOptionsDialog, listenerId: Int) {
                        launch {
                            panelViewModel.onExtraOptionsConfirmed(instance)
                        }
                    }

                    override fun onNeutralClick(instance: ExtraOptionsDialog, listenerId: Int) {
                        launch {
                            panelViewModel.onExtraOptionsReset(instance)
                        }
                    }

                    override fun onNegativeClick(instance: ExtraOptionsDialog, listenerId: Int) {
                        instance.dismiss()
                    }
                }
                val dialog = ExtraOptionsDialog.newInstance(
                    listener,
                    getString(R.string.ExtraOptions),
                    null,
                    null,
                    getString(R.string.Ok),
                    getString(R.string.Cancel),
                    null,
                    value.options as ArrayList<Option>,
                    0
                )
                dialog.show(childFragmentManager, "fragment_dialog")
            }
        }
    }

    private fun scrollToSelectedTariff() {
        if (isViewActive() && isDisplayed(binding.rvCategories)) {
            val position = tariffsAdapter?.selectedPosition?.takeIf { it >= 0 }
            if (position != null) {
                binding.rvCategories.smoothScrollToPosition(position)
            }
        }
    }

    private fun onMeetingPointClick() {
        if (isViewActive()) {
            if (!binding.rpvFrom.openMeetingPointSelection()) {
                showMessage(getString(R.string.meeting_point_empty), 0)
            }
        }
    }

    private fun applyPanelState(state: OrderState) {
        // Showing waits 350 ms and then runs for 250 ms back to full opacity and zero offset. The
        // map learns that the panel is shown only when this animation ends.
        if (state is OrderState.NavigationState && state.showNavigation) {
            binding.clPanelContainer.animate().cancel()
            binding.clPanelContainer.animate().setInterpolator(androidx.interpolator.view.animation.LinearOutSlowInInterpolator()).setStartDelay(350L).setDuration(250L).alpha(1.0f)
                .translationY(0.0f).withStartAction(null).withEndAction { mapController?.setPanelShown(true) }.start()
        } else if (state is OrderState.NavigationState) {
            // Hiding starts at once, and the map is told that the panel is hidden as the animation
            // starts.
            binding.clPanelContainer.animate().cancel()
            val animator = binding.clPanelContainer.animate().setInterpolator(androidx.interpolator.view.animation.FastOutLinearInInterpolator()).setStartDelay(0L)
                .setDuration(250L).alpha(0.0f)
            // The panel slides down by its own height plus its bottom margin, so it ends fully off
            // screen. For example, 600 px of height and a 16 px margin give a 616 px offset.
            val height = binding.clPanelContainer.measuredHeight.toFloat()
            val bottomMargin = (binding.clPanelContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            animator.translationY(height + bottomMargin).withStartAction { mapController?.setPanelShown(false) }
                .withEndAction(null).start()
        }
        if (state is OrderState.ActiveState) {
            analytics.trackPanelState(null, state.order, panelViewModel.route.tariffId)
        } else {
            // IdleState also clears the selected order in analytics, reported as -1, before the
            // panel is reported inactive.
            if (state == OrderState.IdleState) {
                analytics.trackSelectedOrder(-1)
            }
            analytics.trackOrderInactive()
        }
        (activity as? RentCarAgreementHost)?.onPanelStateChanged(state)
    }

    private fun onUiEvent(event: ScreenState) {
        analytics.trackScreenState(event)
        // Types not listed fall into else and show nothing. Each event is still tracked in
        // analytics first.
        when (event) {
            is ScreenState.Error -> showError(event)
            is ScreenState.Attention -> showAttentionDialog(event)
            is ScreenState.PaymentRequest -> requestGooglePay(event)
            is ScreenState.ChooseAddress -> showChoiceDialog(event)
            is ScreenState.Processing -> onProcessing(event)
            is ScreenState.Refreshed -> onRefreshed(event)
            is ScreenState.Updated -> onUpdated(event)
            is ScreenState.MeetingPoint -> checkMeetingPoint(event)
            is ScreenState.Notice -> showNotice(event)
            is ScreenState.DebtAccumulated -> showDebtDialog(event)
            is ScreenState.Info -> showInfo(event)
            is ScreenState.AdditionalInfo -> showAdditionalInfoDialog(event)
            is ScreenState.ExtraOptions -> showOptionsDialog(event)
            is ScreenState.Text -> showText(event)
            is ScreenState.Warning -> showWarning(event)
            is ScreenState.ConfirmCreateOrder -> showCreateOrderConfirmation(event)
            is ScreenState.MeetingPointPrompt -> showMeetingPointPrompt(event)
            // What OrderPanelViewModel.createOrder posts when validation fails.
            is ScreenState.IndexedText -> showMeetingPointPrompt(ScreenState.MeetingPointPrompt(event.index, event.text))
            is ScreenState.Caption -> showMessage(event.text(requireContext()).toString(), 0)
            else -> Unit
        }
    }

    /**
     * Called once per view from onCreateView. It sets up the adapters and click listeners, then
     * attaches every observer to viewLifecycleOwner, so the observers end with the view.
     */
    private fun setupViews() {
        binding.rpvFrom.setPreLayoutChangesListener {
            animateLayoutChanges()
        }
        binding.rpvTo.setPreLayoutChangesListener {
            animateLayoutChanges()
        }
        // A pool size of 0 for view type 0 stops RecyclerView from keeping recycled views of that
        // type.
        binding.rvCategories.recycledViewPool.setMaxRecycledViews(0, 0)
        setupTariffsAdapter(binding.rvCategories)
        binding.rvCategories.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.rvCategories.addItemDecoration(
            PaddingItemDecoration(
                1,
                dpToPx(requireContext(), 16),
                dpToPx(requireContext(), 16)
            )
        )
        binding.shimmerCategories.root.addItems(3, 5, binding.shimmerCategories.llShimmerItems)
        binding.shimmerCategories.llShimmerItems.orientation = LinearLayoutManager.HORIZONTAL
        // An adapter kept from an earlier view already holds items. The shimmer is then hidden at
        // once instead of waiting for the loading flag.
        if (FeatureFlags.isNewTariffsUi()) {
            if ((tariffsAdapter?.itemCount ?: 0) > 0) {
                setTariffsShimmerVisible(false)
            }
        } else {
            if ((legacyTariffsAdapter?.itemCount ?: 0) > 0) {
                setTariffsShimmerVisible(false)
            }
        }
        applyShimmer(binding.bPaymentShimmer, requireContext())
        applyShimmer(binding.bTariffShimmer, requireContext())
        applyShimmer(binding.bDetailsShimmer, requireContext())
        // Each panel button ignores a second tap within 1000 ms.
        binding.bPayment.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                launch {
                    PaymentClickCoroutine(this@OrderPanelFragment)
                }
            }
        })
        binding.bTime.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                launch {
                    panelViewModel.createDateTimeDialog(DatePickerListener(this@OrderPanelFragment)).show(childFragmentManager, "pre_order_time")
                }
            }
        })
        binding.bTariff.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                // Repeats the current selection through the adapter's listener. In the legacy UI,
                // that opens the marketplace web view again for a marketplace category.
                if (binding.bTariff.isEnabled) {
                    if (FeatureFlags.isNewTariffsUi()) {
                        tariffsAdapter?.listener?.onTariffSelected(tariffsAdapter?.selectedTariff)
                    } else {
                        legacyTariffsAdapter?.listener?.onCategorySelected(legacyTariffsAdapter?.selectedCategory)
                    }
                }
            }
        })
        binding.bDetails.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                launch {
                    panelViewModel.onDetailsClick(requireContext())
                }
            }
        })
        panelViewModel.locationDetecting.distinctUntilChanged().observe(viewLifecycleOwner) {
            binding.rpvFrom.setDetectingLocation(it)
        }
        // Only the negative callback acts, and it accepts the new location. The address fills in
        // the dialog message.
        panelViewModel.locationChanged.observe(viewLifecycleOwner) { address ->
            val currentActivity = activity
            if (currentActivity != null && !currentActivity.isFinishing) {
                val askNewLocationDialog = AlertDialogFragment.newInstance(
                    object : AlertDialogFragment.EmptyListener() {
                        override fun onNegative(listenerId: Int) {
                            panelViewModel.acceptNewLocation()
                        }
                    },
                    null,
                    null,
                    getString(R.string.LocationWasChanged),
                    getString(R.string.SelectNewAddressInsteadOf, address),
                    getString(R.string.no_thanks_button),
                    getString(R.string.Yes),
                    null,
                    true,
                    0
                )
                askNewLocationDialog.show(childFragmentManager, "fragment_dialog")
            }
        }
        RoutePointsHelper.setup(
            requireActivity(),
            this,
            this,
            childFragmentManager,
            routePointLauncher,
            binding.rpvFrom,
            binding.rpvTo,
            routePointsViewModel,
            object : RoutePointsHelper.RoutePointsListener {
                override fun onPointClick(index: Int) {
                    analytics.trackPointClick(index)
                }

                override fun onPointRemoved(index: Int) {
                    analytics.trackPointRemoved(index)
                }

                override fun onRouteClick() {
                    panelAnalytics.trackRouteClick()
                }

                override fun onPointEdit(index: Int) {
                    analytics.trackPointEdit(panelViewModel.route.points.map { it.address }, index)
                }

                override fun onPointsOpened(fromPanel: Boolean) {
                    panelAnalytics.trackPointsOpened(fromPanel)
                }

                override fun onPointAdded() {
                    analytics.trackPointAdded()
                }

                override fun onPointsSwapped() {
                    analytics.trackPointsSwapped()
                }

                override fun onCommentChanged(index: Int, comment: String) {
                    analytics.trackComment(comment)
                }

                override fun onRouteOpened() {
                    analytics.trackRouteOpened(
                        panelViewModel.route.points.map { it.address },
                        panelViewModel.route.serviceRoutePoints,
                        "OrderPanelFragment"
                    )
                }
            }
        )
        // Until the flow observer delivers a value, the button uses the UNKNOWN flow, and the
        // click handler does nothing for it.
        updateFlowButtons(CreateOrderFlow.UNKNOWN)
        binding.bOrder.setPriceVisible(false)
        binding.bOrder.setCallbacks(object : PriceTextAccentButton.Callbacks {
            override fun onClick() {
                analytics.trackOrderClick()
                if (panelViewModel.operatorOnly.value == true) {
                    analytics.trackCallOperator()
                    showDeniedCreateOrderDialog(OrderPanelViewModel.DeniedOrderReason.OtherDeniedReason)
                } else {
                    // AGREEMENT_PANEL shows the agreement sheet first and creates the order from
                    // the sheet's callback. NORMAL and AGREEMENT_ON_MAIN create at once. Null or
                    // UNKNOWN does nothing.
                    when (createOrderFlowViewModel.flow.value) {
                        CreateOrderFlow.AGREEMENT_PANEL -> RentCarAgreementPanel.show(childFragmentManager) {
                            createOrderOrGoToLogin()
                        }
                        CreateOrderFlow.NORMAL,
                        CreateOrderFlow.AGREEMENT_ON_MAIN -> createOrderOrGoToLogin()
                        else -> Unit
                    }
                }
            }

            override fun onPriceClick() {
                val context = requireContext()
                analytics.trackPriceDetails(
                    context,
                    binding.bOrder.priceTitleText?.toString() ?: "",
                    binding.bOrder.getPriceHint()
                )
                val calculateDataset = panelViewModel.calculateDataset.value
                if (calculateDataset != null) {
                    // Details open only when the price is not loading and the dataset has price
                    // details. The sheet's button creates the order just like the order button.
                    val details = calculateDataset.takeIf {
                        !binding.bOrder.isPriceLoading() && !it.priceDetails.isNullOrEmpty()
                    }
                    if (details != null) {
                        // A null flow falls back to NORMAL for the sheet's button title.
                        val orderFlow = createOrderFlowViewModel.flow.value ?: CreateOrderFlow.NORMAL
                        val fragment = PriceDetailsDialog.newInstance(
                            { createOrderOrGoToLogin() },
                            details.priceInfo,
                            orderButtonTitle(orderFlow, requireContext(), getOrderParams(), getRentParams()).toString()
                        )
                        fragment.showSheet(childFragmentManager, "price_details")
                    }
                }
            }
        })
        // Switching to operator-only hides the price. Switching back only restores the flow title
        // here.
        panelViewModel.operatorOnly.distinctUntilChanged().observe(viewLifecycleOwner) { operatorOnly ->
            if (operatorOnly) {
                analytics.trackOperatorMode()
                binding.bOrder.setPriceVisible(false)
            }
            val title = if (operatorOnly) {
                getString(R.string.call_to_operator)
            } else {
                val flow = createOrderFlowViewModel.flow.value ?: CreateOrderFlow.NORMAL
                orderButtonTitle(flow, requireContext(), getOrderParams(), getRentParams())
            }
            binding.bOrder.setTitle(1, title)
        }
        panelViewModel.deniedCreateOrder.observe(viewLifecycleOwner) {
            showDeniedCreateOrderDialog(it!!)
        }
        binding.vJointTrips.setButtonClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                launch {
                    jointTripCoroutine()
                }
            }
        })
        binding.tvRentCarAgreement.movementMethod = null
        binding.tvRentCarAgreement.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                rentCarAgreementViewModel.openAgreement()
            }
        })
        rentCarAgreementViewModel.agreementUrl.observe(viewLifecycleOwner) {
            openRentCarAgreement(it!!, requireContext())
        }
        // Each flow value redraws the button title and the agreement text.
        createOrderFlowViewModel.flow.observe(viewLifecycleOwner) {
            updateFlowButtons(it)
        }
        // Both tariff datasets notify the panel view model after they are applied. Price or route
        // state that depends on the tariff can then follow the new selection.
        tariffsViewModel.categories.distinctUntilChanged().observe(viewLifecycleOwner) {
            applyCategoriesDataset(it)
            launch {
                panelViewModel.onTariffsUpdated()
            }
        }
        tariffsViewModel.tariffs.distinctUntilChanged().observe(viewLifecycleOwner) {
            applyTariffsDataset(it)
            launch {
                panelViewModel.onTariffsUpdated()
            }
        }
        tariffsViewModel.tariffsLoading.distinctUntilChanged().observe(viewLifecycleOwner) {
            setTariffsShimmerVisible(it)
        }
        panelViewModel.paymentLoading.distinctUntilChanged().observe(viewLifecycleOwner) {
            setPaymentShimmerVisible(it)
        }
        panelViewModel.paymentMethod.distinctUntilChanged().observe(viewLifecycleOwner) {
            updatePaymentMethod(it)
        }
        panelViewModel.orderDate.distinctUntilChanged().observe(viewLifecycleOwner) {
            updateDateButton(it.first, it.second)
        }
        // Loading shows the overlay and hides the tariff strip, and the reverse when it ends.
        panelViewModel.loading.distinctUntilChanged().observe(viewLifecycleOwner) {
            setLoadingVisible(it)
            setTariffsVisible(!it)
        }
        // A null pair hides the joint-trips summary and tracks nothing, with a count of 0.
        jointTripsViewModel.jointTrips.distinctUntilChanged().observe(viewLifecycleOwner) { pair ->
            updateSummary(pair != null, pair?.first ?: 0, pair?.second ?: false)
        }
        tariffsViewModel.detailsLoading.distinctUntilChanged().observe(viewLifecycleOwner) {
            setOrderButtonState(it)
        }
        panelViewModel.detailsCount.distinctUntilChanged().observe(viewLifecycleOwner) {
            setButtonCount(it)
        }
        panelViewModel.orderButtonVisible.distinctUntilChanged().observe(viewLifecycleOwner) {
            updateOrderButtonVisibility(it)
        }
        panelViewModel.priceLoading.distinctUntilChanged().observe(viewLifecycleOwner) {
            updateCallOperatorButton(it)
        }
        panelViewModel.calculateDataset.observe(viewLifecycleOwner) {
            analytics.showCalculation(it?.toStruct())
            applyPriceState(it)
        }
        panelViewModel.panelState.distinctUntilChanged().observe(viewLifecycleOwner) {
            applyPanelState(it)
        }
        // distinctUntilChanged drops a screen state equal to the one before it, so the same dialog
        // or message is not shown twice in a row.
        panelViewModel.screenState.distinctUntilChanged().observe(viewLifecycleOwner) {
            onUiEvent(it)
        }
        // The map camera is reset at once, while navigation is posted after the current frame. The
        // isViewActive check skips navigation if the view is gone by the time the post runs.
        panelViewModel.navigateNext.observe(viewLifecycleOwner) {
            resetMap()
            binding.clPanelContainer.post {
                if (isViewActive()) {
                    safeNavigate(findNavController(), OrderPanelFragmentDirections.openNextScreen())
                }
            }
        }
        // Nothing is launched if the launcher is not registered. A request that needs confirmation
        // opens the confirm-identity screen. Any other request, including null, opens the CPF
        // screen, with a null request counted as not required.
        panelViewModel.cpfRequired.observe(viewLifecycleOwner) { request ->
            val launcher = tariffErrorLauncher
            if (launcher != null) {
                val intent = if (request?.needsConfirmation == true) {
                    ConfirmIdentityActivity.createIntent(requireContext(), request)
                } else {
                    CPFActivity.createIntent(requireContext(), request?.isRequired() ?: false)
                }
                launcher.launch(intent)
            }
        }
        panelViewModel.identityRequired.observe(viewLifecycleOwner) {
            identityLauncher?.launch(IdentityActivity.createIntent(requireContext(), IdentityRequest.Source.Order))
        }
    }

    override fun createSnackbar(message: String?, duration: Int): Snackbar? {
        // The snackbar is anchored on the order button. While the button is displayed, the
        // snackbar is lifted by the button's measured height so that it sits above the button. If
        // the helper gives no snackbar, the base implementation is used.
        var snackbar = SnackbarHelper.make(binding.bOrder, message, duration)
        if (snackbar != null) {
            if (isDisplayed(binding.bOrder)) {
                snackbar.view.translationY = -1.0f * binding.bOrder.measuredHeight
            } else {
                snackbar.view.translationY = 0.0f
            }
        } else {
            snackbar = super.createSnackbar(message, duration)
        }
        return snackbar
    }

    /** Closes the address and route sheets opened over the panel, before another tab shows. */
    fun hideAddressPanel() {
        // Dismisses every DialogFragment child, not only address sheets. The AllowingStateLoss
        // variant also works after the state has been saved.
        childFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().forEach {
            it.dismissAllowingStateLoss()
        }
    }

    fun resetMap() {
        // Does nothing when no map fragment is attached under its tag.
        val fragment = childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName)
        if (fragment is OrderMapFragment) {
            fragment.resetCamera()
        }
    }

    override fun onDeepLink(action: String, uri: Uri?) {
        processDeepLink(action, uri)
    }

    override fun onAuth() {
        super.onAuth()
        // After login, the panel data is refreshed and then the route is reloaded, in that order,
        // inside one coroutine.
        launch {
            panelViewModel.refresh(requireContext())
            panelViewModel.reloadRoute(requireContext())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 991 is the request code passed to AutoResolveHelper in requestGooglePay.
        if (requestCode == 991) {
            launch {
                // Any result but RESULT_OK passes null payment data, so the view model also hears
                // about cancellations and failures.
                val paymentData = if (resultCode == Activity.RESULT_OK) data?.let { PaymentData.getFromIntent(it) } else null
                panelViewModel.onGooglePayResult(requireContext(), paymentData)
            }
        }
    }

    /**
     * Results that are not RESULT_OK only count as a cancelled address.
     */
    private fun onAddressResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            runWhenReady {
                val data = result.data
                val address = data?.getParcelableExtra<Address>("address")
                val servicePoint = data?.getParcelableExtra<ServicePoint>("service_point")
                // A missing "point" extra, or missing data, gives -1.
                val index = data?.getIntExtra("point", -1) ?: -1
                val points = panelViewModel.route.points
                // A plain address needs a valid point index. A service point is applied even with
                // index -1, with the address passed on possibly null. For example, point 2 with an
                // address updates the third route point. The route points are read before the
                // coroutine starts.
                if (index > -1 && address != null) {
                    launch {
                        routePointsViewModel.updatePoint(index, address, points)
                    }
                } else if (servicePoint != null) {
                    launch {
                        routePointsViewModel.updateServicePoint(index, servicePoint, address, points)
                    }
                } else {
                    panelAnalytics.trackAddressCancelled()
                }
            }
        } else {
            panelAnalytics.trackAddressCancelled()
        }
    }

    /**
     * Started through confirmLauncher. Only RESULT_OK data is passed on, once runWhenReady allows
     * it.
     */
    private fun onCardResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            runWhenReady {
                launch {
                    panelViewModel.onPaymentAccountResult(result.data)
                }
            }
        }
    }

    /**
     * Receives the login result. Success retries order creation, while cancelling leaves the panel
     * as it is.
     */
    private fun onErrorResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            launch {
                panelViewModel.createOrder(requireContext())
            }
        }
    }

    /**
     * On RESULT_OK, the panel data is refreshed.
     */
    private fun onRefreshResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            launch {
                panelViewModel.refresh(requireContext())
            }
        }
    }

    /**
     * Receives the result of the CPF and confirm-identity screens. Success shows the returned
     * message, and anything else refreshes the panel.
     */
    private fun onOrderCallbackResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            showMessage(result.data?.getStringExtra("message"), 0)
        } else {
            launch {
                panelViewModel.refresh(requireContext())
            }
        }
    }

    private fun onIdentityCheckResult(result: ActivityResult) {
        val resultCode = result.resultCode
        // A verified or confirmed identity retries order creation.
        if (resultCode == IdentityResult.Verified.code || resultCode == IdentityResult.Confirmed.code) {
            launch {
                panelViewModel.createOrder(requireContext())
            }
        } else if (resultCode != IdentityResult.Cancelled.code) {
            val message = result.data?.getStringExtra("message") ?: getString(R.string.ProgramErrorMsg)
            showMessage(message, 0)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The launchers are registered in onAttach because registerForActivityResult must be
        // called before the fragment is created.
        routePointLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onAddressResult(it)
        }
        confirmLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onCardResult(it)
        }
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onErrorResult(it)
        }
        rentCarAgreementLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onRefreshResult(it)
        }
        tariffErrorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onOrderCallbackResult(it)
        }
        identityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onIdentityCheckResult(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The binding must exist before setupViews. The map fragment is set up through
        // runWhenReady, and both view models are initialised after the observers are attached.
        binding = OrderPanelBinding.inflate(inflater, container, false)
        setupViews()
        runWhenReady { setupMapFragment() }
        tariffsViewModel.initialize(requireContext(), this)
        panelViewModel.initialize(requireContext(), this)
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        // The launchers registered in onAttach are unregistered here.
        routePointLauncher?.unregister()
        confirmLauncher?.unregister()
        rentCarAgreementLauncher?.unregister()
        tariffErrorLauncher?.unregister()
        identityLauncher?.unregister()
    }

    override fun onResume() {
        super.onResume()
        // The panel is refreshed on every resume, including after returning from the screens
        // started here.
        launch {
            panelViewModel.refresh(requireContext())
        }
    }

    override fun onStart() {
        super.onStart()
        // start and stop are paired with the fragment's visible lifecycle.
        panelViewModel.start()
    }

    override fun onStop() {
        super.onStop()
        panelViewModel.stop()
    }
}
