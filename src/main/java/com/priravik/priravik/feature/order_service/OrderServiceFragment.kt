/*
 * Runs the service order form: it inflates the order binding, feeds LiveData from several view
 * models into view updates, and turns taps, typing and activity results back into view-model
 * calls, mostly inside launched coroutines. Setup has a fixed order: onAttach registers the result
 * launchers, then onCreateView inflates the binding, calls setupObservers, binds the tariffs view
 * model and initializes the order view model. ScreenState and OrderDialogEvent values are sent to
 * dialogs, sheets and launchers, and deep-link actions go through processDeepLink, which posts
 * retries while the view is inactive or its condition is false. For a non-empty order the status
 * bar style is changed in onCreateView and undone in onDestroyView. The scroll listener is
 * attached only between onResume and onPause.
 */
package com.priravik.priravik.feature.order_service

import javax.inject.Inject
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import extensions.isVisible
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import services.OrderServiceAdapter
import app.analytics.AddressPanelTracker
import app.analytics.ContactOptionAnalytics
import app.analytics.OrderPanelTracker
import app.analytics.OrderScreenView
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.order.CreateOrderFlowViewModel
import com.priravik.priravik.feature.order.OrderJointTripsViewModel
import com.priravik.priravik.feature.order.OrderTariffsViewModel
import com.priravik.priravik.feature.order.rent_car_agreement.RentCarAgreementViewModel
import com.priravik.priravik.feature.route.OrderRoutePointsViewModel
import com.priravik.priravik.feature.tariffs.TariffCategoriesAdapter
import app.databinding.OrderServiceBinding
import app.dialog.ExtraOptionsDialog
import app.ext.getPaymentMethodIcon
import app.ext.getPaymentMethodName
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import androidx.appcompat.widget.Toolbar
import app.model.OrderOption
import app.model.OrderState
import app.model.ScreenState
import com.priravik.priravik.feature.order.CreateOrderFlow
import com.priravik.priravik.feature.order.DeniedCreateOrderDialog
import app.text.OrderTextFormatter
import orderflow.OrderParams
import agreement.openRentCarAgreement
import orderflow.RentParams
import rentcar.RentCarAgreementHost
import app.payment.PaymentMethod
import app.ui.routelist.RoutePointsAdapter
import app.ui.routelist.RoutePointsAdapter as RoutePointsController
import rentcar.RentCarAgreementSheet as AgreementPanelFragment
import app.analytics.PromoAnalytics as OrderInputsAnalytics
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.LiveData
import android.widget.FrameLayout
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import androidx.lifecycle.map
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.cpf.ConfirmIdentityActivity
import com.priravik.priravik.feature.identity.IdentityActivity
import com.priravik.priravik.feature.main.MenuVisibilityView
import com.priravik.priravik.feature.options.OptionsListView
import com.priravik.priravik.feature.route.RoutePointsHelper
import com.priravik.priravik.ui.widgets.PriceTextAccentButton
import com.priravik.tools.AbsTextWatcher
import com.priravik.tools.ui.PaddingItemDecoration
import config.ConfigKey
import createorderflow.parseCreateOrderFlowToPlace
import createorderflow.showToast
import app.dialog.AlertDialogFragment as MessageDialogFragment
import extensions.makeGone
import extensions.makeInvisible
import extensions.makeVisible
import extensions.setBottomPadding
import extensions.setVisible
import com.priravik.priravik.feature.order_service.setupNavigation
import com.priravik.priravik.struct.IdentityRequirements
import app.model.Option
import app.pricedetails.PriceDetailsDialog as PriceDetailsFragment
import app.pricedetails.PriceDetailsDialog as PriceInfoFragment
import shimmer.applyShimmer
import watchers.DebouncedTextWatcher as DebounceTextWatcher
import listeners.DebouncedClickListener
import ui.ToolbarHost
import utils.OrderUtils
import extensions.dpToPx
import android.provider.ContactsContract
import com.google.android.material.snackbar.Snackbar
import extensions.hide
import extensions.show
import app.model.CategoriesDataset
import app.model.OrderPriceData
import app.model.OrderTariffsDataset
import app.model.RoutePoint
import com.priravik.priravik.feature.order_service.formatOrderButtonText
import app.ui.routelist.RoutePointItem
import app.ui.routelist.RoutePointOptions
import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.priravik.priravik.feature.identity.IdentityResult
import com.priravik.priravik.feature.login.LoginActivity
import app.dialog.AlertDialogFragment
import app.dialog.BaseDialogFragment
import app.model.CalculateDataset
import app.model.Order2
import app.model.DriverAddress
import navigation.ActivityNavigator
import app.notification.UiUtils
import androidx.recyclerview.widget.RecyclerView
import com.priravik.priravik.extensions.clickNow
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import models.OrderServiceEvent
import app.model.Tariff
import app.model.TariffCategory
import utils.createIntent
import androidx.lifecycle.ViewModelProvider
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.google.android.gms.wallet.AutoResolveHelper
import app.dialog.InputDialog
import extensions.loadImage
import googlepay.GooglePayHelper
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.android.gms.wallet.PaymentData
import com.priravik.priravik.extensions.runOnLifecycleEvent
import com.priravik.tools.MiUiHelper
import extensions.isDisplayed
import app.notification.AppSettings
import app.notification.SnackbarHelper

/**
 * Many private members further down are one-line aliases that forward to each other, so a handler
 * often passes through two or three names before it reaches the code that acts. Follow each name
 * to its definition before you change what a call does.
 */
class OrderServiceFragment : OrderServiceFragmentBase(), BackPressHandler {

    /**
     * Assigned in onCreateView before setupObservers runs. Any handler that fires before
     * onCreateView, or after the view is destroyed while the fragment still holds the old binding,
     * works on whatever binding is set at that moment.
     */
    internal lateinit var binding: OrderServiceBinding

    /**
     * The owner is the parent fragment when there is one, so the parent and its other children
     * share this instance. orderRoutePointsViewModel further down is owned by this fragment
     * itself, so it is a different instance whenever a parent exists.
     */
    private val routePointsViewModel: OrderRoutePointsViewModel by viewModels(ownerProducer = { parentFragment ?: this }, factoryProducer = { defaultViewModelProviderFactory })
    /**
     * Same view-model class and same owner as orderJointTripsViewModel. ViewModelProvider's
     * default key is the class name, so both delegates return one shared instance.
     */
    internal val jointTripsViewModel: OrderJointTripsViewModel by viewModels()
    /**
     * Same class and owner as orderTariffsViewModel, so both names refer to one instance. Tariff
     * dialogs use this name and the observers use the other.
     */
    private val tariffsViewModel: OrderTariffsViewModel by viewModels()

    private val rentCarAgreementViewModel: RentCarAgreementViewModel by viewModels()

    /**
     * The same instance as createOrderViewModel, because the class and the owner are the same. The
     * button text reads orderType through this name, and the click handler reads createOrderFlow
     * through the other.
     */
    private val createOrderFlowViewModel: CreateOrderFlowViewModel by viewModels()
    /**
     * The main order view model. It is also reached as viewModel, loadingViewModel,
     * messagesViewModel, deliveryViewModel and orderPriceDataHolder's calls, and from outside
     * through the companion and top-level getters.
     */
    internal val orderServiceViewModel: OrderServiceViewModel by viewModels()

    /**
     * Public accessor for callers outside the module. The property itself is internal.
     */
    fun getOrderServiceViewModel(): OrderServiceViewModel = orderServiceViewModel

    /**
     * Registered in onAttach. Its result goes to onPhonePicked, which writes the picked contact's
     * phone number into the content phone input.
     */
    internal var contactLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Launches the agent identity screen. Its result is handled by onPaymentResult, not
     * onIdentityResult.
     */
    private var paymentLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Exposed as routeLauncher for the identity screens. Its results go to onIdentityResult.
     */
    private var paymentLauncher2: ActivityResultLauncher<Intent>? = null

    /**
     * Passed to both RoutePointsHelper setups so address searches come back through
     * onRoutePointResult. It must be registered before setupObservers reads it, which onAttach
     * guarantees.
     */
    internal var addressLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Used for login from several places (the create button, openLogin, requestAuthorization,
     * getTariffLauncher). An OK result makes onOrderResult run the order query again.
     */
    private var loginLauncher: ActivityResultLauncher<Intent>? = null

    private var dateLauncher: ActivityResultLauncher<Intent>? = null

    private var optionsLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Set by setupRoutePointsList inside setupObservers. Until then every use goes through ?. and
     * does nothing. For focusPoint, a null result counts as failure and shows the
     * empty-meeting-point message.
     */
    private var routePointsController: RoutePointsAdapter? = null

    /**
     * Kept as one instance so that onPause can remove exactly the listener onResume added. Each
     * scroll recomputes the toolbar alpha and shadow.
     */
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener { updateToolbarState() }
    
    /**
     * Created by setupListAdapter only when the new-tariffs flag is on. Otherwise it stays null
     * and every services call on it is skipped.
     */
    private var pickerDelegate: OrderServiceAdapter? = null

    /**
     * Created by setupListAdapter only when the new-tariffs flag is off. The deep-link tariff
     * selection reaches its callback, so that path does nothing when this is null.
     */
    private var categoriesAdapter: TariffCategoriesAdapter? = null

    /**
     * Screen analytics. It is also exposed as orderFormScreenView and, under a JVM-renamed getter,
     * to outside callers.
     */
    @Inject
    lateinit var analytics: OrderScreenView

    @Inject
    lateinit var addressPanelTracker: AddressPanelTracker

    @Inject
    lateinit var contactOptionAnalytics: ContactOptionAnalytics

    @Inject
    lateinit var orderPanelTracker: OrderPanelTracker

    /**
     * Index 0 gives an action snackbar whose "specify" button tries to focus route point 0. Any
     * other index shows only the generic empty-meeting-point text and drops value.text. For
     * example, IndexedText(msg, 0) shows msg with the button, while IndexedText(msg, 2) shows the
     * generic text.
     */
    private fun showMeetingPoint(value: ScreenState.IndexedText) {
        val index = value.index
        if (index == 0) {
            showActionSnackbar(value.text?.toString(), getString(R.string.specify), View.OnClickListener { view -> onMeetingPointClick(view) }, 0)
        } else {
            showSnackbar(getString(R.string.meeting_point_empty), 0)
        }
    }

    /**
     * Does nothing once the view is inactive. If focusing point 0 fails, or there is no route
     * controller yet, it falls back to the same empty-meeting-point snackbar.
     */
    private fun onMeetingPointClick(view: View?) {
        if (isViewActive()) {
            if (routePointsController?.focusPoint(0) != true) {
                showSnackbar(getString(R.string.meeting_point_empty), 0)
            }
        }
    }

    /**
     * Section 1 of the call button gets the operator text when the first-point LiveData is exactly
     * true. When it is null or false, the text comes from the current flow and the order and rent
     * configs.
     */
    private fun updateFlowButtons(flow: CreateOrderFlow) {
        val hasOrderPoints = orderServiceViewModel.hasFirstPointLiveData.value
        if (hasOrderPoints != null && hasOrderPoints) {
            binding.content.callButton.setSectionCharText(1, getString(R.string.call_to_operator))
        } else {
            binding.content.callButton.setSectionCharText(1, OrderTextFormatter.getFlowButtonText(flow, requireContext(), getOrderFlowConfig(), getRentCarConfig()))
        }
        // The rent-car agreement line is shown only for AGREEMENT_ON_MAIN. Its text is rebuilt
        // from getRentCarConfig on every call, whether or not it is visible.
        binding.content.tvRentCarAgreement.apply {
            isVisible = flow == CreateOrderFlow.AGREEMENT_ON_MAIN
            text = OrderTextFormatter.getRentCarAgreementText(getRentCarConfig())
        }
    }

    /**
     * Returns early when there is no activity or the activity is finishing, and when the options
     * are null or empty, so an empty dialog never opens.
     */
    private fun showExtraOptions(value: ScreenState.Options2) {
        activity?.takeUnless { it.isFinishing } ?: return
        if (value.options.isNullOrEmpty()) return
        ExtraOptionsDialog.newInstance(
            object : ExtraOptionsDialog.ListenerAdapter() {
                override fun onPositiveClick(instance: ExtraOptionsDialog, listenerId: Int) {
                    // Both calls run in one coroutine in sequence, so the order reload sees the
                    // options that were just stored.
                    launch {
                        orderServiceViewModel.setCallOptions(instance.getSelectedOptions())
                        updateOrderInformation()
                    }
                }

                // Cancel closes the dialog without storing the selection.
                override fun onNegativeClick(instance: ExtraOptionsDialog, listenerId: Int) {
                    instance.dismiss()
                }

                override fun onNeutralClick(instance: ExtraOptionsDialog, listenerId: Int) {
                    instance.dismiss()
                }

            },
            getString(R.string.ExtraOptions),
            null,
            null,
            getString(R.string.Ok),
            getString(R.string.Cancel),
            null,
            value.options as ArrayList<OrderOption>,
            0
        ).showDialog(childFragmentManager, "fragment_dialog")
    }

