/*
 * Connects the order-service screen's views to its view models and handles the user's input.
 * setupObservers adds scroll, layout and lifecycle listeners, binds LiveData from
 * OrderServiceViewModel, OrderTariffsViewModel, CreateOrderFlowViewModel and other view models to
 * view updates, and wires clicks and text edits. Data moves one way. User actions call view model
 * methods such as selectOption, setComment, checkPromoCode and createOrder, and the resulting
 * state comes back through observers tied to viewLifecycleOwner. Most of those streams pass
 * through distinctUntilChanged, so an equal repeated value does not redraw the screen. binding,
 * orderInputsAnalytics and the launchers must be set before setupObservers runs, because every
 * listener reads them.
 */
package com.priravik.priravik.feature.order_service

import adapters.RoutePointsController
import agreement.AgreementPanelFragment
import analytics.OrderInputsAnalytics
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.priravik.base.R
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.cpf.ConfirmIdentityActivity
import com.priravik.priravik.feature.identity.IdentityActivity
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.main.MenuVisibilityView
import com.priravik.priravik.feature.options.OptionsListView
import com.priravik.priravik.feature.route.RoutePointsHelper
import com.priravik.priravik.ui.widgets.PriceTextAccentButton
import com.priravik.tools.AbsTextWatcher
import com.priravik.tools.ui.PaddingItemDecoration
import config.ConfigKey
import createorderflow.CreateOrderFlow
import createorderflow.parseCreateOrderFlowToPlace
import createorderflow.showToast
import databinding.OrderServiceBinding
import dialogs.MessageDialogFragment
import extensions.makeGone
import extensions.makeInvisible
import extensions.makeVisible
import extensions.setBottomPadding
import extensions.setVisible
import extensions.setupNavigation
import kotlinx.coroutines.launch
import com.priravik.priravik.struct.IdentityRequirements
import app.model.Option
import pricedetails.PriceDetailsFragment
import priceinfo.PriceInfoFragment
import shimmer.applyShimmer
import textwatchers.DebounceTextWatcher
import ui.DebouncedClickListener
import ui.ToolbarHost
import utils.OrderUtils
import utils.dpToPx

/**
 * Also a BackPressHandler. The shown part only sets up views and subscriptions in setupObservers.
 */
class OrderServiceFragment : OrderServiceFragmentBase(), BackPressHandler {

    companion object

    /**
     * This is lateinit, so it must be assigned before setupObservers runs. Any earlier read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: OrderServiceBinding

    /**
     * addressLauncher is passed to both route-point helpers as it is when setupObservers runs. If
     * it is still null then, the helpers receive null.
     */
    private var addressLauncher: ActivityResultLauncher<Intent>? = null
    private var contactLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Holds the controller returned by setupRoutePointsList. It stays null until setupObservers
     * runs.
     */
    private var routePointsController: RoutePointsController? = null

    /**
     * Must be assigned before the first promo-code edit. The promo text watcher reads it on every
     * change, and an unset lateinit throws.
     */
    lateinit var orderInputsAnalytics: OrderInputsAnalytics

    /**
     * viewModels() scopes each of these to this fragment and creates it lazily on first access.
     * The instances outlive view recreation but are not shared with the activity.
     */
    private val createOrderViewModel: CreateOrderFlowViewModel by viewModels()
    private val orderTariffsViewModel: OrderTariffsViewModel by viewModels()
    private val orderServiceViewModel: OrderServiceViewModel by viewModels()

