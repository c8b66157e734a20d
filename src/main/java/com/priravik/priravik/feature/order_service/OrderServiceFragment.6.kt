/*
 * Renders the order-service screen by turning screen-state values into dialogs, messages, option
 * lists, route-point details and animations. State comes from an activity-scoped view model, and
 * user input goes back either through that view model (saved additional info) or through the
 * route-points adapter (point selection). Panels for a point's options and for delivery info are
 * built inside coroutines and then added through childFragmentManager. The entrance animation
 * needs animateRoutePoints(true) to run before animateRoutePoints(false), because the first call
 * sets the offsets and transparency that the second animates back to rest.
 */
package com.priravik.priravik.feature.order_service

import adapters.RoutePointsAdapter
import androidx.lifecycle.ViewModelProvider
import c0.c_2
import com.google.android.gms.wallet.AutoResolveHelper
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import databinding.OrderServiceBinding
import app.dialog.AlertDialogFragment
import app.dialog.InputDialog
import extensions.hide
import extensions.loadImage
import extensions.show
import kotlinx.coroutines.launch
import app.model.OrderPriceData
import app.model.ScreenState
import payment.GooglePayHelper
import utils.dpToPx

class OrderServiceFragment : OrderServiceFragmentBase(), BackPressHandler {

    private lateinit var binding: OrderServiceBinding

    /**
     * Nullable, and every use goes through ?., so calls made before it is assigned are skipped.
     */
    private var routePointsController: RoutePointsAdapter? = null

    /**
     * Scoped to the activity, so other fragments of the same activity get this instance. Lazy, so
     * requireActivity() runs only on first use, which must happen while the fragment is attached.
     */
    private val orderServiceViewModel: OrderServiceViewModel by lazy {
        ViewModelProvider(requireActivity())[OrderServiceViewModel::class.java]
    }

    companion object {}