    /**
     * The icon depends only on the raw value. A null or empty raw date selects ic_time, and any
     * other value selects ic_time_later. The label is always the display string.
     */
    private fun updateDateTime(dateForDisplay: String, rawDate: String?) {
        if (rawDate.isNullOrEmpty()) {
            binding.content.dateButton.setIconResource(R.drawable.ic_time)
        } else {
            binding.content.dateButton.setIconResource(R.drawable.ic_time_later)
        }
        binding.content.dateButton.text = dateForDisplay
    }

    private fun setBadgeCount(count: Int) {
        binding.content.optionsBadge.setCount(count)
    }

    /**
     * An ActiveState reports the order together with the tariff list from the options callbacks.
     * IdleState reports onError(-1) and then showProgress. Any other state reports only
     * showProgress.
     */
    private fun onStateChanged(state: OrderState) {
        if (state is OrderState.ActiveState) {
            analytics.showOrder(null, state.order, orderServiceViewModel.createOptionsCallbacks().buildInfo())
        } else {
            if (state == OrderState.IdleState)
                analytics.onError(-1)
            analytics.showProgress()
        }
        (activity as? RentCarAgreementHost)?.onOrderStateChanged(state)
    }

    /**
     * A null method is passed straight to the icon and name extensions, which decide what to show
     * for it.
     */
    private fun updatePaymentMethod(method: PaymentMethod?) {
        binding.content.paymentButton.setIconResource(method.getPaymentMethodIcon())
        binding.content.paymentButton.text = method.getPaymentMethodName(requireContext())
    }


    // ---- from OrderServiceFragment.2.kt ----





    @Inject
    lateinit var orderInputsAnalytics: OrderInputsAnalytics

    /**
     * Same class and owner as createOrderFlowViewModel, so this is the same instance under a
     * second name.
     */
    private val createOrderViewModel: CreateOrderFlowViewModel by viewModels()
    /**
     * Same instance as tariffsViewModel. The bottom-panel observers read it through this name.
     */
    private val orderTariffsViewModel: OrderTariffsViewModel by viewModels()


