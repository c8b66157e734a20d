/*
 * Runs the screen that edits an existing trip, or creates or edits a favorite ride, with the mode
 * taken from the intent extras that the companion factories set. onCreate inflates the binding and
 * registers two result launchers. It then calls initViews, attaches the tariffs view model and
 * initialises the edit view model with the intent. initViews wires the click listeners and
 * subscribes to LiveData from the edit, route-point, tariff and rent-car agreement view models,
 * and each observer hands its value to one update method for the content area or the bottom panel.
 * The extras that open a tariff category or the payment methods are read once and then removed.
 * Google Pay results come back through onActivityResult under the request code that
 * launchGooglePay passes.
 */
package com.priravik.priravik.feature.edittrip

import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.order.CreateOrderFlow as AgreementFlow
import agreement.getRentCarAgreementText
import agreement.getSubmitButtonText
import agreement.openRentCarAgreement
import app.analytics.EditTripAnalytics
import app.analytics.TemplateAnalytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.order.AllowedChanges
import clicks.DebouncedClickListener
import adapters.ColorsAdapter
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.options.OptionsListView
import com.priravik.priravik.feature.order.rent_car_agreement.RentCarAgreementViewModel
import com.priravik.priravik.feature.route.RoutePointsHelper
import com.priravik.priravik.feature.route.TripRoutePointsViewModel
import com.priravik.priravik.feature.tariffs.TariffCategoriesAdapter
import com.priravik.priravik.struct.SuccessMessageResponse
import com.priravik.priravik.ui.widgets.PriceTextAccentButton
import com.priravik.tools.ui.PaddingItemDecoration
import app.databinding.ActivityEditTripBinding
import app.dialog.AlertDialogFragment as ConfirmDialog
import extensions.gone
import extensions.invisible
import extensions.isDisplayed
import app.ext.getPaymentMethodIcon
import app.ext.getPaymentMethodName
import app.ext.ViewUtils
import extensions.show
import extensions.showIf
import googlepay.GooglePayHelper
import kotlinx.coroutines.launch
import javax.inject.Inject
import app.model.RoutePoint as Address
import app.model.CalculateDataset
import model.FavoriteSection
import app.model.CategoryFilterState
import app.model.City
import app.model.Country2
import app.model.Option
import models.OptionsDataset
import app.model.ScreenText
import app.model.DriverAddress as ServicePoint
import app.model.Orderable
import app.model.Tariff
import app.model.TariffCategory
import app.model.TariffSelectionState
import app.payment.PaymentMethod
import rentcar.RentCarAgreementSheet
import app.ui.routelist.RoutePointsAdapter
import analytics.ScreenInfo
import shimmer.startShimmer
import services.OrderServiceAdapter as TariffsAdapter
import app.notification.AppUtils
import utils.SnackbarUtils
import utils.dpToPx
import app.databinding.EditTripBottomPanelBinding
import app.databinding.EditTripShimmerCategoriesBinding
import app.databinding.EditTripFavoriteBinding
import app.databinding.EditTripProgressBinding

/**
 * Only one of tariffAdapter and categoryAdapter is created, so update paths go through safe calls
 * and become no-ops for the missing adapter.
 */
class EditTripActivity : BaseActivity() {
    companion object {
        /**
         * Always sets mode "editTrip". openTariffsCategory is a category code that updateTariffs
         * selects once the tariffs have loaded. openPayments makes updatePaymentMethod click the
         * payment button once.
         */
        fun createTripIntent(
            context: Context,
            tripId: Long,
            openTariffsCategory: String?,
            openPayments: Boolean
        ): Intent {
            val intent = Intent(context, EditTripActivity::class.java)
            intent.putExtra("extraTripId", tripId)
            intent.putExtra("extraMode", "editTrip")
            intent.putExtra("extraOpenTariffCategory", openTariffsCategory)
            intent.putExtra("extraOpenPaymentMethods", openPayments)
            return intent
        }

        /**
         * Sets no trip id, so onCreate reports the -1L default to analytics. A null favoriteId
         * gives "addFavorite" and any other value gives "editFavorite".
         */
        fun createFavoriteIntent(
            context: Context,
            favoriteId: Long?
        ): Intent {
            val intent = Intent(context, EditTripActivity::class.java)
            intent.putExtra("extraFavoriteId", favoriteId)
            if (favoriteId != null) {
                intent.putExtra("extraMode", "editFavorite")
            } else {
                intent.putExtra("extraMode", "addFavorite")
            }
            return intent
        }
    }

    /**
     * Registered in onCreate. On RESULT_OK its callback asks editTripViewModel to apply cached
     * options; internal visibility lets code elsewhere in the module launch it.
     */
    internal var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Assigned in onCreate before initViews runs, so the route-point helpers receive a registered
     * launcher; if initViews were called first they would get null.
     */
    private var pointResultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Returned by setupNonRoutePoints and later used to compare flagged points and to set items
     * from priceOptions.
     */
    private var routeAdapter: RoutePointsAdapter? = null
    private var tariffAdapter: TariffsAdapter? = null
    private var categoryAdapter: TariffCategoriesAdapter? = null

    @Inject
    lateinit var analytics: EditTripAnalytics
    @Inject
    lateinit var favoriteAnalytics: TemplateAnalytics

    internal lateinit var binding: ActivityEditTripBinding

