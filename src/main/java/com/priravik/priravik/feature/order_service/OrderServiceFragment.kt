package com.priravik.priravik.feature.order_service

import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import adapters.OrderServiceAdapter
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
import databinding.OrderServiceBinding
import app.dialog.ExtraOptionsDialog
import extensions.getPaymentMethodIcon
import extensions.getPaymentMethodName
import kotlinx.coroutines.launch
import model.OrderOption
import app.model.OrderState
import app.model.ScreenState
import order.CreateOrderFlow
import order.OrderTextFormatter
import order.RentCarAgreementHost
import payment.PaymentMethod
import points.RoutePointsAdapter

class OrderServiceFragment : OrderServiceFragmentBase(), BackPressHandler {

    private lateinit var binding: OrderServiceBinding

    /**
     * Route points state is shared with the parent fragment when there is one, so both screens see
     * the same points; without a parent this fragment owns it.
     */
    private val routePointsViewModel: OrderRoutePointsViewModel by viewModels(ownerProducer = { parentFragment ?: this })
    private val jointTripsViewModel: OrderJointTripsViewModel by viewModels()
    private val tariffsViewModel: OrderTariffsViewModel by viewModels()

    private val rentCarAgreementViewModel: RentCarAgreementViewModel by viewModels()

    private val createOrderFlowViewModel: CreateOrderFlowViewModel by viewModels()
    private val orderServiceViewModel: OrderServiceViewModel by viewModels()

    private var contactLauncher: ActivityResultLauncher<Intent>? = null

    private var paymentLauncher: ActivityResultLauncher<Intent>? = null

    private var paymentLauncher2: ActivityResultLauncher<Intent>? = null

    private var addressLauncher: ActivityResultLauncher<Intent>? = null

    private var loginLauncher: ActivityResultLauncher<Intent>? = null

    private var dateLauncher: ActivityResultLauncher<Intent>? = null

    private var optionsLauncher: ActivityResultLauncher<Intent>? = null

    private var routePointsController: RoutePointsAdapter? = null

    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener { updateToolbarState() }
    
    private var pickerDelegate: OrderServiceAdapter? = null

    private var categoriesAdapter: TariffCategoriesAdapter? = null

    lateinit var analytics: OrderScreenView

    lateinit var addressPanelTracker: AddressPanelTracker

    lateinit var contactOptionAnalytics: ContactOptionAnalytics

    lateinit var orderPanelTracker: OrderPanelTracker

    private fun showMeetingPoint(value: ScreenState.IndexedText) {
        val index = value.index
        // Only index 0 offers the "specify" action with the given text; any other index shows the
        // generic empty meeting point message.
        if (index == 0) {
            showActionSnackbar(value.text?.toString(), getString(R.string.specify), View.OnClickListener { view -> onMeetingPointClick(view) }, 0)
        } else {
            showSnackbar(getString(R.string.meeting_point_empty), 0)
        }
    }

    private fun onMeetingPointClick(view: View?) {
        if (isViewActive()) {
            // A null controller or a failed focus both fall back to the empty meeting point
            // message.
            if (routePointsController?.focusPoint(0) != true) {
                showSnackbar(getString(R.string.meeting_point_empty), 0)
            }
        }
    }

    private fun updateFlowButtons(flow: CreateOrderFlow) {
        val hasOrderPoints = orderServiceViewModel.hasFirstPointLiveData.value
        // A null value counts as false, so the flow-specific text is shown until the first point
        // is known.
        if (hasOrderPoints != null && hasOrderPoints) {
            binding.content.callButton.setSectionCharText(1, getString(R.string.call_to_operator))
        } else {
            binding.content.callButton.setSectionCharText(1, OrderTextFormatter.getFlowButtonText(flow, requireContext(), getOrderFlowConfig(), getRentCarConfig()))
        }
        binding.content.tvRentCarAgreement.apply {
            // The text is set on every call even when the view is hidden, so it is current once
            // the flow switches to AGREEMENT_ON_MAIN.
            isVisible = flow == CreateOrderFlow.AGREEMENT_ON_MAIN
            text = OrderTextFormatter.getRentCarAgreementText(getRentCarConfig())
        }
    }

    private fun showExtraOptions(value: ScreenState.Options2) {
        // Skips the dialog when the fragment has no activity or it is finishing.
        activity?.takeUnless { it.isFinishing } ?: return
        // A null or empty option list shows no dialog.
        if (value.options.isNullOrEmpty()) return
        ExtraOptionsDialog.newInstance(
            object : ExtraOptionsDialog.ListenerAdapter() {
                override fun onPositiveClick(instance: ExtraOptionsDialog, listenerId: Int) {
                    launch {
                        orderServiceViewModel.setCallOptions(instance.getSelectedOptions())
                        updateOrderInformation()
                    }
                }

                // Cancel also stores the current selection and refreshes the order, exactly like
                // OK.
                override fun onNegativeClick(instance: ExtraOptionsDialog, listenerId: Int) {
                    launch {
                        orderServiceViewModel.setCallOptions(instance.getSelectedOptions())
                        updateOrderInformation()
                    }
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

    private fun updateDateTime(dateForDisplay: String, rawDate: String?) {
        // A null or empty raw date picks the ic_time icon; any other value picks ic_time_later.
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

    private fun onStateChanged(state: OrderState) {
        if (state is OrderState.ActiveState) {
            analytics.showOrder(null, state.order, orderServiceViewModel.createOptionsCallbacks().buildInfo())
        } else {
            // Only IdleState reports error -1; every non-active state then shows progress.
            if (state == OrderState.IdleState)
                analytics.onError(-1)
            analytics.showProgress()
        }
        (activity as? RentCarAgreementHost)?.onOrderStateChanged(state)
    }

    private fun updatePaymentMethod(method: PaymentMethod) {
        binding.content.paymentButton.setIconResource(method.getPaymentMethodIcon())
        binding.content.paymentButton.text = method.getPaymentMethodName(requireContext())
    }

    companion object
}