    /**
     * Kept in a field so the exact same instance can be removed on ON_DESTROY. A lambda written
     * inline at the add call could not be removed later.
     */
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        onContentScrolled()
    }

    private fun setupObservers() {
        binding.root.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
        // Called once by hand so any scroll-dependent state is applied at setup, before the user
        // has scrolled.
        scrollChangedListener.onScrollChanged()

        // Both route point views start a layout transition on the content container just before
        // their layout changes, so those changes animate. If the container is not a ViewGroup, the
        // safe cast passes null.
        binding.content.rpvFrom.setPreLayoutChangesListener {
            beginLayoutTransition(binding.content.contentContainer as? ViewGroup)
        }

        binding.content.rpvTo.setPreLayoutChangesListener {
            beginLayoutTransition(binding.content.contentContainer as? ViewGroup)
        }

        orderServiceViewModel.routePointsCount.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            onRoutePointCountChanged(it)
        })

        // Asks the user whether to switch to the changed location. The first callback given to the
        // dialog calls useNewLocation. Nothing is shown when the activity is null or finishing.
        orderServiceViewModel.changedLocation.observe(viewLifecycleOwner, Observer { address ->
            activity?.also {
                if (!it.isFinishing) {

                    val fragmentDialog = MessageDialogFragment.newInstance(
                            { orderServiceViewModel.useNewLocation() },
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
                    // Shown on childFragmentManager, so the dialog belongs to this fragment rather
                    // than the activity.
                    fragmentDialog.show(childFragmentManager, "fragment_dialog")
                }
            }
        })

        // run makes setupRoutePoints callable without a qualifier. This call wires the from and to
        // point views, and each callback only forwards the event to analytics.
        RoutePointsHelper.run {
            setupRoutePoints(requireActivity(), this@OrderServiceFragment, this@OrderServiceFragment,
                    childFragmentManager, addressLauncher, binding.content.rpvFrom, binding.content.rpvTo,
                    jointTripsViewModel,
                    object : RoutePointsHelper.Callbacks {
                        override fun onPointClick(index: Int) {
                            analytics.trackPointClick(index)
                        }

                        override fun onPointSearchClick(index: Int) {
                            analytics.trackPointSearchClick(index)
                        }

                        override fun onMyLocationClick() {
                            panelAnalytics.trackMyLocationClick()
                        }

                        override fun onPointRemove(index: Int) {
                            // Points are read from routeState when the removal happens and reduced
                            // to the bare point values before tracking.
                            val points = orderServiceViewModel.routeState.points
                                            .map { rp -> rp.point }
                            analytics.trackPointRemove(points, index)
                        }


                        override fun onMapClick(fromPanel: Boolean) {
                            panelAnalytics.trackMapClick(fromPanel)
                        }

                        override fun onRouteExpand() {
                            analytics.trackRouteExpand()
                        }

                        override fun onRouteCollapse() {
                            analytics.trackRouteCollapse()
                        }

                        override fun onCommentChange(index: Int, comment: String) {
                            analytics.trackCommentChange(comment)
                        }

                        override fun onPointsReorder() {
                            val points = orderServiceViewModel.routeState
                                            .points
                                            .map { it.point }
                            // Reorder tracking also receives the route extras and a fixed source
                            // tag naming this fragment.
                            analytics.trackPointsReorder(points, orderServiceViewModel.routeState.routeExtras, "OrderServiceFragment")
                        }
                    })
        }


        // A second route setup for the service point list. It overrides only three callbacks and
        // leaves the rest as the Callbacks interface defines them. Its map click goes to
        // serviceAnalytics, while the first setup sends it to panelAnalytics.
        routePointsController = RoutePointsHelper.setupRoutePointsList(requireActivity(), this@OrderServiceFragment, this@OrderServiceFragment,
                childFragmentManager, addressLauncher, binding.content.serviceRoutePoints, jointTripsViewModel,
                object : RoutePointsHelper.Callbacks {
                    override fun onAddPointClick() {
                        analytics.trackAddPointClick()
                    }

                    override fun onPointRemove(index: Int) {
                        val points = orderServiceViewModel.routeState.points
                                        .map { rp -> rp.point }
                        analytics.trackPointRemove(points, index)
                    }


                    override fun onMapClick(fromPanel: Boolean) {
                        serviceAnalytics.trackServiceMapClick()
                    }
                })

        // rentCar!! throws if a null value is posted. Each branch sets the same group of views:
        // toolbar, content switch, details button, spacer and footer padding.
        orderServiceViewModel.rentCarMode.observe(viewLifecycleOwner, Observer { rentCar ->
            if (rentCar!!) {
                (requireActivity() as? ToolbarHost)?.run {
                    setFullScreen(true)
                    setToolbarElevation(0f)
                }
                binding.toolbarLayout.root.makeInvisible()
                binding.toolbarDivider.makeInvisible()
                binding.content.orderContent.setVisible(false)
                binding.content.rentCarContent.setVisible(true)
                binding.bottomPanel.bDetails.makeVisible()
                binding.bottomPanel.detailsSpace.makeVisible()
                // In rent-car mode the footer's bottom padding equals the toolbar_height dimension
                // converted to an Int. For example, 56.0f becomes 56 px.
                binding.bottomPanel.clFooter.setBottomPadding(requireContext().resources.getDimension(R.dimen.toolbar_height).toInt())
                (requireActivity() as? MenuVisibilityView)?.updateMenuVisibility(true, false)
            } else {
                (requireActivity() as? ToolbarHost)?.setFullScreen(false)
                binding.toolbarLayout.root.makeVisible()
                binding.content.rentCarContent.setVisible(false)
                binding.content.orderContent.setVisible(true)
                binding.bottomPanel.bDetails.makeGone()
                binding.bottomPanel.detailsSpace.makeGone()
                // Clears the extra footer padding when leaving rent-car mode.
                binding.bottomPanel.clFooter.setBottomPadding(0)
                (requireActivity() as? MenuVisibilityView)?.updateMenuVisibility(false, false)
            }
        })

        // Loading state is forwarded only when it differs from the previous value.
        loadingViewModel.loadingState.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            onLoadingStateChanged(it)
        })

        // Every lifecycle event of the view is forwarded, with a fresh requireContext, to both the
        // price data holder and the view model.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            orderPriceDataHolder.handleLifecycleEvent(requireContext(), event)
            orderServiceViewModel.onLifecycleEvent(requireContext(), event)
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Removes the scroll listener added at setup so the destroyed view's tree no
                // longer calls back into this fragment.
                binding.root.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
            }
        })


        // The footer's full height becomes the bottom padding of the content
        fun calcAdditionalPadding() {
            // For example, a footer measured at 120px (padding included) with 8px top and bottom
            // margins gives 120 + 8 + 8 = 136px. A missing MarginLayoutParams
            // counts as zero margins.
            binding.content.contentContainer.setBottomPadding(binding.bottomPanel.clFooter.measuredHeight +
                    (binding.bottomPanel.clFooter.layoutParams.run { (this as? ViewGroup.MarginLayoutParams)?.topMargin }
                            ?: 0) +
                    (binding.bottomPanel.clFooter.layoutParams.run { (this as? ViewGroup.MarginLayoutParams)?.bottomMargin }
                            ?: 0))
        }

        // measuredHeight is reliable only if the footer has been laid out and has no pending
        // layout. Otherwise the padding is computed after the next layout pass.
        if (binding.bottomPanel.clFooter.isLaidOut && !binding.bottomPanel.clFooter.isLayoutRequested) {
            calcAdditionalPadding()
        } else {
            binding.bottomPanel.clFooter.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int,
                                            bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself first, so the padding is computed once. Later
                    // changes to the footer's size do not update it.
                    v.removeOnLayoutChangeListener(this)
                    calcAdditionalPadding()
                }
            })
        }

        binding.toolbarLayout.toolbar.setupNavigation(requireContext())
        // Replaces any navigation click behavior with onNavigationClick.
        binding.toolbarLayout.toolbar.setNavigationOnClickListener {
            onNavigationClick()
        }

        // Categories are redrawn only when the list value changes.
        orderServiceViewModel.categories.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            showCategories(it)
        })

        // One listener serves both option lists. It records the change in analytics and then
        // selects the option in the view model.
        val optionChangeListener = object : OptionsListView.OptionChangedListener {
            override fun onOptionChanged(option: Option) {
                serviceAnalytics.trackOptionChange(option)
                orderServiceViewModel.selectOption(option)
            }
        }

        binding.content.optionsList.setOptionChangedListener(optionChangeListener)
        binding.content.extraOptionsList.setOptionChangedListener(optionChangeListener)

        // Comment text reaches setComment through a DebounceTextWatcher built with 1000L, inside a
        // coroutine started with this fragment's launch.
        binding.content.inputs.etComment.addTextChangedListener(DebounceTextWatcher(1000L, null) { text ->
            launch { orderServiceViewModel.setComment(text) }
        })
        binding.content.inputs.etComment.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onCommentFocusChanged(view, hasFocus)
        }

        // This debounced watcher ignores the text and only triggers checkPromoCode.
        binding.content.inputs.tvPromoCode.addTextChangedListener(DebounceTextWatcher(1000L, null) { _ ->
            launch { orderServiceViewModel.checkPromoCode() }
        })
        // A second, undebounced watcher sends every promo-code change to orderInputsAnalytics.
        binding.content.inputs.tvPromoCode.addTextChangedListener(object : AbsTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                orderInputsAnalytics.onTextEntered(s.toString())
            }
        })

        // The promo button shows only when the remote config flag is true. A null value counts as
        // false and hides it.
        binding.content.inputs.bPromoCode.setVisible(remoteConfig.getBoolean(ConfigKey.PromoCodeButton) ?: false)
        binding.content.inputs.bPromoCode.setOnClickListener {
            onPromoCodeClick()
        }

        binding.content.inputs.tilComment.makeVisible()
        binding.content.inputs.tilComment.setEndIconOnClickListener {
            onCommentEndIconClick()
        }

        // Like the details, payment and order-time buttons below, this button uses a
        // DebouncedClickListener with 1000L, and each accepted click runs its opener in a
        // coroutine.
        binding.bottomPanel.bOptions.setButtonClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                launch { openOrderOptions() }
            }
        })

        binding.bottomPanel.bDetails.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                launch { openOrderDetails() }
            }
        })

        // Applies a shimmer effect to the details and payment placeholders.
        applyShimmer(binding.bottomPanel.bDetailsShimmer, requireContext())
        applyShimmer(binding.bottomPanel.bPaymentShimmer, requireContext())

        binding.bottomPanel.bPayment.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                launch { openPaymentMethods() }
            }
        })

        binding.bottomPanel.bOrderTime.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                launch { openOrderTime() }
            }
        })

        // A limit of zero for view type 0 means category item views are never kept in the pool for
        // reuse, so each is built fresh.
        binding.bottomPanel.rvCategories.recycledViewPool.setMaxRecycledViews(0, 0)
        setupCategoriesList(binding.bottomPanel.rvCategories)
        binding.bottomPanel.rvCategories.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Paddings are converted from dp to px. For example, 16 dp on a density-2 screen becomes
        // 32 px.
        binding.bottomPanel.rvCategories.addItemDecoration(PaddingItemDecoration(1, dpToPx(requireContext(), 16), dpToPx(requireContext(), 16)))

        binding.bottomPanel.categoriesShimmer.root.apply {
            fillPlaceholders(3, 5, binding.bottomPanel.categoriesShimmer.shimmerContainer)
        }
        // The shimmer placeholders are laid out horizontally to match the horizontal category
        // list.
        binding.bottomPanel.categoriesShimmer.shimmerContainer.orientation = LinearLayout.HORIZONTAL

        // Shows UNKNOWN content until the createOrderFlow observer delivers a real flow.
        setCreateOrderContent(CreateOrderFlow.UNKNOWN)

        // The create button starts without a progress indicator. setButtonState later follows
        // createOrderLoading.
        binding.bottomPanel.bCreateOrder.showProgress(false)
        binding.bottomPanel.bCreateOrder.setCallbacks(object : PriceTextAccentButton.Callbacks {
            override fun onButtonClick() {
                analytics.trackCreateOrderClick()

                // Checks run in a fixed order: authorization, then loading, then the flow.
                // Authorization is requested before any loading state or flow is considered.
                if (OrderUtils.needsAuthorization(appSettings)) {
                    orderServiceViewModel.requestAuthorization()
                    return
                }

                // The safe cast means a null or non-Boolean value counts as not loading, and the
                // click goes on to the flow check.
                if (orderServiceViewModel.createOrderLoading.value as? Boolean == true) {
                    analytics.trackCreateOrderWhileLoading()

                    onCreateOrderWhileLoading()
                    return
                }

                // UNKNOWN does nothing. A null flow value, such as one never set, falls through to
                // else and creates the order directly.
                when (createOrderViewModel.createOrderFlow.value as? CreateOrderFlow) {
                    CreateOrderFlow.UNKNOWN -> {

                    }

                    CreateOrderFlow.AGREEMENT_PANEL -> {
                        // The order is created only through the agreement panel's callback.
                        AgreementPanelFragment.show(childFragmentManager) { createOrder() }
                    }

                    else -> {
                        createOrder()
                    }
                }
            }

            override fun onPriceClick() {
                // If the price title is null, an empty string is tracked.
                analytics.trackPriceClick(requireContext(), binding.bottomPanel.bCreateOrder.priceTitleText?.toString()
                        ?: "", binding.bottomPanel.bCreateOrder.hasFixedPrice())

                // Price details open only when the button is not showing progress and the price
                // data has at least one item. Null price data opens nothing. A null flow is
                // treated as NORMAL when working out the place.
                orderServiceViewModel.priceData
                        .value
                        ?.takeIf { !binding.bottomPanel.bCreateOrder.isProgressShown() && !it.items.isNullOrEmpty() }
                        ?.let { priceData ->
                            PriceDetailsFragment.newInstance(
                                    { createOrder() },
                                    priceData.details,
                                    ((createOrderViewModel.createOrderFlow
                                            .value as? CreateOrderFlow) ?: CreateOrderFlow.NORMAL)
                                            .parseCreateOrderFlowToPlace(requireContext(), appSettings, userProfile)
                            )
                                    .show(childFragmentManager, "price_details")
                        }
            }

        })

        // Clearing movementMethod turns off link-click handling in the terms text, so taps reach
        // the debounced click listener below.
        binding.bottomPanel.tvTerms.movementMethod = null
        binding.bottomPanel.tvTerms.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                termsViewModel
                        .openTerms()
            }
        })

        messagesViewModel.toastMessage
                .observe(viewLifecycleOwner, Observer {
                    // it!! throws if a null toast message is posted.
                    showToast(it!!, requireContext())
                })

        // Every flow value, including repeats, goes to setCreateOrderContent.
        createOrderViewModel.createOrderFlow.observe(viewLifecycleOwner, Observer(::setCreateOrderContent))

        // message!! throws if a null message resource is posted.
        orderServiceViewModel.messageRes.observe(viewLifecycleOwner, Observer { message ->
            showMessage(message!!)
        })

        // The tariff observers that follow each pass on only changed values, to the matching
        // button and title updates.
        orderTariffsViewModel.createOrderAvailable.distinctUntilChanged().observe(viewLifecycleOwner, Observer { isAvailable ->
            onCreateOrderAvailabilityChanged(isAvailable)
        })

        orderServiceViewModel.promoMessageId.distinctUntilChanged().observe(viewLifecycleOwner, Observer { promoId ->
            updatePriceWithPromoMessages(promoId)
        })

        orderTariffsViewModel.orderWithoutDate.distinctUntilChanged().observe(viewLifecycleOwner, Observer { shouldHappenWithoutDate ->
            setCreateOrderTitles(shouldHappenWithoutDate)
        })

        orderTariffsViewModel.buttonAppearance.distinctUntilChanged().observe(viewLifecycleOwner, Observer { whatToDo ->
            setTitleAndColor(whatToDo)
        })

        orderTariffsViewModel.tariffsState.distinctUntilChanged().observe(viewLifecycleOwner, Observer { state ->
            onTariffsStateChanged(state)
        })

        // Button progress follows createOrderLoading, the same value the create click checks
        // before ordering.
        orderServiceViewModel.createOrderLoading.distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer { loading ->
                    setButtonState(loading)
                })

        orderServiceViewModel.changedRoutePoint.distinctUntilChanged().observe(viewLifecycleOwner, Observer { point ->
            onRoutePointChanged(point)
        })

        // An error equal to the previous one is not handled again because of distinctUntilChanged.
        orderServiceViewModel
                .createOrderError
                .distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer {
                    handleCreateOrderError(it)
                })

        orderServiceViewModel.errorStatus.distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer { error ->
                    showErrorStatus(error)
                })

        orderServiceViewModel.createOrderPreloading.distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer { enabled ->
                    onCreateOrderPreloadingChanged(enabled)
                })

        // Order state, service visibility, current order, picked option and payment state each
        // pass on only changed values to their handler.
        orderServiceViewModel.createOrderState.distinctUntilChanged().observe(viewLifecycleOwner, Observer { data ->
            onCreateOrderStateChanged(data)
        })

        orderServiceViewModel.serviceListVisible.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            onServiceListVisibilityChanged(it)
        })

        orderServiceViewModel.currentOrder.distinctUntilChanged().observe(viewLifecycleOwner, Observer { order ->
            onCurrentOrder(order)
        })

        orderServiceViewModel.pickedOption.distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer { state ->
                    onOptionPicked(state)
                })

        orderServiceViewModel.paymentFeatureState.distinctUntilChanged().observe(viewLifecycleOwner, Observer { state ->
            onPaymentFeatureStateChanged(state)
        })

        // This stream is not filtered. Each post, even one equal to the last, is tracked with the
        // current routeParams and then rendered.
        orderServiceViewModel.priceData.observe(viewLifecycleOwner, Observer { data ->
            analytics.trackPriceUpdate(orderServiceViewModel.routeState.routeParams)
            onPriceDataChanged(data)
        })

        orderServiceViewModel.servicesVisibility.distinctUntilChanged().observe(viewLifecycleOwner, Observer { state ->
            onServicesVisibilityChanged(state)
        })

        orderServiceViewModel.services.distinctUntilChanged().observe(viewLifecycleOwner, Observer { services ->
            onServicesChanged(services)
        })

        // Confirmation is launched only when needsConfirmation is true. Otherwise, including when
        // identity is null, CPFActivity is launched, with isOptional defaulting to false. Nothing
        // launches if routeLauncher is null.
        orderServiceViewModel.identityRequired.observe(viewLifecycleOwner, Observer { identity ->
            routeLauncher?.launch(
                    if (identity?.needsConfirmation == true) {
                        ConfirmIdentityActivity.newIntent(requireContext(), identity)
                    } else {
                        CPFActivity.newIntent(requireContext(), identity?.isOptional ?: false)
                    }
            )
        })

        orderServiceViewModel.agentIdentityRequired.observe(viewLifecycleOwner, Observer {
            // Agent identity goes through paymentLauncher with the FOR_AGENTS requirement. If that
            // launcher is null, nothing launches.
            paymentLauncher?.launch(IdentityActivity.newIntent(requireContext(), IdentityRequirements.Requirement.Type.FOR_AGENTS))
        })

        orderServiceViewModel.priceInfoRequested
                .observe(viewLifecycleOwner, Observer {
                    // Uses the same "price_details" tag as the price-details fragment, and its
                    // callback also calls createOrder.
                    PriceInfoFragment.newInstance({ createOrder() }, null).show(childFragmentManager, "price_details")
                })

    }


}