    internal val editTripViewModel: EditTripViewModel by viewModels()
    internal val tripRoutePointsViewModel: TripRoutePointsViewModel by viewModels()
    internal val tariffsViewModel: EditTripTariffsViewModel by viewModels()
    private val rentCarAgreementViewModel: RentCarAgreementViewModel by viewModels()

    /**
     * Added in onResume and removed in onPause. It is also invoked directly when loading ends, so
     * the shadow is right before any scroll happens.
     */
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        updateToolbarShadow()
    }

    /**
     * When the trip is neither an Orderable nor an OrderStatus, the let block is skipped and the
     * options list keeps its previous contents.
     */
    private fun showOptions(value: OptionsDataset) {
        // An edited trip (OrderStatus) has its options' visibility rules resolved against its template.
        (value.trip as? Orderable ?: (value.trip as? app.order.OrderStatus)?.toTemplate())?.let { binding.olvOptions.updateOptions(value.options, it, false) }
    }

    /**
     * Driven by saveEnabled. Showing the price also clears its loading state, so a previous
     * spinner does not stay on.
     */
    private fun showBottomPanel(value: Boolean) {
        binding.bottomPanel.bSubmit.setPriceVisible(value)

        if (value) {
            binding.bottomPanel.bSubmit.setPriceLoading(false)
        }
    }

    /**
     * Dims the loader only when the main loading flag is false or unset, so it does not add a
     * second dim layer over the full-screen loading state.
     */
    private fun showCityProgress(value: Boolean) {
        if (value) {
            binding.progress.pbLoading.setDimmed(!(editTripViewModel.loading.value ?: false))
            binding.progress.pbLoading.showLoader(this, getString(R.string.SelectingCity))
        } else {
            binding.progress.pbLoading.hideLoader(this)
        }
    }

    /**
     * Called from a 500 ms delayed post, which is why isAlive is checked first. A missing adapter
     * returns, and a negative index (no selection) skips the scroll.
     */
    private fun scrollCategoryIntoView() {
        if (isAlive) {
            if (binding.bottomPanel.rvCategories.isDisplayed()) {
                val pos = categoryAdapter?.selectedIndex ?: return
                if (pos >= 0) {
                    binding.bottomPanel.rvCategories.smoothScrollToPosition(pos)
                }
            }
        }
    }

    /**
     * Uses rvCategories because setupCategoriesList puts the tariff adapter on that same list when
     * tariff mode is enabled.
     */
    private fun scrollTariffIntoView() {
        if (isAlive) {
            if (binding.bottomPanel.rvCategories.isDisplayed()) {
                val pos = tariffAdapter?.selectedPosition ?: return
                if (pos >= 0) {
                    binding.bottomPanel.rvCategories.smoothScrollToPosition(pos)
                }
            }
        }
    }

    /**
     * With show true it resets every content child to transparent and shifts it left by (i + 1) *
     * 32 dp, so the third child (i = 2) starts 96 dp out. With false it animates the children back
     * in order.
     */
    private fun animateContent(show: Boolean) {
        if (show) {
            for (i in 0 until binding.clContent.childCount) {
                binding.clContent.getChildAt(i)?.alpha = 0f
                binding.clContent.getChildAt(i)?.translationX = dpToPx(this, (i + 1) * 32) * -1f
            }

            binding.vLoading.show()
            binding.vShadow.alpha = 1f

            binding.bottomPanel.llPanel.alpha = 0f
            // Before the panel has been measured its height is 0, so the 160 dp fallback keeps it
            // off screen for the first slide-in.
            binding.bottomPanel.llPanel.translationY =
                (binding.bottomPanel.llPanel.measuredHeight.takeIf { it > 0 } ?: dpToPx(this, 160)).toFloat()
        } else {
            for (i in 0 until binding.clContent.childCount) {
                // Cancelling first stops a running animation from fighting the new one when
                // loading flips quickly.
                binding.clContent.getChildAt(i)?.animate()?.cancel()
                binding.clContent.getChildAt(i)?.animate()?.setInterpolator(androidx.interpolator.view.animation.LinearOutSlowInInterpolator())
                    ?.alpha(1f)
                    ?.translationX(0f)
                    ?.setDuration(500)
                    ?.setStartDelay(i * 50L)
                    ?.start()
            }

            binding.vLoading.invisible()

            binding.bottomPanel.llPanel.animate().cancel()
            binding.bottomPanel.llPanel.animate().alpha(1f).translationY(0f).setDuration(350)
                .setInterpolator(androidx.interpolator.view.animation.LinearOutSlowInInterpolator())
                .start()
        }
    }

    /**
     * While loading, the real button is transparent and disabled and the shimmer is fully opaque.
     * On finish the shimmer fades out over 250 ms while the button reappears at once and is
     * re-enabled.
     */
    private fun animateDetailsButton(showLoading: Boolean) {
        if (showLoading) {
            binding.bottomPanel.bDetails.alpha = 0f
            binding.bottomPanel.bDetails.isEnabled = false
            binding.bottomPanel.bDetailsShimmer.animate().cancel()
            binding.bottomPanel.bDetailsShimmer.alpha = 1f
        } else {
            binding.bottomPanel.bDetailsShimmer.animate().cancel()
            binding.bottomPanel.bDetailsShimmer.animate().alpha(0f).setDuration(250).start()
            binding.bottomPanel.bDetails.alpha = 1f
            binding.bottomPanel.bDetails.isEnabled = true
        }
    }

    /**
     * Same swap as animateDetailsButton, applied to the payment button and its shimmer.
     */
    private fun animatePaymentButton(showLoading: Boolean) {
        if (showLoading) {
            binding.bottomPanel.bPayment.alpha = 0f
            binding.bottomPanel.bPayment.isEnabled = false
            binding.bottomPanel.bPaymentShimmer.animate().cancel()
            binding.bottomPanel.bPaymentShimmer.alpha = 1f
        } else {
            binding.bottomPanel.bPaymentShimmer.animate().cancel()
            binding.bottomPanel.bPaymentShimmer.animate().alpha(0f).setDuration(250).start()
            binding.bottomPanel.bPayment.alpha = 1f
            binding.bottomPanel.bPayment.isEnabled = true
        }
    }

    /**
     * Shared by the submitting observer, the Google Pay start, payment cancellation and the Google
     * Pay error result. Any of them can hide the loader that another one showed.
     */
    private fun showChangingOrderProgress(value: Boolean) {
        if (value) {
            binding.progress.pbLoading.setDimmed(!(editTripViewModel.loading.value ?: false))
            binding.progress.pbLoading.showLoader(this, getString(R.string.changing_order))
        } else {
            binding.progress.pbLoading.hideLoader(this)
        }
    }

    /**
     * INVISIBLE keeps the hidden view's space in the layout, so swapping the shimmer and the list
     * does not change the panel height.
     */
    private fun updateListVisibility(showShimmer: Boolean) {
        binding.bottomPanel.shimmerCategories.root.showIf(showShimmer, hiddenVisibility = View.INVISIBLE)
        binding.bottomPanel.rvCategories.showIf(!showShimmer, hiddenVisibility = View.INVISIBLE)
    }

    /**
     * Half alpha is the only visual sign of the disabled state. Callers pass the permission flags
     * from AllowedChanges.
     */
    private fun setButtonEnabled(view: View, enable: Boolean) {
        if (enable) {
            view.alpha = 1f
            view.isEnabled = true
        } else {
            view.alpha = .5f
            view.isEnabled = false
        }
    }

    /**
     * Acts only when the token equals "GooglePay" and ignores any other token. The request code
     * given to resolveTask must match the one onActivityResult checks.
     */
    private fun launchGooglePay(token: String?, country: Country2?) {
        if (token == "GooglePay") {
            val request = GooglePayHelper.loadPaymentData(
                this,
                country?.code,
                country?.currencyCode
            )

            AutoResolveHelper.resolveTask(
                request,
                this,
                991
            )
        }
    }

    /**
     * A null or empty pickedDate gives ic_time; any picked date such as "14:30" gives
     * ic_time_later. The title is set as given, null included.
     */
    private fun updateDateButton(buttonTitle: String?, pickedDate: String?) {
        binding.bottomPanel.bTime.setIconResource(
            if (pickedDate.isNullOrEmpty()) {
                R.drawable.ic_time
            } else {
                R.drawable.ic_time_later
            }
        )
        binding.bottomPanel.bTime.setText(buttonTitle)
    }

    /**
     * Handles the favorite section: it is shown only when visible is exactly true, and null or
     * false hides it with GONE. It runs on every favoriteSection change, so the adapter is rebuilt
     * and the scroll position reset each time.
     */
    private fun showCategories(data: FavoriteSection?) {
        if (data?.visible == true) {
            binding.layoutFavorite.clFavorite.show()
            binding.layoutFavorite.etName.setText(data.name)
            binding.layoutFavorite.rvColors.let {
                it.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                // Converts 8 dp to whole pixels for the spacing between colour items.
                val divider = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    it.resources.displayMetrics
                ).toInt()
                // The decoration is added only once; without this check, each call would stack
                // another padding decoration and the gaps would grow.
                if (it.itemDecorationCount == 0) {
                    it.addItemDecoration(PaddingItemDecoration(1, divider, divider))
                }
                it.adapter = ColorsAdapter(
                    data.colors,
                    data.selectedColor,
                    object : ColorsAdapter.OnColorSelectedListener {
                        override fun onColorSelected(color: String?) {
                            // The colour choice goes to the view model, and the new colour comes
                            // back through favoriteSection.
                            launch {
                                editTripViewModel.setFavoriteColor(color)
                            }
                        }
                    }
                )

                // With colors [a, b, c] and selected c it scrolls to 2. A selected colour not in
                // the list (indexOf gives -1) or null colors scrolls to 0.
                it.scrollToPosition(data.colors?.indexOf(data.selectedColor)?.takeIf { index -> index >= 0 } ?: 0)
            }
        } else {
            binding.layoutFavorite.clFavorite.gone()
        }
    }

    private fun updateDetailsCount(count: Int) {
        binding.bottomPanel.bDetails.setCount(count)
    }

    /**
     * The icon and name extensions accept a null method, so an unset payment still updates the
     * button.
     */
    private fun updatePaymentMethod(value: PaymentMethod?) {
        binding.bottomPanel.bPayment.setIconResource(value.getPaymentMethodIcon())
        binding.bottomPanel.bPayment.setText(value.getPaymentMethodName(this))

        if (intent?.getBooleanExtra("extraOpenPaymentMethods", false) == true) {
            // The extra is removed before the click, so later paymentMethod emissions or
            // refreshPayment calls do not open the payment choice again.
            intent?.removeExtra("extraOpenPaymentMethods")
            binding.bottomPanel.bPayment.callOnClick()
        }
    }

    /**
     * The text from getSubmitButtonText depends on both the flow state and the mode. The agreement
     * link shows only for AGREEMENT_ON_MAIN in "editTrip" mode, so favorite modes never show it.
     */
    internal fun updateSaveOrderButton(state: AgreementFlow?) {
        val text = getSubmitButtonText(state, intent?.getStringExtra("extraMode"), this)

        binding.bottomPanel.bSubmit.setTitle(1, text)
        binding.bottomPanel.tvRentCarAgreement.isVisible =
            state == AgreementFlow.AGREEMENT_ON_MAIN && intent?.getStringExtra("extraMode") == "editTrip"

        binding.bottomPanel.tvRentCarAgreement.text = getRentCarAgreementText(this)
    }

    /**
     * The slide-in from 64 dp to the right runs only while the adapter is still empty and tariffs
     * are loading, which means on the first fill. A null dataset gives an empty, disabled list.
     */
    private fun updateTariffs(dataset: CategoryFilterState?) {
        if (categoryAdapter?.itemCount == 0 && tariffsViewModel.tariffsLoading.value == true) {
            binding.bottomPanel.rvCategories.also {
                it.animate().cancel()
                it.alpha = 0f
                it.translationX = dpToPx(this, 64).toFloat()
                it.animate().alpha(1f).translationX(0f).setDuration(400).start()
            }
        }

        categoryAdapter?.setCategories(dataset?.categories ?: ArrayList(), dataset?.isEnabled ?: false)
        // Selection is applied after setCategories, so it is matched against the new list and not
        // the previous one.
        categoryAdapter?.selectCategory(dataset?.selectedCategory, dataset?.selectedTariffsIds ?: emptyList())

        // The delay lets the list lay out its new items before the scroll position is computed.
        binding.bottomPanel.rvCategories.postDelayed({ scrollCategoryIntoView() }, 500)

        // Opens the category requested by the launching intent once
        if (tariffsViewModel.tariffsLoading.value != true &&
            !intent?.getStringExtra("extraOpenTariffCategory").isNullOrEmpty()
        ) {
            // The extra is removed right after reading so the request runs only once, even though
            // updateTariffs runs on every categories emission.
            val category = intent?.getStringExtra("extraOpenTariffCategory")
            intent?.removeExtra("extraOpenTariffCategory")
            // When the code matches no category, the currently selected category is reported
            // through the adapter's callback instead. That callback ignores null before opening
            // the category dialog.
            if (categoryAdapter?.selectByCode(category) != true) {
                categoryAdapter?.callback?.onCategorySelected(categoryAdapter?.selectedCategory)
            }
        }
    }

    /**
     * Same first-fill animation and delayed scroll as updateTariffs, applied to the tariff list.
     * toList passes the adapter its own list instead of the dataset's collection.
     */
    private fun updateTariffList(dataset: TariffSelectionState?) {
        if (tariffAdapter?.itemCount == 0 && tariffsViewModel.tariffsLoading.value == true) {
            binding.bottomPanel.rvCategories.also {
                it.animate().cancel()
                it.alpha = 0f
                it.translationX = dpToPx(this, 64).toFloat()
                it.animate().alpha(1f).translationX(0f).setDuration(400).start()
            }
        }

        tariffAdapter?.setTariffs(dataset?.tariffs?.toList() ?: ArrayList(), dataset?.isEnabled ?: false)
        tariffAdapter?.setSelected(dataset?.selectedTariff, dataset?.selectedCarrier)

        binding.bottomPanel.rvCategories.postDelayed({ scrollTariffIntoView() }, 500)
    }

    /**
     * Hiding uses GONE, and the alpha only matters while the shadow is shown.
     */
    private fun setShadowVisible(visible: Boolean, alpha: Float) {
        if (visible) {
            binding.vShadow.alpha = alpha
            binding.vShadow.show()
        } else {
            binding.vShadow.gone()
        }
    }

    /**
     * Alpha rises linearly over the first toolbar height of scroll. With a toolbar height of 168
     * px, a scroll of 84 px gives 0.5, anything at or beyond 168 px gives 1, and 0 hides the
     * shadow entirely.
     */
    private fun updateToolbarShadow() {
        val toolbarHeight = resources.getDimension(R.dimen.toolbar_height)
        val alpha = if (binding.svContent.scrollY < toolbarHeight) {
            binding.svContent.scrollY / toolbarHeight
        } else {
            1f
        }

        setShadowVisible(binding.svContent.scrollY != 0, alpha)
    }

    /**
     * With null AllowedChanges the start and destination stay editable, but the details, payment,
     * time and tariff controls are disabled, because those flags default to false.
     */
    private fun updateRouteState(value: AllowedChanges?) {
        binding.rpvFrom.isEnabled = value?.canEditFirst ?: true
        binding.rpvFrom.setCommentChipEnabled(value?.canEditFirst ?: true)

        // The destination stays editable while there is more than one point
        binding.rpvTo.isEnabled =
            value?.canMoveLast != false || (tripRoutePointsViewModel.pointCount.value ?: 0) > 1
        // The comment chip follows canDeleteLast, not the flags that decide whether the point
        // itself is enabled.
        binding.rpvTo.setCommentChipEnabled(value?.canDeleteLast ?: true)

        setButtonEnabled(binding.bottomPanel.bDetails, value?.isOptionsChangeAllowed ?: false)
        setButtonEnabled(binding.bottomPanel.bPayment, value?.canChangePayment ?: false)
        setButtonEnabled(binding.bottomPanel.bTime, value?.canChangeTime ?: false)

        tariffAdapter?.setSelectionEnabled(value?.canChangeTariff ?: false)
        categoryAdapter?.setListEnabled(value?.canChangeTariff ?: false)
    }

    /**
     * Uses the platform OK and Cancel strings. listenerId is passed through to the listener's
     * callbacks, and the dialog is shown under the tag "confirm_dialog".
     */
    private fun showConfirmDialog(listener: ConfirmDialog.Listener, messageRes: Int, listenerId: Int) {
        ConfirmDialog.newInstance(
            listener, null, null, null, getString(messageRes),
            getString(android.R.string.ok), getString(android.R.string.cancel), null, true, listenerId
        ).show(supportFragmentManager, "confirm_dialog")
    }

    /**
     * Clears the changing-order loader that handleTripCheckResult showed before starting Google
     * Pay.
     */
    private fun onPaymentCanceled() {
        showChangingOrderProgress(false)
    }

    /**
     * Re-applies the current payment method to the button. This also consumes a pending
     * open-payments extra if it is still present.
     */
    private fun refreshPayment() {
        updatePaymentMethod(editTripViewModel.paymentMethod.value)
    }

    /**
     * Must be called before the layout change so the transition captures the starting state. Each
     * change then animates over 150 ms, and runCatching swallows any exception from starting the
     * transition.
     */
    private fun applyLayoutTransition(viewGroup: ViewGroup?) {
        runCatching {
            viewGroup?.let {
                val transition = androidx.transition.AutoTransition()
                transition.duration = 150L
                androidx.transition.TransitionManager.beginDelayedTransition(it, transition)
            }
        }
    }

    /**
     * Anchors the snackbar to the submit button so it sits above the bottom panel, and falls back
     * to the base implementation when SnackbarUtils returns null.
     */
    override fun showSnackbar(message: String?, duration: Int): Snackbar? {
        return SnackbarUtils.show(binding.bottomPanel.bSubmit, message, duration)
            ?: super.showSnackbar(message, duration)
    }

    fun isRootScreen(): Boolean = false

    /**
     * Forwards the city to the view model and returns true.
     */
    override fun onCitySelected(city: City, fromPoint: Boolean): Boolean {
        editTripViewModel.changeCity(city)
        return true
    }

    override fun getSession(): ScreenInfo = ScreenInfo("EditTripActivity")

    /**
     * Shows the calculated price and route info
     */
    private fun updatePriceAndRoutePoint(value: CalculateDataset?) {
        // A null calculation passes 0 minutes and 0 distance to the destination view.
        binding.rpvTo.updateRemainingTrip(value?.timeToArrival ?: 0, value?.orderDistance ?: 0f)
        binding.bottomPanel.bSubmit.apply {
            setPriceLoading(false)
            if (value != null) {
                // priceTitle is a function of the context; when it is missing or returns null, an
                // em dash is shown.
                setPriceTitleText(value.priceTitle?.invoke(this@EditTripActivity) ?: getString(R.string.mdash))
                setPriceSubtitleText(value.priceSubtitle)
                // Price details become available only when the details are non-empty. In the null
                // branch this flag is left at its previous value.
                setPriceDetailsAvailable(!value.priceDetails.isNullOrEmpty())
            } else {
                setPriceTitleText(getString(R.string.mdash))
                setPriceSubtitleText(null)
            }
        }
        // The analytics event reads the title text after it was set, so a missing price is logged
        // as the em dash.
        launch {
            analytics.trackPriceUpdate(
                editTripViewModel.getTripDataSource().getTripId(),
                binding.bottomPanel.bSubmit.priceTitleText.toString()
            )
        }
    }

    /**
     * On success it records one deleted template, returns RESULT_OK with a confirmation text and
     * finishes. On failure it shows the server message; a null result shows the generic error.
     */
    private fun handleDeleteFavoriteResult(result: SuccessMessageResponse?) {
        if (result != null) {
            if (result.success) {
                favoriteAnalytics.onDeleteTemplates("1")
                val data = Intent()
                data.putExtra("text", getString(R.string.deleted_ride_from_favorites))
                setResult(Activity.RESULT_OK, data)
                finish()
            } else
                showMessage(result.message)
        } else {
            showMessage(getString(R.string.ProgramErrorMsg))
        }
    }

    /**
     * The three text variants each resolve against this context and show the result as a message.
     * PaymentMethod shows the changing-order loader and then starts Google Pay, and its result
     * clears the loader in onActivityResult. EmptyText is filtered out by the caller, and other
     * types are ignored.
     */
    private fun handleTripCheckResult(result: ScreenText?) {
        when (result) {
            is ScreenText.ResourceText ->
                showMessage(result.text.invoke(this)?.toString())

            is ScreenText.LazyText ->
                showMessage(result.text.invoke(this)?.toString())

            is ScreenText.ContextText ->
                showMessage(result.text.invoke(this)?.toString())

            is ScreenText.PaymentMethod -> {
                showChangingOrderProgress(true)
                launch {
                    launchGooglePay(result.paymentType, result.country)
                }
            }

            else -> Unit
        }
    }

    /**
     * Runs from onCreate after both launchers are registered and before the view models are
     * started, so every observer is in place before the first values arrive.
     */
    override fun initViews() {
        super.initViews()

        binding.layoutFavorite.tilName.hint = getString(R.string.TitleRide)
        // Every text change pushes the current name to the view model; a null Editable is sent as
        // null.
        binding.layoutFavorite.etName.doAfterTextChanged { editable ->
            launch {
                editTripViewModel.setFavoriteName(editable?.toString())
            }
        }

        // The route-point views report layout changes ahead of time so the content can animate
        // them.
        binding.rpvFrom.setPreLayoutChangesListener {
            applyLayoutTransition(binding.clContent)
        }
        binding.rpvTo.setPreLayoutChangesListener {
            applyLayoutTransition(binding.clContent)
        }

        // Binds the start and destination views, rpvFrom and rpvTo, with analytics hooks. Each
        // state update asks the view model to recompute the route.
        RoutePointsHelper.bindRoutePoints(
            this,
            this,
            this,
            supportFragmentManager,
            pointResultLauncher,
            binding.rpvFrom,
            binding.rpvTo,
            tripRoutePointsViewModel,
            object : RoutePointsHelper.RoutePointActions {
                override fun onPointSelectStart(index: Int) {
                    analytics.trackWhenceSelect(index)
                }

                override fun onPointRemoved(index: Int) {
                    analytics.trackDeleteMark()
                }

                override fun onPointMoved(index: Int) {
                    launch {
                        analytics.trackPointSelect(editTripViewModel.getTripDataSource().getTrips().orEmpty(), index)
                    }
                }

                override fun onStateUpdated() {
                    launch {
                        editTripViewModel.onRoutePointChanged()
                    }
                }

                override fun onReorderStarted() {
                    analytics.trackShiftMarks()
                }

                override fun changePointComment(index: Int, comment: String) {
                    analytics.trackPointComment(comment)
                }
            }
        )
        // Sets up the rvRoutePoints list with a smaller set of callbacks: only point moves, state
        // updates and comment changes are handled here.
        routeAdapter = RoutePointsHelper.setupNonRoutePoints(
            this,
            this,
            this,
            supportFragmentManager,
            pointResultLauncher,
            binding.rvRoutePoints,
            tripRoutePointsViewModel,
            object : RoutePointsHelper.RoutePointActions {
                override fun onPointMoved(index: Int) {
                    launch {
                        analytics.trackPointSelect(editTripViewModel.getTripDataSource().getTrips().orEmpty(), index)
                    }
                }

                override fun onStateUpdated() {
                    launch {
                        editTripViewModel.onRoutePointChanged()
                    }
                }

                override fun changePointComment(index: Int, comment: String) {
                    analytics.trackPointComment(comment)
                }
            }
        )

        val toolbar = binding.toolbarLayout.toolbar
        toolbar.setNavigationContentDescription(R.string.back)
        ViewUtils.setupNavigationIcon(toolbar, this)
        // The navigation icon finishes the screen, as the home menu item does.
        toolbar.setNavigationOnClickListener { finish() }
        setToolbar(toolbar)
        setSupportActionBar(toolbar)

        binding.olvOptions.setOptionChangedListener(object : OptionsListView.OptionChangedListener {
            override fun onOptionChanged(option: Option) {
                launch {
                    OptionChangedCoroutine(this@EditTripActivity, option)()
                }
            }
        })

        binding.bottomPanel.bDetails.show()
        // Repeated taps within 1,000 ms are dropped, and the same debounce is used for the
        // payment, time and agreement controls.
        binding.bottomPanel.bDetails.setOnClickListener(object : DebouncedClickListener(1_000) {
            override fun onDebouncedClick(view: View?) {
                launch {
                    this.onDebouncedClick(this@EditTripActivity)
                }
            }
        })

        binding.bottomPanel.bPayment.setOnClickListener(object : DebouncedClickListener(1_000) {
            override fun onDebouncedClick(view: View?) {
                launch {
                    paymentMethodClickCoroutine(this@EditTripActivity)
                }
            }
        })

        binding.bottomPanel.bTime.setOnClickListener(object : DebouncedClickListener(1_000) {
            override fun onDebouncedClick(view: View?) {
                DebouncedClickCoroutine(this@EditTripActivity)()
            }
        })

        startShimmer(binding.bottomPanel.bDetailsShimmer, this)
        startShimmer(binding.bottomPanel.bPaymentShimmer, this)
        // Allows no pooled views for view type 0, so items of that type are never reused from the
        // recycled pool.
        binding.bottomPanel.rvCategories.recycledViewPool.setMaxRecycledViews(0, 0)

        // Category and tariffs list
        setupCategoriesList(binding.bottomPanel.rvCategories)
        binding.bottomPanel.rvCategories.layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.bottomPanel.rvCategories.addItemDecoration(PaddingItemDecoration(1, dpToPx(this, 16), dpToPx(this, 16)))

        // Three placeholder items, laid out horizontally on the next line to match the real
        // horizontal list.
        binding.bottomPanel.shimmerCategories.root.setupItems(
            3,
            container = binding.bottomPanel.shimmerCategories.llShimmerItems
        )
        binding.bottomPanel.shimmerCategories.llShimmerItems.orientation = LinearLayout.HORIZONTAL

        // Sets the submit text and hides the agreement link until agreementFlow delivers a real
        // state.
        updateSaveOrderButton(AgreementFlow.UNKNOWN)

        binding.bottomPanel.bSubmit.setCallbacks(object : PriceTextAccentButton.Callbacks {
            override fun onClick() {
                // Refreshes the payment button first, so the latest method is displayed when
                // saving starts.
                refreshPayment()
                if (tariffsViewModel.agreementFlow.value == AgreementFlow.AGREEMENT_PANEL) {
                    // In the panel flow, the trip is saved only from the agreement sheet's
                    // callback; in every other flow it is saved directly.
                    RentCarAgreementSheet.show(supportFragmentManager) {
                        launch {
                            editTripViewModel.saveCurrentTrip()
                        }
                    }
                } else {
                    launch {
                        editTripViewModel.saveCurrentTrip()
                    }
                }
            }

            override fun onPriceClick() {
                PriceDetailsDialogCoroutine(this@EditTripActivity)()
            }
        })

        // Clearing the movement method means taps on the agreement text reach the click listener
        // instead of the TextView's own link handling.
        binding.bottomPanel.tvRentCarAgreement.movementMethod = null
        binding.bottomPanel.tvRentCarAgreement.setOnClickListener(object : DebouncedClickListener(1_000) {
            override fun onDebouncedClick(view: View?) {
                rentCarAgreementViewModel.loadAgreement()
            }
        })
        // The agreement loaded by the tap above is opened as soon as it is delivered.
        rentCarAgreementViewModel.agreement.observe(this) { url ->
            openRentCarAgreement(url, this)
        }

        // Keeps the scrolling content clear of the bottom panel
        binding.bottomPanel.root.doOnPreDraw {
            binding.svContent.updatePadding(bottom = it.height)
        }

        // loading true hides the content in its start positions; false animates it in and
        // recomputes the shadow, since the scroll listener only fires on actual scrolling.
        editTripViewModel.loading.distinctUntilChanged().observe(this) { loading ->
            animateContent(loading)
            if (!loading) {
                scrollChangedListener.onScrollChanged()
            }
        }
        editTripViewModel.close.observe(this) {
            finish()
        }
        editTripViewModel.title.distinctUntilChanged().observe(this) {
            supportActionBar?.title = it
        }
        editTripViewModel.favoriteSection.distinctUntilChanged().observe(this) {
            showCategories(it)
        }
        // value.first is the point list. The layout transition runs only when the presence of
        // flagged points changes; for example, no flagged points before and one now gives
        // needLayout true.
        editTripViewModel.priceOptions.distinctUntilChanged().observe(this) { value ->
            val needLayout = routeAdapter?.hasFlaggedPoints() != value.first.any { it.isFlagged }

            if (needLayout) {
                applyLayoutTransition(binding.clContent)
            }

            routeAdapter?.setItems(value.first, value.second)
        }
        editTripViewModel.tripDetails.distinctUntilChanged().observe(this) {
            showOptions(it)
        }
        tariffsViewModel.detailsLoading.distinctUntilChanged().observe(this) {
            animateDetailsButton(it)
        }
        editTripViewModel.stopsCount.observe(this) {
            updateDetailsCount(it)
        }
        editTripViewModel.paymentLoading.distinctUntilChanged().observe(this) {
            animatePaymentButton(it)
        }
        editTripViewModel.paymentMethod.distinctUntilChanged().observe(this) {
            updatePaymentMethod(it)
        }
        editTripViewModel.routeAddress.distinctUntilChanged().observe(this) {
            updateDateButton(it.first, it.second)
        }
        tariffsViewModel.tariffsLoading.distinctUntilChanged().observe(this) {
            updateListVisibility(it)
        }
        tariffsViewModel.categories.distinctUntilChanged().observe(this) {
            updateTariffs(it)
        }
        tariffsViewModel.tariffs.distinctUntilChanged().observe(this) {
            updateTariffList(it)
        }
        // Not deduplicated, so every emission rebuilds the submit text and the agreement link.
        tariffsViewModel.agreementFlow.observe(this) {
            updateSaveOrderButton(it)
        }
        editTripViewModel.tripInfo.distinctUntilChanged().observe(this) {
            updateRouteState(it)
        }
        editTripViewModel.saveEnabled.distinctUntilChanged().observe(this) {
            showBottomPanel(it)
        }
        editTripViewModel.route.observe(this) {
            updatePriceAndRoutePoint(it)
        }
        // submitting is observed twice: button progress follows only distinct changes, while the
        // loader reacts to every emission.
        editTripViewModel.submitting.distinctUntilChanged().observe(this) {
            binding.bottomPanel.bSubmit.showProgress(it)
        }
        editTripViewModel.submitting.observe(this) {
            showChangingOrderProgress(it)
        }
        // Success records the event, returns RESULT_OK and finishes. Anything else, including
        // null, records an error and shows the message or the generic error text.
        editTripViewModel.saveResult.observe(this) {
            if (it?.success == true) {
                analytics.trackOrderEditOk()
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                analytics.trackOrderEditError()
                showMessage(it?.message ?: getString(R.string.ProgramErrorMsg))
            }
        }
        editTripViewModel.calculation.observe(this) { result ->
            if (result !is ScreenText.EmptyText) {
                handleTripCheckResult(result)
            }
        }
        // Rebuilding the menu re-runs onCreateOptionsMenu, which reads titleLoading to decide
        // whether the delete item is visible.
        editTripViewModel.titleLoading.observe(this) {
            invalidateOptionsMenu()
        }
        editTripViewModel.removeResult.observe(this) {
            handleDeleteFavoriteResult(it)
        }
        // The favoriteRemoved flag drives the city-selection loader.
        editTripViewModel.favoriteRemoved.observe(this) {
            showCityProgress(it)
        }
    }

    /**
     * An adapter that already exists is reused. Which adapter is used depends only on
     * isTariffListEnabled at the time of the call.
     */
    private fun setupCategoriesList(list: RecyclerView) {
        if (tariffsViewModel.isTariffListEnabled()) {
            val adapter = tariffAdapter ?: TariffsAdapter(object : TariffsAdapter.Listener {
                override fun onTariffSelected(tariff: Tariff?) {
                    launch {
                        this.onTariffClick(this@EditTripActivity, tariff)
                    }
                }
            }).also {
                tariffAdapter = it
            }
            list.adapter = adapter
        } else {
            val adapter = categoryAdapter ?: TariffCategoriesAdapter(
                object : TariffCategoriesAdapter.CategorySelectListener {
                    override fun onCategorySelected(category: TariffCategory?) {
                        // A null category is dropped here, so the dialog is only started for a
                        // real category.
                        category ?: return
                        launch {
                            categoryDialogCoroutine(this@EditTripActivity, category)
                        }
                    }
                }
            ).also {
                categoryAdapter = it
            }
            list.adapter = adapter
        }
    }

    /**
     * If setContentViewSafely fails, the method returns early and skips the launchers, initViews
     * and view model start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEditTripBinding.inflate(layoutInflater)
        if (!setContentViewSafely(binding.root)) return

        analytics.trackOrderEditOpen(intent?.getLongExtra("extraTripId", -1L))

        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                launch {
                    editTripViewModel.applyCachedOptions()
                }
            }
        }
        pointResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // An address with a valid index creates a route point. Otherwise a service point
                // is accepted only for index 1, so a service point at index 2 is ignored, and a
                // missing index reads as -1.
                val address = result.data?.getParcelableExtra<Address>("address")
                val servicePoint = result.data?.getParcelableExtra<ServicePoint>("service_point")
                val pointIndex = result.data?.getIntExtra("point", -1) ?: -1

                if (pointIndex > -1 && address != null) {
                    launch {
                        onCreateRoutePoints(this@EditTripActivity, pointIndex, address)
                    }
                } else if (servicePoint != null && pointIndex == 1) {
                    launch {
                        updateRoutePointTitle(this@EditTripActivity, pointIndex, servicePoint)
                    }
                }
            }
        }

        initViews()
        // Both view models start after initViews, so their first emissions reach observers that
        // are already registered.
        tariffsViewModel.attach(this)
        editTripViewModel.init(this, intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters both launchers; the safe calls cover an early return in onCreate before they
        // were assigned.
        resultLauncher?.unregister()
        pointResultLauncher?.unregister()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ride, menu)
        // The delete item is visible only while titleLoading is true. The icon is mutated before
        // tinting so the tint does not spread to other users of the same drawable.
        val item = menu.findItem(R.id.delete)
        item.isVisible = editTripViewModel.titleLoading.value ?: false
        item.icon?.mutate()?.setTint(ContextCompat.getColor(this, R.color.IconSecondary))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else if (item.itemId == R.id.delete) {
            favoriteAnalytics.onDeleteTemplatesClick()
            showConfirmDialog(object : ConfirmDialog.EmptyListener() {
                override fun onPositive(listenerId: Int) {
                    launch {
                        editTripViewModel.removeFavorite()
                    }
                }
            }, R.string.delete_ride_from_favorites, 0)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Pairs with onPause so the listener is attached only while the screen is in the
        // foreground.
        binding.svContent.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    override fun onPause() {
        super.onPause()
        binding.svContent.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
    }

    /**
     * Handles the Google Pay request code that launchGooglePay uses. OK parses PaymentData for the
     * view model, cancellation clears the loader, and an error clears it only when a status can be
     * read from the intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            Activity.RESULT_OK -> {
                if (requestCode == 991 && data != null) {
                    // A result intent with no payment data is ignored, which leaves the loader as
                    // it was.
                    PaymentData.getFromIntent(data)?.let {
                        launch {
                            editTripViewModel.onPaymentData(it)
                        }
                    }
                }
            }
            Activity.RESULT_CANCELED -> {
                if (requestCode == 991) {
                    onPaymentCanceled()
                }
            }
            // This branch does not check the request code, so an error result from any request
            // with a readable status hides the loader.
            AutoResolveHelper.RESULT_ERROR -> {
                if (AutoResolveHelper.getStatusFromIntent(data) != null) {
                    showChangingOrderProgress(false)
                }
            }
        }
    }
}
