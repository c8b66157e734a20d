/*
 * Drives a service-ordering form: each ScreenState is routed to a handler that shows a message,
 * dialog, picker or another screen, and results coming back from other activities are turned into
 * coroutine calls on the fragment-scoped view models. Route point, agreement, identity, payment,
 * order, debt and phone results each have their own callback, and most act only on a RESULT_OK
 * code. Scroll position sets the toolbar's alpha, and updateSummary fills the order button's trip
 * and price details. The binding and the view models are shared by all handlers, so binding must
 * be assigned before any view-touching callback runs.
 */
package com.priravik.priravik.feature.order_service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.viewModels
import com.priravik.base.R
import com.priravik.priravik.feature.identity.IdentityResult
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.order.CreateOrderFlowViewModel
import com.priravik.priravik.feature.order.OrderJointTripsViewModel
import com.priravik.priravik.feature.order.OrderTariffsViewModel
import com.priravik.priravik.feature.order.rent_car_agreement.RentCarAgreementViewModel
import com.priravik.priravik.feature.route.OrderRoutePointsViewModel
import databinding.OrderServiceBinding
import app.dialog.AlertDialogFragment
import app.dialog.BaseDialogFragment
import app.model.CalculateDataset
import app.model.DriverAddress
import app.model.OrderState
import model.RoutePoint
import app.model.ScreenState
import navigation.ActivityNavigator
import payment.PaymentMethod
import app.notification.UiUtils
import kotlinx.coroutines.launch

class OrderServiceFragment : OrderServiceFragmentBase(), BackPressHandler {

    /**
     * lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: OrderServiceBinding

    /**
     * Nullable: while unset, the safe-call launch in createOrderOrGoToLogin does nothing.
     */
    private var loginLauncher: ActivityResultLauncher<Intent>? = null
    private var addressLauncher2: ActivityResultLauncher<Intent>? = null

    /**
     * Each delegate via viewModels() is scoped to this fragment, so the instances survive
     * configuration changes along with it.
     */
    private val orderRoutePointsViewModel: OrderRoutePointsViewModel by viewModels()
    private val orderJointTripsViewModel: OrderJointTripsViewModel by viewModels()
    private val orderTariffsViewModel: OrderTariffsViewModel by viewModels()
    private val rentCarAgreementViewModel: RentCarAgreementViewModel by viewModels()
    private val createOrderFlowViewModel: CreateOrderFlowViewModel by viewModels()
    private val orderServiceViewModel: OrderServiceViewModel by viewModels()

    private fun animateLayout(root: ViewGroup?) {
        // Any exception from the transition calls is swallowed, and a null root skips the block
        // entirely.
        runCatching {
            root?.let {
                val transition: x0.k_2 = x0.c_2()
                transition.Z(150L)
                x0.m_2.b(it, transition)
            }
            Unit
        }
    }

    private fun onPaymentMethodChanged(method: PaymentMethod) {
        setPaymentMethod(method)
    }

    private fun createOrderOrGoToLogin() {
        // Only an explicit true lets the order go ahead; false or a still-null value resets the
        // form and sends the user to login.
        if (orderServiceViewModel.canProceed.value == true) {
            // The form is marked as creating before the coroutine starts, so the UI reflects the
            // pending request at once.
            orderFormScreenView.setCreatingOrder(true)
            launch {
                orderServiceViewModel.createOrder(requireContext())
            }
        } else {
            orderFormScreenView.onStart()
            loginLauncher?.launch(LoginActivity.createIntent(requireActivity()))
        }
    }

    private fun onDateChanged(value: Pair<String, String>) {
        setOrderDate(value.first, value.second)
    }

    private fun onProgressChanged(visible: Boolean) {
        setProgressVisible(visible)
    }

