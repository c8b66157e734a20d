package com.priravik.priravik.feature.order_service

import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.viewModels
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.order.OrderJointTripsViewModel
import com.priravik.priravik.feature.tariffs.TariffCategoriesAdapter
import databinding.OrderServiceBinding
import ext.hide
import ext.isVisible
import ext.setVisible
import ext.show
import app.model.CategoriesDataset
import app.model.OrderPriceData
import app.model.OrderTariffsDataset
import model.RoutePoint
import order.CreateOrderFlow
import order.formatOrderButtonText
import route.RoutePointItem
import route.RoutePointOptions
import route.RoutePointsAdapter
import services.OrderServiceAdapter
import app.analytics.AddressPanelTracker
import tracking.OrderServiceAnalytics
import utils.dpToPx

/**
 * Screen controller for ordering a service. Its on... handlers take values for tariffs, services,
 * route points, loading, title and price, then pass them into the bound views, the list adapters
 * and analytics. Back presses are handled through BackPressHandler.
 */
class OrderServiceFragment : OrderServiceFragmentBase(), BackPressHandler {

    lateinit var analytics: OrderServiceAnalytics
    lateinit var eventLogger: AddressPanelTracker
    private var loginLauncher: ActivityResultLauncher<Intent>? = null
    private var paymentLauncher2: ActivityResultLauncher<Intent>? = null
    private var addressLauncher2: ActivityResultLauncher<Intent>? = null
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Every launcher is used through a safe call. While contactLauncher is null, picking a contact
     * silently does nothing.
     */
    private var contactLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * viewModels() with no owner argument scopes this view model to this fragment.
     */
    private val jointTripsViewModel: OrderJointTripsViewModel by viewModels()

    /**
     * Reading binding before it is assigned throws UninitializedPropertyAccessException, so every
     * handler below must run only after it is set.
     */
    private lateinit var binding: OrderServiceBinding

    /**
     * While these controllers are null, dataset and route updates are dropped by the safe calls.
     * For route updates, a null controller also forces shouldAnimate to true.
     */
    private var routePointsController: RoutePointsAdapter? = null
    private var pickerDelegate: OrderServiceAdapter? = null
    private var categoriesAdapter: TariffCategoriesAdapter? = null
    /**
     * Fills the tariff category list. The list slides in only on its first fill. Categories and
     * selection are replaced, then a delayed scroll brings the selected item into view.
     */
    private fun applyTariffsDataset(dataset: OrderTariffsDataset?) {
        // The entrance animation needs an empty adapter and selection enabled. If
        // categoriesAdapter is null, itemCount is null, so null == 0 is false and nothing
        // animates.
        if (categoriesAdapter?.itemCount == 0 && orderTariffsViewModel.isSelectionEnabled.value == true) {
            // A running animation is cancelled first so it cannot overwrite the reset start values
            // below.
            binding.orderPanel.tariffsList.animate().cancel()
            binding.orderPanel.tariffsList.alpha = 0f
            // The list starts fully transparent and shifted 64 dp to the right. Over 400 ms it
            // fades to alpha 1 and slides back to offset 0.
            binding.orderPanel.tariffsList.translationX = requireContext().dpToPx(64)
            binding.orderPanel.tariffsList.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(400)
                .start()
        }

        // A null dataset or a null category list becomes an empty list, which clears the adapter.
        categoriesAdapter?.setCategories(dataset?.categories?.toMutableList() ?: mutableListOf())
        categoriesAdapter?.selectCategory(
            dataset?.selectedCategory,
            dataset?.selectedTariffsIds ?: arrayListOf()
        )
        // The scroll waits 500 ms, which is longer than the 400 ms entrance animation.
        binding.orderPanel.tariffsList.postDelayed({
            scrollTariffsToSelected()
        }, 500)
    }

    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {

    }

    /**
     * A null pair means hidden, with count 0 and loading false. For example, Pair(3, true) gives
     * visible true, count 3 and loading true.
     */
    private fun onLoadingStateChanged(pair: Pair<Int,Boolean>?) {
        updateLoadingState(pair != null, pair?.first ?: 0, pair?.second ?: false)
    }

    /**
     * A count of 0 shows the loader on the first point only, and 1 on the second only. Null or any
     * other count hides both.
     */
    private fun onRoutePointCountChanged(count: Int?) {
        binding.routePanel.firstPoint.setAddressLoadingVisible(count == 0)
        binding.routePanel.secondPoint.setAddressLoadingVisible(count == 1)
    }

    // Runs delayed, so the view may already be gone or hidden
    private fun scrollTariffsToSelected() {
        if (isViewAvailable() && binding.orderPanel.tariffsList.isVisible()) {
            categoriesAdapter?.selectedIndex?.let { position ->
                if (position >= 0) {
                    binding.orderPanel.tariffsList.E1(position)
                }
            }
        }
    }