    /**
     * Called from onCreateView after the binding is inflated and before the tariffs view model is
     * bound and the order view model is initialized. Every observer uses viewLifecycleOwner, so
     * observation stops when the view is destroyed.
     */
    private fun setupObservers() {
        // Runs the scroll handler once so the toolbar alpha and shadow match the starting scroll
        // position. The real listener is attached only in onResume.
        scrollChangedListener.onScrollChanged()

        // Before either route point view changes its layout, a short delayed transition starts on
        // the content container, so the size change is animated instead of jumping.
        binding.content.rpvFrom.setPreLayoutChangesListener {
            beginLayoutTransition(binding.content.contentContainer as? ViewGroup)
        }

        binding.content.rpvTo.setPreLayoutChangesListener {
            beginLayoutTransition(binding.content.contentContainer as? ViewGroup)
        }

        // distinctUntilChanged drops repeated counts. Only a real change moves the address-loading
        // indicator between the two route panel points.
        orderServiceViewModel.routePointsCount.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            onRoutePointCountChanged(it)
        })

        // Runs only while the activity is alive and not finishing. The changed address is
        // formatted into the message.
        orderServiceViewModel.changedLocation.observe(viewLifecycleOwner, Observer { address ->
            activity?.also {
                if (!it.isFinishing) {

                    // The factory extension passes confirmText as the positive button. Here that
                    // is the "Yes" label, which calls useNewLocation. "No thanks" only closes the
                    // dialog.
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
                    fragmentDialog.show(childFragmentManager, "fragment_dialog")
                }
            }
        })

        // Hooks up the from and to route point views. Each callback only forwards the interaction
        // to analytics, and point removal and reordering send the current list of points.
        RoutePointsHelper.run {
            setupRoutePoints(requireActivity(), this@OrderServiceFragment, this@OrderServiceFragment,
                    childFragmentManager, addressLauncher, binding.content.rpvFrom, binding.content.rpvTo,
                    routePointsViewModel,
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
                            // Maps the route state entries to their bare points, so analytics gets
                            // the list together with the removed index.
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
                            // The reorder event also carries the route extras and the screen name.
                            analytics.trackPointsReorder(points, orderServiceViewModel.routeState.routeExtras, "OrderServiceFragment")
                        }
                    })
        }


        // The list-based route editor. The adapter it returns becomes routePointsController, which
        // handles focusPoint, selectPoint, setSelection and isPointEnabled.
        routePointsController = RoutePointsHelper.setupRoutePointsList(requireActivity(), this@OrderServiceFragment, this@OrderServiceFragment,
                childFragmentManager, addressLauncher, binding.content.serviceRoutePoints, routePointsViewModel,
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
                        // Map clicks in the list go to serviceAnalytics, not to panelAnalytics as
                        // they do for the two point views.
                        serviceAnalytics.trackServiceMapClick()
                    }
                })

        // The route's rows (the tariff's place kind with the chosen point) fill the service list,
        // where a delivery place's comment chip opens its options.
        orderServiceViewModel.routeItems.observe(viewLifecycleOwner, Observer { (items, _) ->
            onRoutePointsChanged(Pair(items.map { RoutePointItem(it.data.type, it.data.point?.atPlace(it.data.meta)) },
                RoutePointOptions(orderServiceViewModel.getOrder().deliveryInfo)))
        })

        // The value is dereferenced with !!, so this observer expects a non-null Boolean. True
        // switches to the full-screen rent-car form and false restores the normal order form.
        orderServiceViewModel.rentCarMode.observe(viewLifecycleOwner, Observer { rentCar ->
            if (rentCar!!) {
                (requireActivity() as? ToolbarHost)?.run {
                    setFullScreen(true)
                    setToolbarElevation(0f)
                }
                // makeInvisible keeps the toolbar's space in the layout, unlike the makeGone calls
                // in the other branch.
                binding.toolbarLayout.root.makeInvisible()
                binding.toolbarDivider.makeInvisible()
                binding.content.orderContent.setVisible(false)
                binding.content.rentCarContent.setVisible(true)
                binding.bottomPanel.bDetails.makeVisible()
                binding.bottomPanel.detailsSpace.makeVisible()
                // The footer is padded by one toolbar height. The other branch sets this padding
                // back to zero.
                binding.bottomPanel.clFooter.setBottomPadding(requireContext().resources.getDimension(R.dimen.toolbar_height).toInt())
                (requireActivity() as? MenuVisibilityView)?.updateMenuVisibility(true, false)
            } else {
                (requireActivity() as? ToolbarHost)?.setFullScreen(false)
                binding.toolbarLayout.root.makeVisible()
                binding.content.rentCarContent.setVisible(false)
                binding.content.orderContent.setVisible(true)
                binding.bottomPanel.bDetails.makeGone()
                binding.bottomPanel.detailsSpace.makeGone()
                binding.bottomPanel.clFooter.setBottomPadding(0)
                (requireActivity() as? MenuVisibilityView)?.updateMenuVisibility(false, false)
            }
        })

        // Repeated loading pairs are dropped, so the loading view changes only when the index or
        // the flag changes.
        loadingViewModel.loadingState.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            onLoadingStateChanged(it)
        })

        // Runs on every view lifecycle event. orderPriceDataHolder is this fragment, so
        // handleLifecycleEvent recalculates the price on ON_RESUME when a price is already shown.
        // The view model gets every event too.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            orderPriceDataHolder.handleLifecycleEvent(requireContext(), event)
            orderServiceViewModel.onLifecycleEvent(requireContext(), event)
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

        // measuredHeight is only valid after a layout pass with nothing pending. In that case the
        // padding is computed now. Otherwise it waits for the next layout.
        if (binding.bottomPanel.clFooter.isLaidOut && !binding.bottomPanel.clFooter.isLayoutRequested) {
            calcAdditionalPadding()
        } else {
            binding.bottomPanel.clFooter.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int,
                                            bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself on the first layout, so the padding is computed
                    // once and later footer resizes do not change it.
                    v.removeOnLayoutChangeListener(this)
                    calcAdditionalPadding()
                }
            })
        }

        // The toolbar navigation icon sends the user back through the activity's onBackPressed.
        binding.toolbarLayout.toolbar.setupNavigation(requireContext())
        binding.toolbarLayout.toolbar.setNavigationOnClickListener {
            onNavigationClick()
        }

        // Category datasets feed the services list through showCategories. Equal datasets in a row
        // are ignored.
        orderServiceViewModel.categories.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            showCategories(it)
        })

        // One listener serves both options lists. Each change is tracked first and then stored in
        // the view model.
        val optionChangeListener = object : OptionsListView.OptionChangedListener {
            override fun onOptionChanged(option: Option) {
                serviceAnalytics.trackOptionChange(option)
                orderServiceViewModel.selectOption(option)
            }
        }

        binding.content.optionsList.setOptionChangedListener(optionChangeListener)
        binding.content.extraOptionsList.setOptionChangedListener(optionChangeListener)

        // The comment is saved one second after typing pauses. onPause also saves the contacts
        // comment field through the same setComment call.
        binding.content.inputs.etComment.addTextChangedListener(DebounceTextWatcher(1000L, null) { text ->
            launch { orderServiceViewModel.setComment(text) }
        })
        // Focus is forwarded to onInputFocusChanged, which reports only when focus is gained.
        binding.content.inputs.etComment.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onCommentFocusChanged(view, hasFocus)
        }

        // The debounced text is ignored. The checkPromoCode extension reads the field's text at
        // the moment it runs, one second after typing pauses.
        binding.content.inputs.tvPromoCode.addTextChangedListener(DebounceTextWatcher(1000L, null) { _ ->
            launch { orderServiceViewModel.checkPromoCode() }
        })
        // This second watcher is not debounced. Every change logs a promo action, and the entered
        // text is not sent.
        binding.content.inputs.tvPromoCode.addTextChangedListener(object : AbsTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                orderInputsAnalytics.onTextEntered(s.toString())
            }
        })

        // The promo button is shown only when the remote flag is true. A null flag hides it.
        binding.content.inputs.bPromoCode.setVisible(remoteConfig.getBoolean(ConfigKey.PromoCodeButton) ?: false)
        binding.content.inputs.bPromoCode.setOnClickListener {
            onPromoCodeClick()
        }

        binding.content.inputs.tilComment.makeVisible()
        // The field is always visible here. Its end icon clears the comment text.
        binding.content.inputs.tilComment.setEndIconOnClickListener {
            onCommentEndIconClick()
        }

        // Every bottom-panel button uses a one-second DebouncedClickListener, so a second tap
        // within that window does not start the action again.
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

        // Both shimmer placeholders are animated from the start. processDeepLink waits for
        // bPaymentShimmer to be hidden or transparent before it acts on payments.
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

        // A pool limit of zero for view type 0 means recycled views of that type are never kept
        // for reuse and are inflated again each time.
        binding.bottomPanel.rvCategories.recycledViewPool.setMaxRecycledViews(0, 0)
        // The adapter is attached before the horizontal layout manager and the decoration. Which
        // adapter is used depends on the new-tariffs flag.
        setupCategoriesList(binding.bottomPanel.rvCategories)
        binding.bottomPanel.rvCategories.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.bottomPanel.rvCategories.addItemDecoration(PaddingItemDecoration(1, dpToPx(requireContext(), 16), dpToPx(requireContext(), 16)))

        // Three 48dp grey shimmer cells, each with a 5dp end margin, stand in for the categories
        // while they load.
        binding.bottomPanel.categoriesShimmer.root.apply {
            fillPlaceholders(3, 5, binding.bottomPanel.categoriesShimmer.shimmerContainer)
        }
        binding.bottomPanel.categoriesShimmer.shimmerContainer.orientation = LinearLayout.HORIZONTAL

        // Sets the button text for the UNKNOWN flow before the flow LiveData delivers its first
        // value.
        setCreateOrderContent(CreateOrderFlow.UNKNOWN)

        binding.bottomPanel.bCreateOrder.showProgress(false)
        binding.bottomPanel.bCreateOrder.setCallbacks(object : PriceTextAccentButton.Callbacks {
            // The checks run in order: tracking, then login when authorization is needed, then the
            // "already creating" reminder while creation is loading, and only then the flow
            // decision.
            override fun onClick() {
                analytics.trackCreateOrderClick()

                if (OrderUtils.needsAuthorization(appSettings)) {
                    orderServiceViewModel.requestAuthorization()
                    return
                }

                // A null value counts as not loading.
                if (orderServiceViewModel.createOrderLoading.value == true) {
                    analytics.trackCreateOrderWhileLoading()

                    onCreateOrderWhileLoading()
                    return
                }

                // UNKNOWN does nothing. AGREEMENT_PANEL asks for agreement first. Any other flow,
                // including a null value, goes straight to createOrder.
                when (createOrderViewModel.createOrderFlow.value) {
                    CreateOrderFlow.UNKNOWN -> {

                    }

                    CreateOrderFlow.AGREEMENT_PANEL -> {
                        // The agreement sheet calls createOrder only from its confirm callback.
                        AgreementPanelFragment.show(childFragmentManager) { createOrder() }
                    }

                    else -> {
                        createOrder()
                    }
                }
            }

            // The price text is sent with an empty string when the title is null, together with
            // whether the price is fixed.
            override fun onPriceClick() {
                analytics.trackPriceClick(requireContext(), binding.bottomPanel.bCreateOrder.priceTitleText?.toString()
                        ?: "", binding.bottomPanel.bCreateOrder.hasFixedPrice())

                // The details sheet opens only when the button shows no progress and the
                // calculation has at least one details item. Otherwise the tap is tracked and
                // nothing more happens.
                orderServiceViewModel.priceData
                        .value
                        ?.takeIf { !binding.bottomPanel.bCreateOrder.isProgressShown() && !it.items.isNullOrEmpty() }
                        ?.let { priceData ->
                            PriceDetailsFragment.newInstance(
                                    { createOrder() },
                                    priceData.details,
                                    (createOrderViewModel.createOrderFlow
                                            .value ?: CreateOrderFlow.NORMAL)
                                            .parseCreateOrderFlowToPlace(requireContext(), appSettings, userProfile)
                            )
                                    .show(childFragmentManager, "price_details")
                        }
            }

        })

        // With no movement method, link spans in the terms text do not take the tap, so the whole
        // view's debounced click opens the agreement.
        binding.bottomPanel.tvTerms.movementMethod = null
        binding.bottomPanel.tvTerms.setOnClickListener(object : DebouncedClickListener(1000L) {
            override fun onDebouncedClick(view: View?) {
                // termsViewModel is the rent-car agreement view model. openTerms requests the
                // agreement and opens it if a value is already present.
                termsViewModel
                        .openTerms()
            }
        })

        // The message is dereferenced with !!, so a null toast value is not expected here.
        messagesViewModel.toastMessage
                .observe(viewLifecycleOwner, Observer {
                    showToast(it!!, requireContext())
                })

        // Every flow change rebuilds the call-button text and the visibility of the agreement line
        // through updateFlowButtons.
        createOrderViewModel.createOrderFlow.observe(viewLifecycleOwner, Observer(::setCreateOrderContent))

        // The message is dereferenced with !!, so a null value is not expected here.
        orderServiceViewModel.messageRes.observe(viewLifecycleOwner, Observer { message ->
            showMessage(message!!)
        })

        // Availability only enables or disables the create button. The "active" look comes from
        // the selection-enabled state further down.
        orderTariffsViewModel.createOrderAvailable.distinctUntilChanged().observe(viewLifecycleOwner, Observer { isAvailable ->
            onCreateOrderAvailabilityChanged(isAvailable)
        })

        // Only non-empty promo messages are shown, as a message with duration 0.
        orderServiceViewModel.promoMessageId.distinctUntilChanged().observe(viewLifecycleOwner, Observer { promoId ->
            updatePriceWithPromoMessages(promoId)
        })

        // True hides the order-time button, because such an order has no time to choose.
        orderTariffsViewModel.orderWithoutDate.distinctUntilChanged().observe(viewLifecycleOwner, Observer { shouldHappenWithoutDate ->
            setCreateOrderTitles(shouldHappenWithoutDate)
        })

        // buttonAppearance is isSelectionEnabled, and it switches the create button between its
        // active and inactive look.
        orderTariffsViewModel.buttonAppearance.distinctUntilChanged().observe(viewLifecycleOwner, Observer { whatToDo ->
            setTitleAndColor(whatToDo)
        })

        // tariffsState is tariffsLoading. While it is true, the category shimmer replaces the
        // list.
        orderTariffsViewModel.tariffsState.distinctUntilChanged().observe(viewLifecycleOwner, Observer { state ->
            onTariffsStateChanged(state)
        })

        // Loading toggles the progress inside the create button. The click handler checks the same
        // LiveData to show the reminder.
        orderServiceViewModel.createOrderLoading.distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer { loading ->
                    setButtonState(loading)
                })

        orderServiceViewModel.changedRoutePoint.distinctUntilChanged().observe(viewLifecycleOwner, Observer { point ->
            onRoutePointChanged(point)
        })

        // Errors arrive as OrderDialogEvent values and are sent to Google Pay, the denied panel or
        // the meeting-point snackbar.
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

        // Preloading swaps the loading view and the buttons container.
        orderServiceViewModel.createOrderPreloading.distinctUntilChanged()
                .observe(viewLifecycleOwner, Observer { enabled ->
                    onCreateOrderPreloadingChanged(enabled)
                })

        // Creation states go through the same analytics and host notification as onStateChanged.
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

        // The order's time goes on the date button, the count of filled options on the options badge.
        orderServiceViewModel.orderTime.distinctUntilChanged().observe(viewLifecycleOwner, Observer { time ->
            onDateChanged(time)
        })

        orderServiceViewModel.optionsCount.distinctUntilChanged().observe(viewLifecycleOwner, Observer { count ->
            onCountChanged(count)
        })

        // There is no distinctUntilChanged here, so every emission is tracked with the current
        // route parameters and redraws the price on the button.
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

        // The result comes back through routeLauncher, which is paymentLauncher2 and goes to
        // onIdentityResult. Confirmation requirements open the confirm screen. Otherwise the CPF
        // screen opens, optional only when isOptional is true.
        orderServiceViewModel.identityRequired.observe(viewLifecycleOwner, Observer { identity ->
            routeLauncher?.launch(
                    if (identity?.needsConfirmation == true) {
                        ConfirmIdentityActivity.newIntent(requireContext(), identity)
                    } else {
                        CPFActivity.newIntent(requireContext(), identity?.isOptional ?: false)
                    }
            )
        })

        // Goes through paymentLauncher, so the result of the agent identity screen is handled by
        // onPaymentResult.
        orderServiceViewModel.agentIdentityRequired.observe(viewLifecycleOwner, Observer {
            paymentLauncher?.launch(IdentityActivity.newIntent(requireContext(), IdentityRequirements.Requirement.Type.FOR_AGENTS))
        })

        // Opens the price sheet with no details list. Its action still creates the order.
        orderServiceViewModel.priceInfoRequested
                .observe(viewLifecycleOwner, Observer {
                    PriceInfoFragment.newInstance({ createOrder() }, null).show(childFragmentManager, "price_details")
                })

    }



    // ---- from OrderServiceFragment.3.kt ----

    @Inject
    lateinit var eventLogger: AddressPanelTracker
    /**
     * Registered in onAttach with onAgreementResult as its handler.
     */
    private var addressLauncher2: ActivityResultLauncher<Intent>? = null
    /**
     * Registered in onAttach with the same phone-pick handler as contactLauncher.
     */
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null


    /**
     * On the first fill (an empty adapter) while selection is enabled, the tariffs list fades in
     * and slides 64dp from the right over 400ms. Later updates replace the data without animation.
     */
    private fun applyTariffsDataset(dataset: OrderTariffsDataset?) {
        if (categoriesAdapter?.itemCount == 0 && orderTariffsViewModel.isSelectionEnabled.value == true) {
            binding.orderPanel.tariffsList.animate().cancel()
            binding.orderPanel.tariffsList.alpha = 0f
            binding.orderPanel.tariffsList.translationX = requireContext().dpToPx(64).toFloat()
            binding.orderPanel.tariffsList.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(400)
                .start()
        }

        // A null dataset clears the categories and the selection. The scroll to the selected item
        // waits 500ms so the new items can be laid out.
        categoriesAdapter?.setCategories(dataset?.categories?.toMutableList() ?: mutableListOf())
        categoriesAdapter?.selectCategory(
            dataset?.selectedCategory,
            dataset?.selectedTariffsIds ?: arrayListOf()
        )
        binding.orderPanel.tariffsList.postDelayed({
            scrollTariffsToSelected()
        }, 500)
    }


    /**
     * A null pair hides the loading view and uses index 0 and "not loading".
     */
    private fun onLoadingStateChanged(pair: Pair<Int,Boolean>?) {
        updateLoadingState(pair != null, pair?.first ?: 0, pair?.second ?: false)
    }

    /**
     * A count of 0 shows address loading on the first point, and 1 on the second. Null or any
     * larger count shows it on neither, which is also what the FrameLayout.setLoading extension
     * relies on.
     */
    private fun onRoutePointCountChanged(count: Int?) {
        binding.routePanel.firstPoint.setAddressLoadingVisible(count == 0)
        binding.routePanel.secondPoint.setAddressLoadingVisible(count == 1)
    }

    // Runs delayed, so the view may already be gone or hidden
    private fun scrollTariffsToSelected() {
        // Both the view check and the visibility check are repeated here. A selectedIndex below
        // zero means nothing is selected, and no scroll happens.
        if (isViewAvailable() && binding.orderPanel.tariffsList.isVisible()) {
            categoriesAdapter?.selectedIndex?.let { position ->
                if (position >= 0) {
                    binding.orderPanel.tariffsList.smoothScrollToPosition(position)
                }
            }
        }
    }

    /**
     * Delegates to the activity's back handling, so the same path runs as for the system back key.
     */
    private fun onBackButtonClicked(view: View) {
        requireActivity().onBackPressed()
    }

    /**
     * Same first-fill animation as applyTariffsDataset, but it is decided by the services
     * adapter's item count.
     */
    private fun applyServicesDataset(dataset: CategoriesDataset?) {

        if (pickerDelegate?.itemCount == 0 && orderTariffsViewModel.isSelectionEnabled.value == true) {
            binding.orderPanel.tariffsList.animate().cancel()
            binding.orderPanel.tariffsList.alpha = 0f
            binding.orderPanel.tariffsList.translationX = requireContext().dpToPx(64).toFloat()
            binding.orderPanel.tariffsList.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(400)
                .start()
        }

        // A null dataset clears the services list. The selection is then bound to the chosen
        // tariff and the ids.
        pickerDelegate?.setServices(dataset?.services?.toMutableList() ?: mutableListOf(), true)
        pickerDelegate?.bindSelection(
            dataset?.selectedService,
            dataset?.selectedIds
        )

        binding.orderPanel.tariffsList.postDelayed({
            scrollServicesToSelected()
        }, 500)
    }

    /**
     * Layout changes are animated when no controller exists yet, or when the new items differ from
     * the controller's current ones in whether any point is flagged.
     */
    private fun onRoutePointsChanged(value: Pair<List<RoutePointItem>, RoutePointOptions>) {
        val self = this
        var shouldAnimate = routePointsController == null
        self.routePointsController?.let {
            // For example, if the controller holds no flagged points and the new list has one, the
            // two sides differ and the route container animates. If both lists have flagged
            // points, it does not.
            if (it.hasFlaggedPoints() != (value.first.find(RoutePointItem::isFlagged) != null)) {
                shouldAnimate = true
            }
        }

        // The transition starts before setItems, so the item change itself is what animates.
        if (shouldAnimate) {
            animateLayout(binding.routePanel.routeContainer)

        }

        // show events
        analytics.showRoute(
            value.first.mapTo(mutableListOf()) { item -> item.point() },
            null, "OrderServiceFragment"
        )

        // layout
        self.routePointsController?.setItems(value.first, value.second)
    }

    // Runs delayed, so the view may already be gone or hidden
    private fun scrollServicesToSelected() {
        // Runs 500ms after the services are applied. A negative selectedIndex means no service is
        // selected.
        if (isViewAvailable() && binding.orderPanel.tariffsList.isVisible()) {
            pickerDelegate?.selectedIndex?.let { position ->
                if (position >= 0) {
                    binding.orderPanel.tariffsList.smoothScrollToPosition(position)
                }
            }
        }
    }

    /**
     * Reports only when focus is gained. Losing focus is ignored.
     */
    private fun onInputFocusChanged(view: View, focused: Boolean) {
        if (focused) {
            eopAnalytics.onFocus()
        }
    }

    /**
     * The shadow's alpha is updated only while it is shown, and hiding it leaves the last alpha in
     * place.
     */
    private fun updateShadow(visibleShadow: Boolean, alpha: Float) {
        if (visibleShadow) {
            binding.shadow.alpha = alpha
            binding.shadow.show()
        } else {
            binding.shadow.hide()
        }
    }

    private fun onTestOrderClicked(view: View?) {
        val address = "!mobiledev!! Тестовый заказ!"
        binding.routePanel.comment.input.setText(address)
    }

    /**
     * Starts a phone-number contact pick. Any throwable from the launch, such as no app able to
     * handle the pick, becomes a generic error snackbar.
     */
    private fun onPickContactClicked(view: View?) {
        try {
            contactLauncher?.launch(Intent(Intent.ACTION_PICK).apply {
                type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            })
        } catch (ignored: Throwable) {
            makeSnackbar(getString(R.string.ProgramErrorMsg), Snackbar.LENGTH_SHORT)
        }
    }

    /**
     * A visible panel means the confirm progress is showing and the confirm button is disabled.
     */
    private fun onPanelVisibilityChanged(visible: Boolean) {
        setConfirmButtonState(visible)
    }

    private fun onCountChanged(count: Int) {
        setBadgeCount(count)
    }

    private fun onTogglePanel(visible: Boolean) {
        setLoadingVisible(visible)
    }

    /**
     * The dataset is applied first, and then the view model starts observing the order with this
     * context.
     */
    private fun onTariffsLoaded(value: OrderTariffsDataset) {
        applyTariffsDataset(value)
        orderServiceViewModel.startObservingOrder(requireContext())
    }

    private fun onServicesLoaded(value: CategoriesDataset) {
        applyServicesDataset(value)
        orderServiceViewModel.startObservingOrder(requireContext())
    }

    /**
     * True tracks the operator call, makes the order button inactive and shows the operator text.
     * False does not make the button active again; it only restores the formatted text.
     */
    private fun onCallOperatorChanged(value: Boolean) {
        if (value) {
            analytics.trackCallOperator()
            binding.orderPanel.orderButton.setActive(false)
        }
        binding.orderPanel.orderButton.setSectionCharText(
            1,
            if (value) getString(R.string.call_to_operator)
            else formatOrderButtonText(
                createOrderFlowViewModel.orderType.value ?: CreateOrderFlow.NORMAL,
                requireContext(),
                getFirstPointName(),
                getSelectedTariffName()
            )
        )

    }

    /**
     * The denied panel opens only when a trip point is given and the first-point LiveData is
     * exactly true.
     */
    private fun onTripSelected(it: RoutePoint?) {
        if (it != null && orderServiceViewModel.hasFirstPointLiveData.value == true) {
            showDeniedCreateOrderPanel()
        }
    }

    private fun onShadowChanged(value: Boolean) {
        animateRoutePoints(value)
    }

    /**
     * An empty order keeps the toolbar title blank, whatever value is passed.
     */
    private fun onTitleChanged(value: String) {
        if (orderServiceViewModel.isOrderEmptyLiveData.value == true) {
            binding.toolbarLayout.toolbar.title = ""
        } else {
            binding.toolbarLayout.toolbar.title = value
        }
    }

    private fun onInfoChanged(value: OrderPriceData) {
        // layout
        showOptionsList(value)
    }

    private fun onPriceChanged(value: OrderPriceData) {
        // layout
        showRoutePoints(value)
    }

    private fun onFooterChanged(value: Boolean) {
        updateButtonsVisibility(value)
    }


    /**
     * Acts only while the order is empty. The count is reported only when the loading view becomes
     * visible, and the layout change is animated before visibility and progress are set.
     */
    private fun updateLoadingState(visible: Boolean, count: Int, loadingVisible: Boolean) {
        val isOrderEmpty = orderServiceViewModel.isOrderEmptyLiveData.value == true
        if (isOrderEmpty) {
            if (visible) {
                analytics.showCount(count)
            }

            val container = binding.orderPanel.panelContainer
            animateLayout(container)
            binding.orderPanel.loadingView.setVisible(visible)
            binding.orderPanel.loadingView.setLoading(count, loadingVisible)
        }
    }


    // ---- from OrderServiceFragment.4.kt ----



    private val orderRoutePointsViewModel: OrderRoutePointsViewModel by viewModels()
    private val orderJointTripsViewModel: OrderJointTripsViewModel by viewModels()

    /**
     * Starts a 150ms AutoTransition on root. A null root does nothing, and runCatching swallows
     * any exception from starting the transition.
     */
    private fun animateLayout(root: ViewGroup?) {
        runCatching {
            root?.let {
                val transition: androidx.transition.Transition = androidx.transition.AutoTransition()
                transition.setDuration(150L)
                androidx.transition.TransitionManager.beginDelayedTransition(it, transition)
            }
            Unit
        }
    }

    private fun onPaymentMethodChanged(method: PaymentMethod) {
        setPaymentMethod(method)
    }

    /**
     * canProceed must be exactly true to create. In that case the screen is marked as creating and
     * creation runs in a coroutine. Otherwise analytics restarts and the login screen opens, and
     * its OK result reloads the order.
     */
    private fun createOrderOrGoToLogin() {
        if (orderServiceViewModel.canProceed.value == true) {
            orderFormScreenView.setCreatingOrder(true)
            launch {
                orderServiceViewModel.createOrder(requireContext())
            }
        } else {
            orderFormScreenView.onStart()
            loginLauncher?.launch(LoginActivity.createIntent(requireActivity()))
        }
    }

    /**
     * The pair is (display text, raw value). The raw value only picks the icon.
     */
    private fun onDateChanged(value: Pair<String, String>) {
        setOrderDate(value.first, value.second)
    }

    private fun onProgressChanged(visible: Boolean) {
        setProgressVisible(visible)
    }

    /**
     * Every state is tracked before it is dispatched. States not listed here are tracked but cause
     * no UI change.
     */
    private fun handleScreenState(state: ScreenState) {
        orderFormScreenView.trackScreenState(state)
        when (state) {
            is ScreenState.Caption -> showMessageState(state)
            is ScreenState.IndexSelection -> selectRoutePoint(state)
            is ScreenState.DatePicker -> showDatePicker(state)
            is ScreenState.Position -> handleMeetingPointEmpty(state)
            is ScreenState.Tariffs -> showTariffs(state)
            is ScreenState.Login -> openLogin(state)
            is ScreenState.Agreement -> openAgreement(state)
            is ScreenState.JointTrips -> openJointTrips(state)
            is ScreenState.PaymentMethods -> showPaymentMethods(state)
            is ScreenState.Empty -> showDebtDialog(state)
            is ScreenState.Message -> showErrorMessage(state)
            is ScreenState.Identity -> openIdentity(state)
            is ScreenState.Close -> closeScreen(state)
            is ScreenState.ContactPicker -> openContactPicker(state)
            is ScreenState.Description -> showInfoMessage(state)
            is ScreenState.Error -> showTextMessage(state)
            is ScreenState.RoutePointPicker -> openRoutePointPicker(state)
            else -> Unit
        }
    }

    private fun onOrderStateChanged(state: OrderState) {
        renderOrderState(state)
    }

    /**
     * The alpha grows with the scroll up to one toolbar height. For example, with a 168px toolbar,
     * scrollY 84 gives 0.5 and scrollY 200 gives 1.0.
     */
    private fun onScrollChanged() {
        val dimension = requireContext().resources.getDimension(R.dimen.toolbar_height)
        val alpha = if (binding.content.scrollView.scrollY < dimension) {
            binding.content.scrollView.scrollY / dimension
        } else {
            1.0f
        }
        // In rent-car mode the activity's toolbar gets the alpha and is always shown. Otherwise
        // the fragment's shadow appears as soon as scrollY is not zero.
        if (orderServiceViewModel.useActivityToolbar.value == true) {
            // The hosting activity draws the toolbar itself
            (requireActivity() as? ActivityNavigator)?.let {
                it.setToolbarShadowVisible(true)
                it.setToolbarAlpha(alpha)
            }
        } else {
            updateToolbar(binding.content.scrollView.scrollY != 0, alpha)
        }
    }

    /**
     * OK shows the message extra from the result. Any other code reloads the payment methods,
     * which also happens when the agent identity screen is closed without OK.
     */
    private fun onPaymentResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            showMessage(activityResult.data?.getStringExtra("message"), 0)
        } else {
            launch {
                orderServiceViewModel.reloadPaymentMethods(requireContext())
            }
        }
    }

    /**
     * Verified and Confirmed both start order creation again through onIdentityConfirmed. Any
     * other code that is not Canceled shows the returned message, or the generic error if there is
     * none.
     */
    private fun onIdentityResult(activityResult: ActivityResult) {
        when (activityResult.resultCode) {
            IdentityResult.Verified.code,
            IdentityResult.Confirmed.code -> {
                launch {
                    orderServiceViewModel.onIdentityConfirmed()
                }
            }

            IdentityResult.Canceled.code -> {
                // Nothing to report when the check was cancelled
            }

            else -> {
                showMessage(activityResult.data?.getStringExtra("message") ?: getString(R.string.ProgramErrorMsg), 0)
            }
        }
    }

    private fun onRoutePointResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            if (activityResult.resultCode == Activity.RESULT_OK) {
                // The result is handled only once the fragment is resumed, so its view and
                // coroutines are ready when the point is applied.
                runWhenResumed {
                    handleRoutePointResult(activityResult)
                }
            }
        } else {
            // Any result that is not OK is tracked as a cancel.
            serviceAnalytics.trackCancel()
        }
    }

    /**
     * Reads three extras: the address, a service point, and the point index (-1 when absent).
     */
    private fun handleRoutePointResult(result: ActivityResult?) {
        val routePoint = result?.data?.getParcelableExtra<RoutePoint>("address")
        val driverAddress = result?.data?.getParcelableExtra<DriverAddress>("service_point")
        val routePoint2 = result?.data?.getIntExtra("point", -1) ?: -1
        when {
            // An index of 0 or more together with an address updates that route point. For
            // example, point=1 with an address replaces point 1.
            routePoint2 > -1 && routePoint != null -> {
                launch {
                    routePointsViewModel.updatePoint(routePoint2, routePoint)
                }
            }

            // Without a usable index and address, a service point is stored instead. The index may
            // be -1 and the address null in this case.
            driverAddress != null -> {
                launch {
                    orderServiceViewModel.setServicePoint(routePoint2, driverAddress, routePoint)
                }
            }

            else -> { serviceAnalytics.trackCancel() }
        }
    }

    private fun onAgreementResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            runWhenResumed {
                handleAgreementResult(activityResult)
            }
        }
    }

    /**
     * If the activity was started with the rentCar extra, or the result sets action=true, the
     * rent-car policy is declined, which stores "not accepted". Otherwise the agreement is
     * accepted.
     */
    private fun handleAgreementResult(result: ActivityResult) {
        launch {
            val activity = activity
            val openRentCar = activity?.intent?.extras?.getBoolean("rentCar") ?: false
            if (openRentCar || result.data?.getBooleanExtra("action", false) == true) {
                rentCarAgreementViewModel.cancelRentCarPolicy(activity)
            } else {
                orderServiceViewModel.onAgreementAccepted()
            }
        }
    }

    /**
     * A missing dataset shows a time of 0 and a distance of 0.
     */
    private fun updateSummary(calculateDataset: CalculateDataset?) {
        binding.content.routePoint.setTripInfo(
            calculateDataset?.timeToArrival ?: 0,
            calculateDataset?.orderDistance ?: 0f
        )
        // The price is hidden when the first-point flag is true or the dataset does not say it has
        // a price, and a null dataset counts as having no price.
        if (orderServiceViewModel.hasFistPoint.value == true || calculateDataset?.hasPrice != true) {
            binding.bottomPanel.bCreateOrder.setPriceVisible(false)
        } else {
            binding.bottomPanel.bCreateOrder.setPriceVisible(true)
            if (calculateDataset != null) {
                binding.bottomPanel.bCreateOrder.apply {
                    // A missing price title falls back to an em dash. The details arrow is shown
                    // only when there are price details.
                    setPriceTitleText(
                        calculateDataset.priceTitle?.invoke(requireContext())
                            ?: getString(R.string.mdash)
                    )
                    setPriceSubtitleText(calculateDataset.priceSubtitle)
                    setDetailsVisible(!calculateDataset.priceDetails.isNullOrEmpty())
                }
            } else {
                binding.bottomPanel.bCreateOrder.apply {
                    setPriceTitleText(getString(R.string.mdash))
                    setPriceSubtitleText(null)
                }
            }
        }
    }

    /**
     * Only OK runs the order query again. A cancelled login leaves the form unchanged.
     */
    private fun onOrderResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            launch {
                orderServiceViewModel.orderQueryCoroutine()
            }
        }
    }

    private fun showMessageState(state: ScreenState.Caption) {
        showMessage(state.text.invoke(requireContext())?.toString(), 0)
    }

    /**
     * Only an OK result with data is read. The extracted phone number replaces the text in the
     * content phone input.
     */
    private fun onPhoneResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            val intent = activityResult.data
            if (intent != null) {
                val phone = UiUtils.extractPhoneNumber(requireContext(), intent)
                binding.content.phone.input.setText(phone)
            }
        }
    }

    /**
     * Does nothing when there is no activity or it is finishing. The dialog offers adding a bank
     * card or choosing another payment method.
     */
    private fun showDebtDialog(state: ScreenState.Empty) {
        val activity = activity ?: return
        if (activity.isFinishing) return
        val debtDialog: BaseDialogFragment = AlertDialogFragment
            .create(
                object : AlertDialogFragment.EmptyListener() {

                    override fun onPositive(listenerId: Int) {
                        // Both actions go through the same handling as the matching deep links.
                        performAction(TARGET_ADD_BANK_CARD, null)
                    }

                    override fun onNegative(listenerId: Int) {
                        performAction(TARGET_PAYMENT, null)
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
        debtDialog.showDialog(childFragmentManager, "fragment_dialog")
    }

    /**
     * OK runs the order query again, the same as for login results.
     */
    private fun onDebtResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            launch {
                orderServiceViewModel.orderQueryCoroutine()
            }
        }
    }

    private fun showInfoMessage(state: ScreenState.Description) {
        showMessage(state.text.invoke(requireContext())?.toString(), 0)
    }


    // ---- from OrderServiceFragment.5.kt ----

    private lateinit var activityLauncher: ActivityResultLauncher<Intent>

    // ---- Joins: the names the screen's pieces (and the coroutines beside it) call, mapped onto
    // the members above. ----

    private val viewModel: OrderServiceViewModel get() = orderServiceViewModel

    /**
     * The lateinit property analytics already produces a JVM getAnalytics, so this function needs
     * another JVM name to avoid a signature clash.
     */
    @JvmName("analyticsOf")
    fun getAnalytics(): OrderScreenView = analytics

    /**
     * The name used by the order-creation and screen-state paths for the same analytics object.
     */
    private val orderFormScreenView: OrderScreenView get() = analytics

    /**
     * Renamed on the JVM for the same reason as getAnalytics: serviceAnalytics has its own
     * generated getter.
     */
    @JvmName("serviceAnalyticsOf")
    fun getServiceAnalytics(): AddressPanelTracker = serviceAnalytics

    /**
     * Gives the route point view model owned by the parent, not orderRoutePointsViewModel.
     */
    internal fun getRoutePointsViewModel(): OrderRoutePointsViewModel = routePointsViewModel

    // Login from the tariff price goes through the launcher whose result reloads the order.
    internal fun getTariffLauncher(): ActivityResultLauncher<Intent>? = loginLauncher

    /**
     * isActive and isViewAvailable are both isViewActive. The deep-link retry and the delayed
     * scrolls depend on it.
     */
    private fun isActive(): Boolean = isViewActive()

    private fun isViewAvailable(): Boolean = isViewActive()

    /**
     * These wrappers take the fragment explicitly, and onAttach passes this. Each one only calls
     * the handler of the same name.
     */
    private fun onRoutePointResult(fragment: OrderServiceFragment, result: ActivityResult) = fragment.onRoutePointResult(result)

    private fun onAgreementResult(fragment: OrderServiceFragment, result: ActivityResult) = fragment.onAgreementResult(result)

    private fun onOrderResult(fragment: OrderServiceFragment, result: ActivityResult) = fragment.onOrderResult(result)

    private fun onDebtResult(fragment: OrderServiceFragment, result: ActivityResult) = fragment.onDebtResult(result)

    private fun onPaymentResult(fragment: OrderServiceFragment, result: ActivityResult) = fragment.onPaymentResult(result)

    private fun onIdentityResult(fragment: OrderServiceFragment, result: ActivityResult) = fragment.onIdentityResult(result)

    /**
     * Both the contact launcher and activityResultLauncher end up here.
     */
    private fun onPhonePicked(fragment: OrderServiceFragment, result: ActivityResult) = fragment.onPhoneResult(result)

    private fun setPaymentMethod(method: PaymentMethod) = updatePaymentMethod(method)

    private fun setOrderDate(dateForDisplay: String, rawDate: String?) = updateDateTime(dateForDisplay, rawDate)

    private fun renderOrderState(state: OrderState) = onStateChanged(state)

    private fun setProgressVisible(visible: Boolean) = setLoadingVisible(visible)

    /**
     * Shows or hides the progress spinner inside the create button.
     */
    private fun setButtonState(loading: Boolean) = binding.bottomPanel.bCreateOrder.showProgress(loading)

    /**
     * Every create path (button, price sheets, agreement sheet) ends in createOrderOrGoToLogin.
     */
    private fun createOrder() = createOrderOrGoToLogin()

    /**
     * The order config carries only the order button label.
     */
    private fun getOrderFlowConfig(): OrderParams = OrderParams(getString(R.string.order_button))

    private fun getRentCarConfig(): RentParams =
        RentParams(getString(R.string.rent_car_agree_and_order), agreement.getRentCarAgreementText(requireContext()))

    /**
     * Passes the nullable context as it is. After detach, the view model gets null.
     */
    private suspend fun updateOrderInformation() = orderServiceViewModel.reloadOrder(context)

    private fun beginLayoutTransition(root: ViewGroup?) = animateLayout(root)

    /**
     * The scroll listener and the first call in setupObservers both lead to onScrollChanged.
     */
    private fun updateToolbarState() = onScrollChanged()

    private fun onNavigationClick() = onBackButtonClicked(binding.toolbarLayout.toolbar)

    private fun onCommentFocusChanged(view: View, hasFocus: Boolean) = onInputFocusChanged(view, hasFocus)

    // The comment field's end icon clears the comment.
    private fun onCommentEndIconClick() = binding.content.inputs.etComment.setText("")

    private fun View.setButtonClickListener(listener: View.OnClickListener) = setOnClickListener(listener)

    /**
     * Login is requested through the login launcher, so a successful login runs the order query
     * again.
     */
    private fun OrderServiceViewModel.requestAuthorization() {
        loginLauncher?.launch(LoginActivity.createIntent(requireActivity()))
    }

    // Hiding the bottom menu gives the rent-car form the whole window.
    private fun MenuVisibilityView.updateMenuVisibility(hidden: Boolean, animate: Boolean) = setMenuVisible(!hidden, animate)

    /**
     * The order options screen is started without a result launcher. Changes come back through the
     * view model's LiveData.
     */
    private suspend fun openOrderOptions() = startActivity(orderServiceViewModel.createOrderOptionsIntent(this))

    private suspend fun openOrderTime() = ShowDatePickerSuspendLambda(this).execute()

    /**
     * The payment coroutine runs inside coroutineScope, so this call returns only after the
     * coroutines it starts have finished.
     */
    private suspend fun openPaymentMethods() = coroutineScope { PaymentMethodClickCoroutine(this@OrderServiceFragment).invoke(this) }

    /**
     * Delays block until ON_RESUME through runOnLifecycleEvent, so results delivered before the
     * fragment resumes are handled after it resumes.
     */
    private fun runWhenResumed(block: () -> Unit) = runOnLifecycleEvent(Lifecycle.Event.ON_RESUME, true, block)

    /**
     * Debt-dialog buttons and onAction both enter processDeepLink with its default predicate and
     * no delay.
     */
    private fun performAction(action: String, uri: Uri?) = processDeepLink(action, uri)

    // The simplified form's single route point view shows the first point.
    private fun onRoutePointChanged(point: RoutePoint?) {
        // A null point clears both the title and the subtitle.
        binding.content.routePoint.setButtonTitle(point?.title())
        binding.content.routePoint.setButtonSubtitle(point?.subtitle)
    }

    // The services offered are the tariffs of the chosen category.
    private val OrderServiceViewModel.services: LiveData<List<Tariff>?> get() = categories.map { it?.selected?.tariffs }

    /**
     * A null list is shown as empty. The second argument matches the one used in
     * applyServicesDataset.
     */
    private fun onServicesChanged(services: List<Tariff>?) {
        pickerDelegate?.setServices(services.orEmpty(), true)
    }

    // The options picked for the order, shown in the main options list.
    private val OrderServiceViewModel.pickedOption: LiveData<OrderOptionsState> get() = orderInfo

    /**
     * Replaces the main options list with a copy of the picked options for the given order.
     */
    private fun onOptionPicked(state: OrderOptionsState) =
        binding.content.optionsList.updateOptions(state.options.toMutableList(), state.order, false)

    // The details button opens the price details of the current calculation.
    private suspend fun openOrderDetails() {
        // Uses the price details of the current calculation, or none when no price has been
        // calculated.
        PriceDetailsFragment.newInstance({ createOrder() }, orderServiceViewModel.priceData.value?.priceDetails, null)
            .show(childFragmentManager, "price_details")
    }

    // The payment part of the form follows the order's payment method.
    private val OrderServiceViewModel.paymentFeatureState: LiveData<PaymentMethod?> get() = paymentMethod

    // No method chosen shows as cash, as the payment method's name and icon give it.
    private fun onPaymentFeatureStateChanged(method: PaymentMethod?) = updatePaymentMethod(method)

    // The terms under the order button are the rent-car agreement.
    private val termsViewModel: RentCarAgreementViewModel get() = rentCarAgreementViewModel

    /**
     * The agreement request is made first. The sheet opens only if the agreement LiveData already
     * holds a value when the request returns.
     */
    private fun RentCarAgreementViewModel.openTerms() {
        openAgreement()
        agreement.value?.let { openRentCarAgreement(it, requireContext()) }
    }

    // Declining the rent-car policy leaves the agreement unaccepted.
    private suspend fun RentCarAgreementViewModel.cancelRentCarPolicy(activity: android.app.Activity?) =
        orderServiceViewModel.setAgreementAccepted(false)

    private fun com.priravik.priravik.ui.widgets.RoutePointView.setTripInfo(timeToArrival: Int, distance: Float) =
        setRouteInfo(timeToArrival, distance)

    private fun PriceTextAccentButton.setDetailsVisible(visible: Boolean) = setPriceDetailsAvailable(visible)

    // In rent-car mode the hosting activity draws the toolbar (see the rentCarMode observer).
    private val OrderServiceViewModel.useActivityToolbar: LiveData<Boolean> get() = rentCarMode

    // The activity's toolbar carries its own shadow.
    private fun ActivityNavigator.setToolbarShadowVisible(visible: Boolean) = setToolbarVisible(visible)

    // Typing a promo code is a promo action.
    private fun OrderInputsAnalytics.onTextEntered(text: String) = logPromoAction()

    /**
     * The state's text lambda is called with the context and shown in this fragment's snackbar.
     */
    private fun showErrorMessage(state: ScreenState.Message) = makeSnackbar(state.text(requireContext()).toString(), 0)

    // The price shown on the order button and its details come from the order's calculation.
    private fun onPriceDataChanged(data: CalculateDataset?) = updateSummary(data)

    /**
     * items and details both read priceDetails. The click check reads one and the sheet uses the
     * other.
     */
    private val CalculateDataset.items: List<app.model.PriceDetailsItem>? get() = priceDetails

    private val CalculateDataset.details: List<app.model.PriceDetailsItem>? get() = priceDetails

    // The loading view follows the route point whose address is being looked up.
    private val loadingViewModel: OrderServiceViewModel get() = orderServiceViewModel

    /**
     * An index is passed only while loading, so the loading flag false clears both point
     * indicators.
     */
    private fun FrameLayout.setLoading(index: Int, loading: Boolean) = onRoutePointCountChanged(if (loading) index else null)

    // A price already shown is recalculated when the screen comes back to the front.
    private val orderPriceDataHolder: OrderServiceFragment get() = this

    /**
     * Recalculates on resume only when a price is already shown. onResume separately starts
     * calculateOrder on every resume.
     */
    private fun handleLifecycleEvent(context: Context, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME && orderServiceViewModel.priceData.value != null) {
            launch { orderServiceViewModel.calculate(context) }
        }
    }

    /**
     * Reads the promo field at call time. A null text is passed as null.
     */
    private suspend fun OrderServiceViewModel.checkPromoCode() =
        checkPromoCode(binding.content.inputs.tvPromoCode.text?.toString())

    @Inject
    lateinit var remoteConfig: GetBooleanFromRemoteConfigUseCase

    // The promo button opens the promo code field.
    private fun onPromoCodeClick() {
        // Logs the click and then shows and focuses the promo field. Hiding it again is not done
        // here.
        orderInputsAnalytics.logPromoClick("order_service")
        binding.content.inputs.tvPromoCode.makeVisible()
        binding.content.inputs.tvPromoCode.requestFocus()
    }

    // Placeholder cells shown in [container] while the categories load, [spacingDp] apart.
    private fun fillPlaceholders(count: Int, spacingDp: Int, container: LinearLayout) {
        // Clears the container first, so calling this again replaces the cells and does not add
        // more. For example, count 3 and spacing 5 give three 48dp squares with 5dp end margins.
        container.removeAllViews()
        val size = dpToPx(requireContext(), 48)
        repeat(count) {
            val cell = View(requireContext())
            cell.setBackgroundColor(android.graphics.Color.LTGRAY)
            container.addView(cell, LinearLayout.LayoutParams(size, size).apply {
                marginEnd = dpToPx(requireContext(), spacingDp)
            })
            applyShimmer(cell, requireContext())
        }
    }

    /**
     * Rebuilt on every read from canProceed and the order config, so it always reflects the
     * current login state.
     */
    private val appSettings: createorderflow.OrderFlowSettings
        get() = createorderflow.OrderFlowSettings(orderServiceViewModel.canProceed.value == true, getOrderFlowConfig())

    private val userProfile: RentParams get() = getRentCarConfig()

    private val messagesViewModel: OrderServiceViewModel get() = orderServiceViewModel

    /**
     * Null or empty promo messages are ignored.
     */
    private fun updatePriceWithPromoMessages(message: String?) {
        if (!message.isNullOrEmpty()) showMessage(message, 0)
    }

    // While no tariff can be chosen the order button looks inactive.
    private val OrderTariffsViewModel.buttonAppearance: LiveData<Boolean> get() = isSelectionEnabled

    private fun setTitleAndColor(active: Boolean) = binding.bottomPanel.bCreateOrder.setActive(active)

    // The categories row shows its placeholders while the tariffs load.
    private val OrderTariffsViewModel.tariffsState: LiveData<Boolean> get() = tariffsLoading

    /**
     * While loading, the list becomes invisible and keeps its space. Afterwards it is visible
     * unless servicesVisibility is exactly false, so a null value shows it.
     */
    private fun onTariffsStateChanged(loading: Boolean) {
        binding.bottomPanel.categoriesShimmer.root.setVisible(loading)
        if (loading) binding.bottomPanel.rvCategories.makeInvisible()
        else binding.bottomPanel.rvCategories.setVisible(orderServiceViewModel.servicesVisibility.value != false)
    }

    // A failed request leaves no price on the order button.
    private fun showErrorStatus(error: Boolean) {
        // An error also stops the price loading indicator, and hides the price. Clearing the error
        // only makes the price visible again.
        if (error) binding.bottomPanel.bCreateOrder.setPriceLoading(false)
        binding.bottomPanel.bCreateOrder.setPriceVisible(!error)
    }

    private fun onServiceListVisibilityChanged(visible: Boolean) = binding.content.tariffPanel.root.setVisible(visible)

    private fun onServicesVisibilityChanged(visible: Boolean) = binding.bottomPanel.rvCategories.setVisible(visible)

    /**
     * The first route point's title, or null when there is no first point.
     */
    private fun getFirstPointName(): String? = orderServiceViewModel.firstRoutePoint.value?.title()

    /**
     * The name of the order's first tariff, or null when the order or its tariff list is missing
     * or empty.
     */
    private fun getSelectedTariffName(): String? = orderServiceViewModel.currentOrder.value?.tariffs?.firstOrNull()?.getName()

    private val deliveryViewModel: OrderServiceViewModel get() = orderServiceViewModel

    private fun android.widget.EditText.setPhoneFormatter(formatter: android.text.TextWatcher) = addTextChangedListener(formatter)

    // The comment saved with the order goes back into its field (the field saves it on pause).
    private fun onCurrentOrder(order: Order2) {
        // Only writes when the text differs, so an unchanged comment does not replace the user's
        // text or move the cursor.
        val input = binding.content.contactsLayout.commentInput
        if (input.text?.toString().orEmpty() != order.comment.orEmpty()) input.setText(order.comment)
    }

    private val PaymentAccountActivity.Companion.intentFactory: PaymentAccountActivity.Companion get() = this

    // Adding a bank card happens on the payment account screen.
    private fun OrderServiceViewModel.addBankCard(context: Context) =
        context.startActivity(PaymentAccountActivity.create(context, true))

    private fun View.setVisibleState(visible: Boolean) = setVisible(visible)

    private fun View.setEnabledState(enabled: Boolean) {
        isEnabled = enabled
    }

    private fun updateToolbar(visibleShadow: Boolean, alpha: Float) = updateShadow(visibleShadow, alpha)

    /**
     * The date picker is opened from a coroutine, like the order-time button, but without the
     * click debounce.
     */
    private fun showDatePicker(state: ScreenState.DatePicker) {
        launch { openOrderTime() }
    }

    /**
     * A null category opens nothing, because the showTariffDialog extension checks for null.
     */
    private fun showTariffs(state: ScreenState.Tariffs) {
        launch { tariffsViewModel.showTariffDialog(this@OrderServiceFragment, state.category) }
    }

    private fun openLogin(state: ScreenState.Login) {
        loginLauncher?.launch(LoginActivity.createIntent(requireActivity()))
    }

    private fun openAgreement(state: ScreenState.Agreement) {
        AgreementPanelFragment.show(childFragmentManager) { createOrder() }
    }

    private fun openJointTrips(state: ScreenState.JointTrips) {
        launch { LaunchJointTripCoroutine(this@OrderServiceFragment).invoke(this) }
    }

    private fun showPaymentMethods(state: ScreenState.PaymentMethods) {
        launch { openPaymentMethods() }
    }

    /**
     * Same launch choice as the identityRequired observer: confirmation requirements open the
     * confirm screen and anything else opens CPF.
     */
    private fun openIdentity(state: ScreenState.Identity) {
        val identity = state.requirements
        routeLauncher?.launch(
            if (identity?.needsConfirmation == true) {
                ConfirmIdentityActivity.newIntent(requireContext(), identity)
            } else {
                CPFActivity.newIntent(requireContext(), identity?.isOptional ?: false)
            }
        )
    }

    /**
     * Closing the screen goes through the activity's back handling.
     */
    private fun closeScreen(state: ScreenState.Close) = onBackButtonClicked(binding.root)

    /**
     * The same contact pick as the phone button, with the same error snackbar when the pick cannot
     * start.
     */
    private fun openContactPicker(state: ScreenState.ContactPicker) = onPickContactClicked(null)

    // The route point views open the address search for their point.
    private fun openRoutePointPicker(state: ScreenState.RoutePointPicker) {
        // Index 0 clicks the "from" point view. Any other index, including ones beyond 1, clicks
        // the "to" view.
        if (state.index == 0) binding.content.rpvFrom.performClick() else binding.content.rpvTo.performClick()
    }

    private fun setupCategoriesList(recyclerView: RecyclerView) = setupListAdapter(recyclerView)

    // A tap while the order is being created only reminds that it is on its way.
    private fun onCreateOrderWhileLoading() = showMessage(getString(R.string.CreationOrderDescription))

    /**
     * Availability only sets enabled. The active look is set separately by setTitleAndColor.
     */
    private fun onCreateOrderAvailabilityChanged(available: Boolean) {
        binding.bottomPanel.bCreateOrder.isEnabled = available
    }

    // An order that happens without a date offers no time choice.
    private fun setCreateOrderTitles(withoutDate: Boolean) = binding.bottomPanel.bOrderTime.setVisible(!withoutDate)

    private suspend fun showTariffDelegate(tariff: Tariff) = tariffClickDialogCoroutine(this, tariff)

    /**
     * A null category is skipped, so the tariff dialog coroutine always gets a category.
     */
    private suspend fun OrderTariffsViewModel.showTariffDialog(fragment: OrderServiceFragment, category: TariffCategory?) {
        if (category != null) showTariffDialogCoroutine(fragment, category)
    }

    private fun DeniedCreateOrderDialog.showPanel(fragmentManager: androidx.fragment.app.FragmentManager, tag: String) =
        show(fragmentManager, tag)

    private fun View.setVisible(visible: Boolean, hiddenVisibility: Int) = setVisible(visible, hiddenState = hiddenVisibility)

    /**
     * Only three event kinds lead to UI here. ConfirmationRequired starts Google Pay only when its
     * state is a CountrySelection. All other events are ignored.
     */
    private fun handleCreateOrderError(event: OrderDialogEvent) {
        when (event) {
            // The check asks for a payment confirmation first (Google Pay).
            is OrderDialogEvent.ConfirmationRequired ->
                (event.state as? ScreenState.CountrySelection)?.let { startGooglePay(it) }
            is OrderDialogEvent.Denied -> showDeniedCreateOrderPanel()
            is OrderDialogEvent.NoBrariTix -> showMeetingPoint(ScreenState.IndexedText(event.message, event.index))
            else -> Unit
        }
    }

    private fun onCreateOrderPreloadingChanged(loading: Boolean) = setLoadingVisible(loading)

    /**
     * Category datasets share the services path, so they fill pickerDelegate, not
     * categoriesAdapter.
     */
    private fun showCategories(dataset: CategoriesDataset?) = applyServicesDataset(dataset)

    /**
     * After identity is confirmed, creation runs again with both flags set to true.
     */
    private suspend fun OrderServiceViewModel.onIdentityConfirmed() = createOrder(requireContext(), true, true)

    private fun onCreateOrderStateChanged(state: OrderState) = onStateChanged(state)

    // Identity screens answer through the launcher whose result goes to onIdentityResult.
    private val routeLauncher: ActivityResultLauncher<Intent>? get() = paymentLauncher2

    private fun setCreateOrderContent(flow: CreateOrderFlow) = updateFlowButtons(flow)



    /**
     * Static access to the fragment's view models and binding for coroutines started by the
     * screen. They read the same instances as the fragment's own properties.
     */
    companion object {
        /** The screen's view models, for the coroutines the screen starts. */
        fun getOrderServiceViewModel(fragment: OrderServiceFragment): OrderServiceViewModel = fragment.orderServiceViewModel

        fun getTariffsViewModel(fragment: OrderServiceFragment): OrderTariffsViewModel = fragment.tariffsViewModel

        fun getBinding(fragment: OrderServiceFragment): OrderServiceBinding = fragment.binding

        // The reload runs in the fragment's coroutine scope with its current, possibly null,
        // context.
        fun refresh(fragment: OrderServiceFragment) {
            fragment.launch { fragment.orderServiceViewModel.reloadOrder(fragment.context) }
        }

        fun updateCreateOrderButton(fragment: OrderServiceFragment, flow: CreateOrderFlow) = fragment.updateFlowButtons(flow)


        // The deep-link action names that processDeepLink switches on. Any other action adds a
        // bank card.
        private const val TARGET_ACCOUNT = "account"
        private const val TARGET_ADD_BANK_CARD = "addbankcard"
        private const val TARGET_TARIFF = "tariff"
        private const val TARGET_PAYMENT = "payment"
        private const val TARGET_TIME = "time"

        // The retry interval used when a deep link's target is not ready.
        private const val REPEAT_DELAY = 1_000L

        // The request code passed to AutoResolveHelper and matched in onActivityResult.
        private const val GOOGLE_PAY_RESULT = 991
    }

    // Until the screen is active and the predicate holds, the deep link is retried after the delay
    private fun processDeepLink(
        action: String,
        uri: Uri?,
        predicate: () -> Boolean = { true },
        delay: Long = 0L
    ) {
        // While the screen is inactive or the condition is false, a retry is posted on the list
        // container with the given delay and the same condition, and nothing else runs.
        if (!isActive() || !predicate()) {
            binding.listContainer.container.postDelayed({
                retryDeepLink(action, uri, predicate)
            }, delay)
            return
        }

        when (action) {
            // Opens the payment account only when a payment method is selected and the payment
            // shimmer is hidden or fully transparent. Otherwise it retries every second with that
            // same condition.
            TARGET_ACCOUNT, TARGET_ADD_BANK_CARD -> {
                val buttonPayment = binding.content.bPaymentShimmer
                if (orderServiceViewModel.selectedPaymentMethod.value != null &&
                    (!buttonPayment.isVisible || buttonPayment.alpha == 0f)
                ) {
                    val intent = PaymentAccountActivity.intentFactory.create(requireContext(), true)
                    intent.data = uri
                    startActivity(intent)
                } else {
                    processDeepLink(action, uri, {
                        orderServiceViewModel.selectedPaymentMethod.value != null &&
                            (!buttonPayment.isVisible || buttonPayment.alpha == 0f)
                    }, REPEAT_DELAY)
                }
            }

            // Waits while the tariff panel is visible or the order is not empty. Then it clicks
            // the tariff button and, in a coroutine, selects the category found from the URI
            // through the categories adapter's callback.
            TARGET_TARIFF -> {
                val tariffPanel = binding.content.tariffPanel
                if (tariffPanel.root.isVisible || orderServiceViewModel.isOrderEmptyLiveData.value != true) {
                    processDeepLink(action, uri, {
                        !binding.content.tariffPanel.root.isVisible && orderServiceViewModel.isOrderEmptyLiveData.value == true
                    }, REPEAT_DELAY)
                } else {
                    clickNow(binding.content.tariffButton)
                    launch {
                        if (!orderServiceViewModel.isCityAvailable()) {
                            orderServiceViewModel.setComment(null)
                        }
                        tariffsViewModel.findCategoryByUri(uri)?.let {
                            categoriesAdapter?.callback?.onCategorySelected(it)
                        }
                    }
                }
            }

            TARGET_PAYMENT -> {
                // A missing or non-numeric id gives null. For example, "?id=abc" throws during
                // toInt, runCatching catches it, and the link is treated as having no id.
                val payId = runCatching { uri?.getQueryParameter("id")?.toInt() }.getOrNull()
                if (payId == null) {
                    val buttonPayment = binding.content.bPaymentShimmer
                    // The pay button is clicked once the payment shimmer is hidden or transparent.
                    // Until then the action retries every second.
                    if (!buttonPayment.isVisible || buttonPayment.alpha == 0f) {
                        binding.content.payButton.callOnClick()
                    } else {
                        processDeepLink(action, uri, {
                            !binding.content.bPaymentShimmer.isVisible || binding.content.bPaymentShimmer.alpha == 0f
                        }, REPEAT_DELAY)
                    }
                }
            }

            // The time button is clicked only if it is visible at that moment. This case does not
            // retry.
            TARGET_TIME -> {
                if (binding.content.timeButton.isVisible) {
                    binding.content.timeButton.callOnClick()
                }
            }

            else -> {
                // Any unrecognised action opens the payment account screen to add a bank card.
                launch {
                    orderServiceViewModel.addBankCard(requireContext())
                }
            }
        }
    }

    /**
     * Retries pass the same condition with a delay of zero.
     */
    private fun retryDeepLink(action: String, uri: Uri?, predicate: () -> Boolean) {
        processDeepLink(action, uri, predicate, 0L)
    }

    /**
     * The tag check stops a second denied panel from being added while one is already in the
     * fragment manager.
     */
    private fun showDeniedCreateOrderPanel() {
        launch {
            if (childFragmentManager.findFragmentByTag("denied_create_order") != null) return@launch
            orderServiceViewModel.createDeniedDialog(CallCenterClickListener(this@OrderServiceFragment)).showPanel(
                childFragmentManager,
                "denied_create_order"
            )
        }
    }

    private fun setupListAdapter(recyclerView: RecyclerView) {
        // The flag decides which adapter the categories list gets. An adapter created earlier is
        // reused when the view is rebuilt, so its data survives.
        if (UiUtils.helpers.isNewTariffsEnabled) {
            recyclerView.adapter = pickerDelegate ?: OrderServiceAdapter(object : OrderServiceAdapter.TariffSelectionHandler() {
                override fun applyTariff(tariff: Tariff) {
                    launch { showTariffDelegate(tariff) }
                }
            }).also { pickerDelegate = it }
        } else {
            recyclerView.adapter = categoriesAdapter ?: TariffCategoriesAdapter(object : TariffCategoriesAdapter.CategorySelectListener {
                override fun onCategorySelected(category: TariffCategory?) {
                    // A category with a marketplace tariff opens the web view, using an empty URL
                    // when the tariff has none. Otherwise the tariff dialog opens. A null category
                    // reaches that dialog path and shows nothing.
                    category?.findNewTariff()?.let { tariff ->
                        requireContext().let {
                            it.startActivity(createIntent(it, WebViewActivity::class.java,
                                "web_new_marketplace" to true,
                                "web_url" to (tariff.marketPlaceMeta?.url ?: "")
                            ))
                        }
                    } ?: launch {
                        tariffsViewModel.showTariffDialog(this@OrderServiceFragment, category)
                    }
                }
            }).also { categoriesAdapter = it }
        }
    }

    /**
     * Shown in this fragment's snackbar above the bottom bar.
     */
    private fun showErrorMessage(message: OrderServiceEvent.Message) {
        makeSnackbar(message.text(requireContext())?.toString(), 0)
    }

    /**
     * The "next" button is the positive button. Only the "Close" (negative) button sets
     * isDeliveryClicked to true.
     */
    private fun showAttentionDialog(text: OrderServiceEvent.PlainText) {
        activity?.let {
            if (!it.isFinishing) {
                AlertDialogFragment.create(
                    object : AlertDialogFragment.EmptyListener() {
                        override fun onNegative(listenerId: Int) {
                            launch { deliveryViewModel.isDeliveryClicked = true }
                        }
                    },
                    null,
                    null,
                    getString(com.priravik.base.R.string.Attention),
                    text.text,
                    getString(com.priravik.base.R.string.next),
                    getString(com.priravik.base.R.string.Close),
                    null,
                    true,
                    0
                ).showDialog(childFragmentManager, "fragment_dialog")
            }
        }
    }

    private fun showCreateOrderDialog(progress: OrderServiceEvent.Loading) {
        activity?.let {
            if (!it.isFinishing) {
                AlertDialogFragment.create(
                    object : AlertDialogFragment.EmptyListener() {
                        override fun onNeutral(listenerId: Int) {
                            launch { orderServiceViewModel.createOrderDialogShow(false) }
                        }
                    },
                    null,
                    null,
                    getString(com.priravik.base.R.string.CreationOrder),
                    getString(com.priravik.base.R.string.CreationOrderDescription),
                    getString(com.priravik.base.R.string.NotCreate),
                    getString(com.priravik.base.R.string.Create),
                    null,
                    true,
                    0
                ).showDialog(childFragmentManager, "fragment_dialog")
            }
        }
    }

    /**
     * Only the Cancel button has an action. It calls setSelection(0) on the route list, and
     * "Choose" just closes the dialog.
     */
    private fun showChooseDialog(notice: OrderServiceEvent.Notice) {
        activity?.let {
            if (!it.isFinishing) {
                AlertDialogFragment.create(
                    object : AlertDialogFragment.EmptyListener() {
                        override fun onNegative(listenerId: Int) {
                            routePointsController?.setSelection(0)
                        }
                    },
                    null,
                    null,
                    null,
                    notice.text(requireContext()),
                    getString(com.priravik.base.R.string.Choose),
                    getString(com.priravik.base.R.string.Cancel),
                    null,
                    true,
                    0
                ).showDialog(childFragmentManager, "fragment_dialog")
            }
        }
    }


    // ---- from OrderServiceFragment.6.kt ----





    private fun showChoiceDialog(value: ScreenState.Banner) {
        // Returns from the whole function when the activity is finishing. Cancel selects route
        // point 1.
        this.activity?.let {
            if (it.isFinishing) return

            val dialog = AlertDialogFragment.create(
                object : AlertDialogFragment.EmptyListener() {
                    override fun onNegative(listenerId: Int) {
                        routePointsController?.selectPoint(1)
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
                0,
            )
            dialog.show(childFragmentManager, "fragment_dialog")
        }
    }

    /**
     * Fills the order options view with a copy of the options and the tracking info.
     */
    private fun showOptionsList(dataset: OrderPriceData) {
        binding.content.orderOptions.updateOptions(
            dataset.options?.toMutableList(),
            dataset.trackingInfo,
            false,
        )
    }

    private fun showMessageText(value: ScreenState.Label) {
        showMessage(value.text(requireContext())?.toString(), 0)
    }

    /**
     * The panel comes from a suspend call and is added under the "meet_points" tag with a regular
     * commit, so it appears on the next pass of the fragment manager.
     */
    private fun showRoutePointCommentPanel(pointIndex: Int) {
        launch {
            val panel = orderServiceViewModel.getOptionsForPoint(
                    pointIndex,
                    getString(R.string.meet_point_hint),
                    BrariTixClickListener(this@OrderServiceFragment),
                )
            childFragmentManager.beginTransaction().apply {
                add(panel, "meet_points")
                commit()
            }
        }
    }

    /**
     * Only the "GooglePay" type starts a request. The country and currency codes may be null. The
     * result comes back to onActivityResult under GOOGLE_PAY_RESULT.
     */
    private fun startGooglePay(value: ScreenState.CountrySelection) {
        if (value.type == "GooglePay") {
            AutoResolveHelper.resolveTask(
                GooglePayHelper.loadPaymentData(
                    requireContext(),
                    value.currentCountry?.countryCode,
                    value.currentCountry?.currencyCode,
                ),
                requireActivity(),
                GOOGLE_PAY_RESULT,
            )
        }
    }

    /**
     * Fills the point options, then the details block when it exists. Each text field gets its
     * cursor placed at the end after setText.
     */
    private fun showRoutePoints(dataset: OrderPriceData) {
        binding.content.pointOptions.updateOptions(
            dataset.options?.toMutableList(),
            dataset.trackingInfo,
            false,
        )
        dataset.details?.let {
            binding.content.details.imageView.loadImage(it.image)
            binding.content.details.textInput.setText(it.text)
            binding.content.details.textInput.setSelection(binding.content.details.textInput.text?.length ?: 0)

            binding.content.details.iconView.loadImage(it.icon)
            // The formatter is added before the phone code is set, so the prefilled code already
            // goes through it.
            it.phoneFormatter?.let { formatter ->
                binding.content.details.phoneInput.setPhoneFormatter(formatter)
            }
            // A non-blank code is shown with a leading "+". A null or blank code leaves the field
            // empty.
            binding.content.details.phoneInput.setText(
                if (!it.phoneCode.isNullOrBlank()) "+" + it.phoneCode else ""
            )
            binding.content.details.phoneInput.setSelection(binding.content.details.phoneInput.text?.length ?: 0)
        }
    }

    /**
     * A null panel adds nothing. Otherwise it is added under the "delivery" tag.
     */
    private fun showDeliveryInfo(value: ScreenState.Idle) {
        launch {
            val panel = routePointsViewModel.getPointDetails(null)
                ?: return@launch
            childFragmentManager.beginTransaction().apply {
                add(panel, "delivery")
                commit()
            }
        }
    }

    /**
     * Showing the panel also enables it. Hiding it leaves its enabled state unchanged.
     */
    private fun setBottomPanelVisible(visible: Boolean) {
        binding.actions.bottomPanel.setVisibleState(visible)
        if (visible) {
            binding.actions.bottomPanel.setEnabledState(true)
        }
    }

    /**
     * A null index selects nothing.
     */
    private fun selectRoutePoint(value: ScreenState.IndexSelection) {
        value.index?.let {
            routePointsController?.selectPoint(it)
        }
    }

    /**
     * True prepares the entrance: each route point child is hidden and shifted left by (i+1)×32dp,
     * so child 0 starts 32dp left and child 2 starts 96dp left. The loader and the overlay are
     * shown.
     */
    private fun animateRoutePoints(visible: Boolean) {
        if (visible) {
            repeat(binding.content.routePointsContainer.childCount, action = {
                binding.content.routePointsContainer.getChildAt(it)?.alpha = 0f
                binding.content.routePointsContainer
                    .getChildAt(it)
                    ?.translationX = dpToPx(requireContext(), (it + 1) * 32) * -1f
            })
            binding.loader.show()
            binding.overlay.alpha = 1f
            binding.actions.brariTixPanel.alpha = 0f
            val measuredHeight = binding.actions.brariTixPanel.measuredHeight
            // The panel starts below by its measured height. Before its first measure it uses
            // 160dp instead.
            binding.actions.brariTixPanel.translationY =
                (if (measuredHeight > 0) measuredHeight else dpToPx(requireContext(), 160)).toFloat()
        } else {
            // False plays the entrance: children fade and slide back over 500ms, each starting
            // 50ms after the one before it. The panel rises over 350ms. Earlier animations are
            // cancelled first.
            repeat(binding.content.routePointsContainer.childCount, action = {
                binding.content.routePointsContainer.getChildAt(it)?.animate()?.cancel()
                binding.content.routePointsContainer
                    .getChildAt(it)
                    ?.animate()
                    ?.setInterpolator(LinearOutSlowInInterpolator())
                    ?.alpha(1f)
                    ?.translationX(0f)
                    ?.setDuration(500)
                    ?.setStartDelay(it * 50L)
                    ?.start()
            })
            binding.loader.hide()
            binding.actions.brariTixPanel.animate().cancel()
            binding.actions.brariTixPanel
                .animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(350)
                .setInterpolator(LinearOutSlowInInterpolator())
                .start()
        }
    }

    /**
     * Returns when the activity is finishing. The dialog prefills the hint, accepts up to four
     * lines, only allows a non-empty value, and saves it in a coroutine.
     */
    private fun showAdditionalInfoDialog(value: ScreenState.Hint) {
        this.activity?.let {
            if (it.isFinishing) return

            val dialog = InputDialog.create(
                text = value.hint?.toString(),
                title = getString(R.string.additional_information),
                // multi-line text with capitalized sentences
                inputType = 147457,
                dimmed = true,
                validateOn = listOf("notEmpty"),
                positive = getString(R.string.Ok),
                listener =
                    object : InputDialog.Listener {
                        override fun onConfirm(value: String) {
                            launch {
                                orderServiceViewModel.saveAdditionalInfo(value)
                            }
                        }
                    },
                maxLines = 4,
            )
            dialog.show(childFragmentManager, "fragment_dialog")
        }
    }

    /**
     * The progress and the button swap through alpha and not visibility, so the layout never
     * moves. The button cannot be tapped while the progress shows.
     */
    private fun setConfirmButtonState(visible: Boolean) {
        if (visible) {
            binding.actions.confirmButton.alpha = 0f
            binding.actions.confirmButton.isEnabled = false
            binding.actions.confirmProgress.alpha = 1f
        } else {
            binding.actions.confirmProgress.alpha = 0f
            binding.actions.confirmButton.alpha = 1f
            binding.actions.confirmButton.isEnabled = true
        }
    }

    private fun handleMeetingPointEmpty(value: ScreenState.Position) {
        // The message is skipped only when the index is 0 and route point 0 is enabled. A missing
        // route points controller always shows it.
        if (value.index != 0 || routePointsController?.isPointEnabled(0) != true) {
            showMessage(
                getString(R.string.meeting_point_empty),
                0,
            )
        }
    }

    // ---- from OrderServiceFragment.7.kt ----






    @Inject
    lateinit var panelAnalytics: OrderPanelTracker

    @Inject
    lateinit var serviceAnalytics: AddressPanelTracker

    @Inject
    lateinit var eopAnalytics: ContactOptionAnalytics



    /**
     * Swaps the primary and secondary buttons through alpha. The primary button is disabled while
     * it is hidden.
     */
    private fun updateButtonsVisibility(visible: Boolean){
        if(visible){
            binding.bottomPanel.primaryButton.alpha = 0f
            binding.bottomPanel.primaryButton.isEnabled = false
            binding.bottomPanel.secondaryButton.alpha = 1f
        }else{
            binding.bottomPanel.secondaryButton.alpha = 0f
            binding.bottomPanel.primaryButton.alpha = 1f
            binding.bottomPanel.primaryButton.isEnabled = true
        }

    }

    private fun showTextMessage(value: ScreenState.Error) {
        showMessage(value.text?.toString(), 0)
    }

    /**
     * The loading view and the buttons container always have opposite visibility, and the hidden
     * one keeps its space.
     */
    private fun setLoadingVisible(visible: Boolean){
        binding.bottomPanel.loading.root.setVisible(visible, hiddenVisibility = 4)
        binding.bottomPanel.buttonsContainer.setVisible(!visible, hiddenVisibility = 4)
    }

    /**
     * The snackbar sits on the bottom bar and is moved up by the bar's height when the bar is
     * displayed, so it does not cover the bar. If the helper returns null, the base implementation
     * creates the snackbar.
     */
    override fun makeSnackbar(message: String?, duration: Int): Snackbar? {
        val snackbar = SnackbarHelper.createSnackbar(binding.bottomPanel.bottomBar, message, duration)
        if(snackbar != null) {
            if(binding.bottomPanel.bottomBar.isDisplayed()){
                snackbar.view.translationY =  - 1f * binding.bottomPanel.bottomBar.measuredHeight
            }else{
                snackbar.view.translationY =  0f
            }

            return snackbar
        }else{
            return super.makeSnackbar(message, duration)
        }
    }

    /**
     * A non-empty order is cleared only at ON_STOP, so the form keeps its contents while the
     * screen is still visible. Always returns true.
     */
    override fun onBackPressed(): Boolean {
        val isOrderEmpty = viewModel.getIsOrderEmptyLiveData().value ?: false
        if (!isOrderEmpty) {
            runOnLifecycleEvent(Lifecycle.Event.ON_STOP, true) { viewModel.clearOrder() }
        }
        return true
    }

    /**
     * Deep-link actions from outside enter the same handling as the debt dialog buttons.
     */
    override fun onAction(action: String, uri: Uri?) {
        performAction(action, uri)
    }

    /**
     * After authentication the order is calculated again.
     */
    override fun onAuth() {
        super.onAuth()
        launch { viewModel.calculateOrder(requireContext()) }
    }

    /**
     * Only the Google Pay request code is handled. Payment data is read only for an OK result with
     * data, and a cancel or failure passes null to the view model.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            GOOGLE_PAY_RESULT -> {
                launch {
                    viewModel.onPaymentDataReceived(
                        requireContext(),
                        (if (resultCode==Activity.RESULT_OK && data != null) PaymentData.getFromIntent(data) else null),
                    )
                }
            }
        }
    }


    /**
     * Launchers must be registered before the fragment is created, and onAttach comes before
     * onCreate. onDetach unregisters each one.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        addressLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onRoutePointResult(this, it) }
        addressLauncher2 = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onAgreementResult(this, it) }
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onOrderResult(this, it) }
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPhonePicked(this, it) }
        contactLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPhonePicked(this, it) }
        paymentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPaymentResult(this, it) }
        paymentLauncher2 = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onIdentityResult(this, it) }
    }

    /**
     * Set only when onCreateView changed the window. onDestroyView undoes the change only when
     * this is set.
     */
    private var windowStyled = false

    /**
     * Records whether onCreateView turned the light status bar bit on, so only that bit is cleared
     * later.
     */
    private var lightStatusBarAdded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without attaching to container. The fragment manager attaches the returned
        // root.
        binding = OrderServiceBinding.inflate(inflater, container, false)

        setupObservers()
        orderTariffsViewModel.bind(requireContext(), this)
        viewModel.init(requireContext(), this)

        // The window is restyled only for a non-empty order, checked once when the view is
        // created, and the route points start their entrance state.
        if (viewModel.getIsOrderEmptyLiveData().value != true) {
            windowStyled = true
            animateRoutePoints(true)
            val window = requireActivity().window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // The light status bar is skipped when the transparent status bar setting is on, and
            // on EMUI or MIUI devices.
            if (!AppSettings.transparentStatusBar.value && !MiUiHelper.isEmUi() && !MiUiHelper.isMiUi()) {
                // For example, if the bit was already set, this stays false and onDestroyView
                // leaves the bit alone.
                lightStatusBarAdded = (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.BackgroundColor)
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The restore runs only when onCreateView changed the window, whatever the order state is
     * now.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The flag is reset before the window is restored, so a second destroy does nothing. The
        // bottom menu is always shown again here.
        if (windowStyled) {
            windowStyled = false
            val window = requireActivity().window
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (lightStatusBarAdded) {
                // Only the light-status-bar bit that onCreateView added is cleared, so the bit
                // returns to its prior state.
                lightStatusBarAdded = false
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            (requireActivity() as? MenuVisibilityView)?.setMenuVisible(true, false)
        }
    }


    /**
     * Unregisters every launcher registered in onAttach. Launchers that were never assigned are
     * skipped through ?.
     */
    override fun onDetach() {
        super.onDetach()
        addressLauncher?.unregister()
        addressLauncher2?.unregister()
        loginLauncher?.unregister()
        activityResultLauncher?.unregister()
        contactLauncher?.unregister()
        paymentLauncher?.unregister()
        paymentLauncher2?.unregister()
    }

    /**
     * The scroll listener is removed so it does not outlive the visible screen.
     */
    override fun onPause() {
        super.onPause()
        binding.content.scrollView.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        // For a non-empty order, the contacts comment and the other phone number are saved in a
        // coroutine when the screen pauses.
        if (viewModel.getIsOrderEmptyLiveData().value != true) {
            launch {
                viewModel.setComment(binding.content.contactsLayout.commentInput.text?.toString())
                viewModel.setOtherPhone(binding.content.contactsLayout.phoneInput.interPhone)
            }
        }
    }

    /**
     * Adds the scroll listener back and recalculates the order on every resume.
     */
    override fun onResume() {
        super.onResume()
        binding.content.scrollView.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
        launch { viewModel.calculateOrder(requireContext()) }
    }
}

/**
 * Module-level access for code that has the fragment but not its companion.
 */
internal fun getOrderServiceViewModel(fragment: OrderServiceFragment): OrderServiceViewModel =
    fragment.orderServiceViewModel

internal fun getTariffsViewModel(fragment: OrderServiceFragment): OrderTariffsViewModel =
    OrderServiceFragment.getTariffsViewModel(fragment)

internal fun getRoutePointsViewModel(fragment: OrderServiceFragment): OrderRoutePointsViewModel =
    fragment.getRoutePointsViewModel()

// Price info is the price details sheet without a button title.
internal fun PriceDetailsFragment.Companion.newInstance(
    callback: PriceDetailsFragment.OrderCallback?,
    details: List<app.model.PriceDetailsItem>?
): PriceDetailsFragment = newInstance(callback, details, null)

/**
 * A message dialog whose confirming button runs [onConfirm]. The decline label comes before the
 * confirm label, as the screen passes them.
 */
internal fun MessageDialogFragment.Factory.newInstance(
    onConfirm: () -> Unit,
    customHeader: app.model.DialogContent.Header?,
    htmlContent: app.model.DialogContent.HtmlContent?,
    title: CharSequence?,
    message: CharSequence?,
    declineText: String?,
    confirmText: String?,
    neutralText: String?,
    cancelable: Boolean,
    listenerId: Int
): MessageDialogFragment = newInstance(
    object : MessageDialogFragment.EmptyListener() {
        // Only the confirm button has an action. The factory then receives confirmText as its
        // positive label and declineText as its negative label, which swaps the order in which the
        // caller passed them.
        override fun onPositive(listenerId: Int) = onConfirm()
    },
    customHeader, htmlContent, title, message, confirmText, declineText, neutralText, cancelable, listenerId
)

/**
 * Wraps the orderflow functions so call sites can use the OrderTextFormatter name.
 */
internal fun OrderTextFormatter.getFlowButtonText(
    flow: CreateOrderFlow?,
    context: Context,
    order: OrderParams,
    rent: RentParams
): CharSequence = orderflow.orderButtonTitle(flow, context, order, rent)

internal fun OrderTextFormatter.getRentCarAgreementText(rent: RentParams): CharSequence = orderflow.rentCarAgreementText(rent)

internal fun ExtraOptionsDialog.getSelectedOptions(): List<Option> = options

/**
 * The tariffs that the options callbacks return, sent with the active-order analytics.
 */
internal fun OrderServiceViewModel.OptionsCallbacks.buildInfo(): List<TariffCategory>? = getTariffs()

private val app.model.Country2.countryCode: String? get() = code

// The services of a service order are the tariffs of the chosen category.
private val CategoriesDataset.services: List<Tariff>? get() = selected?.tariffs

/**
 * The first tariff of the selected category whose class id is in selectedIds. It is null when no
 * category is selected or no tariff matches.
 */
private val CategoriesDataset.selectedService: Tariff?
    get() = selected?.tariffs?.firstOrNull { it.getClassId() in selectedIds }

internal fun AlertDialogFragment.Factory.create(
    listener: AlertDialogFragment.Listener?,
    customHeader: app.model.DialogContent.Header?,
    htmlContent: app.model.DialogContent.HtmlContent?,
    title: CharSequence?,
    message: CharSequence?,
    positiveText: String?,
    negativeText: String?,
    neutralText: String?,
    cancelable: Boolean,
    listenerId: Int
): AlertDialogFragment = newInstance(
    listener, customHeader, htmlContent, title, message, positiveText, negativeText, neutralText, cancelable, listenerId
)

/**
 * When createIntent returns null, it falls back to a plain intent for the activity with no
 * identity extras.
 */
internal fun ConfirmIdentityActivity.Companion.newIntent(context: Context, identity: IdentityRequirements): Intent =
    createIntent(context, identity) ?: Intent(context, ConfirmIdentityActivity::class.java)