    private fun showChoiceDialog(value: ScreenState.Banner) {
        this.activity?.let {
            // Returns early so no dialog is added to an activity that is finishing.
            if (it.isFinishing) return

            val dialog = AlertDialogFragment.create(
                object : AlertDialogFragment.EmptyListener() {
                    override fun onNegative(listenerId: Int) {
                        // Pressing the negative (Cancel) button selects the route point at index
                        // 1.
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

    private fun showOptionsList(dataset: OrderPriceData) {
        // Options are passed as a mutable copy, and null options stay null.
        binding.content.orderOptions.updateOptions(
            dataset.options?.toMutableList(),
            dataset.trackingInfo,
            false,
        )
    }

    private fun showMessageText(value: ScreenState.Label) {
        // A label with no text yields a null message.
        showMessage(value.text(requireContext())?.toString(), 0)
    }

    private fun showRoutePointCommentPanel(pointIndex: Int) {
        // The panel is built inside launch and added under the tag "meet_points" only after the
        // view model returns it.
        launch {
            val panel = orderServiceViewModel.getOptionsForPoint(
                    pointIndex,
                    getString(R.string.meet_point_hint),
                    BrariTixClickListener(this@OrderServiceFragment),
                )
            childFragmentManager.beginTransaction().apply {
                add(panel, "meet_points")
                j()
            }
        }
    }

    private fun startGooglePay(value: ScreenState.CountrySelection) {
        // Only the "GooglePay" type starts a payment, and any other type does nothing. The country
        // and currency codes are null when there is no current country.
        if (value.type == "GooglePay") {
            AutoResolveHelper.resolveTask(
                GooglePayHelper.loadPaymentData(
                    requireContext(),
                    value.currentCountry?.countryCode,
                    value.currentCountry?.currencyCode,
                ),
                requireActivity(),
                // request code of the payment result
                991,
            )
        }
    }

    private fun showRoutePoints(dataset: OrderPriceData) {
        // Fills pointOptions the same way showOptionsList fills orderOptions. When details is
        // null, only the options are updated.
        binding.content.pointOptions.updateOptions(
            dataset.options?.toMutableList(),
            dataset.trackingInfo,
            false,
        )
        dataset.details?.let {
            binding.content.details.imageView.loadImage(it.image)
            binding.content.details.textInput.setText(it.text)
            // Moves the cursor to the end of the text, or to 0 when the text is null.
            binding.content.details.textInput.setSelection(binding.content.details.textInput.text?.length ?: 0)

            binding.content.details.iconView.loadImage(it.icon)
            it.phoneFormatter?.let { formatter ->
                binding.content.details.phoneInput.setPhoneFormatter(formatter)
            }
            // A phoneCode of "7" gives "+7", while a null or blank code leaves the field empty.
            binding.content.details.phoneInput.setText(
                if (!it.phoneCode.isNullOrBlank()) "+" + it.phoneCode else ""
            )
            binding.content.details.phoneInput.setSelection(binding.content.details.phoneInput.text?.length ?: 0)
        }
    }

    private fun showDeliveryInfo(value: ScreenState.Idle) {
        launch {
            // A null panel ends the coroutine without adding anything.
            val panel = routePointsViewModel.getPointDetails(null)
                ?: return@launch
            childFragmentManager.beginTransaction().apply {
                add(panel, "delivery")
                j()
            }
        }
    }

    private fun setBottomPanelVisible(visible: Boolean) {
        binding.actions.bottomPanel.setVisibleState(visible)
        // Showing the panel also re-enables it, but hiding it leaves its enabled state as it was.
        if (visible) {
            binding.actions.bottomPanel.setEnabledState(true)
        }
    }

    private fun selectRoutePoint(value: ScreenState.IndexSelection) {
        value.index?.let {
            routePointsController?.selectPoint(it)
        }
    }

    private fun animateRoutePoints(visible: Boolean) {
        // Prepares the entrance. Each route-point child is hidden and shifted left by (index+1)*32
        // dp, so the child at index 2 starts 96 dp to the left. The brariTixPanel is hidden and
        // pushed down.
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
            binding.actions.brariTixPanel.translationY =
                (if (measuredHeight > 0) measuredHeight else dpToPx(requireContext(), 160)).toFloat()
        } else {
            // Cancels any running animation so the new one starts from the current values. Each
            // child waits 50 ms per index, so the child at index 3 starts after 150 ms, and each
            // animation lasts 500 ms.
            repeat(binding.content.routePointsContainer.childCount, action = {
                binding.content.routePointsContainer.getChildAt(it)?.animate()?.cancel()
                binding.content.routePointsContainer
                    .getChildAt(it)
                    ?.animate()
                    ?.setInterpolator(c_2())
                    ?.alpha(1f)
                    ?.translationX(0f)
                    ?.setDuration(500)
                    ?.setStartDelay(it * 50L)
                    ?.start()
            })
            binding.loader.hide()
            // Slides the panel back to its resting position and full opacity over 350 ms.
            binding.actions.brariTixPanel.animate().cancel()
            binding.actions.brariTixPanel
                .animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(350)
                .setInterpolator(c_2())
                .start()
        }
    }

    private fun showAdditionalInfoDialog(value: ScreenState.Hint) {
        this.activity?.let {
            if (it.isFinishing) return

            // Prefills the dialog with the current hint. The confirmed text is saved in a
            // coroutine.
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

    private fun setConfirmButtonState(visible: Boolean) {
        // true means the request is in progress: the button is transparent and disabled while the
        // progress view shows. false reverses this.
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
        // The message is suppressed only when the index is the Int 0 and point 0 is enabled. Any
        // other index, a non-Int value, a disabled point or a null controller shows the message.
        if ((value.index as? Int) != 0 || routePointsController?.isPointEnabled(0) != true) {
            showMessage(
                getString(R.string.meeting_point_empty),
                0,
            )
        }
    }
}