    private fun onBackButtonClicked(view: View) {
        requireActivity().onBackPressed()
    }

    /**
     * Works like applyTariffsDataset but for services, using the same tariffsList view and the
     * same entrance animation. Unlike the tariff version, selectedIds is passed through even when
     * null.
     */
    private fun applyServicesDataset(dataset: CategoriesDataset?) {

        if (pickerDelegate?.itemCount == 0 && orderTariffsViewModel.isSelectionEnabled.value == true) {
            binding.orderPanel.tariffsList.animate().cancel()
            binding.orderPanel.tariffsList.alpha = 0f
            binding.orderPanel.tariffsList.translationX = requireContext().dpToPx(64)
            binding.orderPanel.tariffsList.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(400)
                .start()
        }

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
     * The route container animates when there is no controller yet, or when the new list gains or
     * loses flagged points. For example, if the controller has flagged points and the new list has
     * none, true != false triggers the animation. The route is then logged and the items are
     * handed to the controller.
     */
    private fun onRoutePointsChanged(value: Pair<List<RoutePointItem>, RoutePointOptions>) {
        val self = this
        var shouldAnimate = routePointsController == null
        self.routePointsController?.let {
            // Only the presence of a flagged point is compared, not how many there are, so a
            // change from one to two flagged points does not animate.
            if (it.hasFlaggedPoints() != (value.first.find(RoutePointItem::isFlagged) != null)) {
                shouldAnimate = true
            }
        }

        if (shouldAnimate) {
            animateLayout(binding.routePanel.routeContainer)

        }

        // show events
        analytics.showRoute(
            value.first.mapTo(mutableListOf()) { item -> item.point.routePoint },
            null, "OrderServiceFragment"
        )

        // layout
        self.routePointsController?.setItems(value.first, value.second)
    }

    // Runs delayed, so the view may already be gone or hidden
    private fun scrollServicesToSelected() {
        if (isViewAvailable() && binding.orderPanel.tariffsList.isVisible()) {
            pickerDelegate?.selectedIndex?.let { position ->
                if (position >= 0) {
                    binding.orderPanel.tariffsList.E1(position)
                }
            }
        }
    }

    private fun onInputFocusChanged(view: View, focused: Boolean) {
        if (focused) {
            // Only gaining focus is logged; losing focus is ignored.
            eopAnalytics.onFocus()
        }
    }

    private fun updateShadow(visibleShadow: Boolean, alpha: Float) {
        // Alpha is applied only when showing, so hiding keeps the last alpha for the next show.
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

    private fun onPickContactClicked(view: View?) {
        try {
            // The picker is limited to phone entries by setting the phone content type on
            // ACTION_PICK.
            contactLauncher?.launch(Intent(Intent.ACTION_PICK).apply {
                type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            })
        } catch (ignored: Throwable) {
            makeSnackbar(getString(R.string.ProgramErrorMsg), Snackbar.LENGTH_SHORT)
        }
    }

    private fun onPanelVisibilityChanged(visible: Boolean) {
        setConfirmButtonState(visible)
    }

    private fun onCountChanged(count: Int) {
        setBadgeCount(count)
    }

    private fun onTogglePanel(visible: Boolean) {
        setLoadingVisible(visible)
    }

    private fun onTariffsLoaded(value: OrderTariffsDataset) {
        applyTariffsDataset(value)
        // Observing starts only after the dataset is applied. It is called again on every load,
        // and the services path does the same.
        orderServiceViewModel.startObservingOrder(requireContext())
    }

    private fun onServicesLoaded(value: CategoriesDataset) {
        applyServicesDataset(value)
        orderServiceViewModel.startObservingOrder(requireContext())
    }

    private fun onCallOperatorChanged(value: Boolean) {
        // When operator mode is on, the call is tracked and the order button is deactivated.
        // Section 1 of the button then shows the operator label. Otherwise its text is built from
        // the order type (NORMAL when unset), the first point name and the selected tariff name.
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

    private fun onTripSelected(it: RoutePoint?) {
        // The denied panel appears only for a non-null trip while the first point flag is true.
        if (it != null && orderServiceViewModel.hasFirstPointLiveData.value == true) {
            showDeniedCreateOrderPanel()
        }
    }

    private fun onShadowChanged(value: Boolean) {
        animateRoutePoints(value)
    }

    private fun onTitleChanged(value: String) {
        // While the order is empty, the title stays blank whatever value arrives.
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
     * Does nothing unless the order is empty, which also skips analytics. The count is logged only
     * when the loader becomes visible.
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

    companion object
}