    private fun handleScreenState(state: ScreenState) {
        // Every state is tracked before dispatch, whichever branch handles it.
        orderFormScreenView.trackScreenState(state)
        // Each listed ScreenState subtype maps to exactly one handler, which receives the same
        // state object.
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
        }
    }

    private fun onOrderStateChanged(state: OrderState) {
        renderOrderState(state)
    }

    private fun onScrollChanged() {
        val dimension = requireContext().resources.getDimension(R.dimen.toolbar_height)
        // Alpha ramps linearly over the first toolbar height of scrolling: with a 56 px dimension,
        // scrollY 28 gives 0.5, and any scrollY of 56 or more gives 1.0.
        val alpha = if (binding.content.scrollView.scrollY < dimension) {
            binding.content.scrollView.scrollY / dimension
        } else {
            1.0f
        }
        if (orderServiceViewModel.useActivityToolbar.value == true) {
            // The hosting activity draws the toolbar itself
            (requireActivity() as? ActivityNavigator)?.let {
                it.setToolbarShadowVisible(true)
                it.setToolbarAlpha(alpha)
            }
        } else {
            // The shadow flag is true for any non-zero scroll, even while alpha is still below 1.
            updateToolbar(binding.content.scrollView.scrollY != 0, alpha)
        }
    }

    private fun onPaymentResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            // A 0 duration is passed; a missing "message" extra passes null to showMessage.
            showMessage(activityResult.data?.getStringExtra("message"), 0)
        } else {
            launch {
                // Any non-OK result, including a cancel, reloads the payment methods, since the
                // available set may have changed.
                orderServiceViewModel.reloadPaymentMethods(requireContext())
            }
        }
    }

    private fun onIdentityResult(activityResult: ActivityResult) {
        when (activityResult.resultCode) {
            // Verified and Confirmed are treated alike and both resume the order flow.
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
                // Falls back to the generic program error text when the result carries no
                // "message" extra.
                showMessage(activityResult.data?.getStringExtra("message") ?: getString(R.string.ProgramErrorMsg), 0)
            }
        }
    }

    private fun onRoutePointResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            if (activityResult.resultCode == Activity.RESULT_OK) {
                // Handling is passed to runWhenResumed rather than done here.
                runWhenResumed {
                    handleRoutePointResult(activityResult)
                }
            }
        } else {
            // A non-OK route point result is recorded as a cancel.
            serviceAnalytics.trackCancel()
        }
    }

    private fun handleRoutePointResult(result: ActivityResult?) {
        val routePoint = result?.data?.getParcelableExtra<RoutePoint>("address")
        val driverAddress = result?.data?.getParcelableExtra<DriverAddress>("service_point")
        // -1 marks a missing index; it is also used when the intent itself is null.
        val routePoint2 = result?.data?.getIntExtra("point", -1) ?: -1
        when {
            // Example: point 2 with an address calls updatePoint(2, address). An index is required
            // for this branch, so a service point result without one falls through to the next
            // case.
            routePoint2 > -1 && routePoint != null -> {
                launch {
                    orderRoutePointsViewModel.updatePoint(routePoint2, routePoint)
                }
            }

            driverAddress != null -> {
                launch {
                    // Reached with any index, including -1, and with routePoint possibly null.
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

    private fun handleAgreementResult(result: ActivityResult) {
        launch {
            val activity = activity
            // The "rentCar" flag is read from the hosting activity's launch intent, not from the
            // result, and defaults to false when either is missing.
            val openRentCar = activity?.intent?.extras?.getBoolean("rentCar") ?: false
            // Either the rentCar flag or a true "action" extra cancels the rent-car policy instead
            // of accepting the agreement; activity may be null here if the fragment has detached.
            if (openRentCar || result.data?.getBooleanExtra("action", false) == true) {
                rentCarAgreementViewModel.cancelRentCarPolicy(activity)
            } else {
                orderServiceViewModel.onAgreementAccepted()
            }
        }
    }

    private fun updateSummary(calculateDataset: CalculateDataset?) {
        // A missing dataset shows 0 time and 0 distance rather than leaving old values.
        binding.content.routePoint.setTripInfo(
            calculateDataset?.timeToArrival ?: 0,
            calculateDataset?.orderDistance ?: 0f
        )
        // Price stays hidden while hasFistPoint is true, or when the dataset is null or lacks a
        // price, since hasPrice != true covers both.
        if (orderServiceViewModel.hasFistPoint.value == true || calculateDataset?.hasPrice != true) {
            binding.footer.orderButton.setPriceVisible(false)
        } else {
            binding.footer.orderButton.setPriceVisible(true)
            if (calculateDataset != null) {
                binding.footer.orderButton.apply {
                    setPriceTitleText(
                        calculateDataset.priceTitle?.invoke(requireContext())
                            ?: getString(R.string.mdash)
                    )
                    setPriceSubtitleText(calculateDataset.priceSubtitle)
                    // Details are offered only when priceDetails has content.
                    setDetailsVisible(!calculateDataset.priceDetails.isNullOrEmpty())
                }
            } else {
                binding.footer.orderButton.apply {
                    setPriceTitleText(getString(R.string.mdash))
                    setPriceSubtitleText(null)
                }
            }
        }
    }

    private fun onOrderResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            launch {
                // An OK order result re-runs the order query; other codes are ignored.
                orderServiceViewModel.orderQueryCoroutine()
            }
        }
    }

    private fun showMessageState(state: ScreenState.Caption) {
        // text takes a Context; its result is converted to a String, and null passes through to
        // showMessage.
        showMessage(state.text.invoke(requireContext())?.toString(), 0)
    }

    private fun onPhoneResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            val intent = activityResult.data
            // A null data intent leaves the phone field unchanged.
            if (intent != null) {
                val phone = UiUtils.extractPhoneNumber(requireContext(), intent)
                binding.content.phone.input.setText(phone)
            }
        }
    }

    private fun showDebtDialog(state: ScreenState.Empty) {
        // Returns without a dialog when the fragment is detached or its activity is finishing.
        val activity = activity ?: return
        if (activity.isFinishing) return
        val debtDialog: BaseDialogFragment = AlertDialogFragment
            .create(
                object : AlertDialogFragment.EmptyListener {

                    // Opens the "addbankcard" view intent; runCatching absorbs
                    // ActivityNotFoundException when nothing handles it.
                    override fun onNegative(listenerId: Int) {
                        val context = requireContext()
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("addbankcard")
                                )
                            )
                        }
                    }

                    // Opens the "payment" view intent, with launch failures absorbed the same way.
                    override fun onNeutral(listenerId: Int) {
                        val context = requireContext()
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("payment")
                                )
                            )
                        }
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
        // Shown through childFragmentManager, so the dialog is tied to this fragment's lifecycle.
        debtDialog.showDialog(childFragmentManager, "fragment_dialog")
    }

    private fun onDebtResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            launch {
                // An OK debt result re-runs the order query, the same as onOrderResult.
                orderServiceViewModel.orderQueryCoroutine()
            }
        }
    }

    private fun showInfoMessage(state: ScreenState.Description) {
        // Same conversion as showMessageState: Context-dependent text becomes a String, or null.
        showMessage(state.text.invoke(requireContext())?.toString(), 0)
    }

    companion object
}
