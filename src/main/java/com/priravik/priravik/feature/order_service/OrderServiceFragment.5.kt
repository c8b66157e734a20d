/*
 * Routes deep-link actions to the order screen's controls and shows its dialogs and tariff list.
 * processDeepLink checks that the fragment is active and that its views are in the needed state.
 * Until they are, it posts a retry on the list container through retryDeepLink. The tariff list
 * adapter is built once per mode and kept in nullable fields, so later setupListAdapter calls
 * reattach the same instance. Both the deep-link tariff path and the adapter's own selection
 * callback go through categoriesAdapter's listener.
 */
package com.priravik.priravik.feature.order_service

import adapters.OrderServiceAdapter
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.RecyclerView
import com.priravik.priravik.extensions.clickNow
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.tariffs.TariffCategoriesAdapter
import databinding.OrderServiceBinding
import app.dialog.AlertDialogFragment
import kotlinx.coroutines.launch
import models.OrderServiceEvent
import app.model.Tariff
import app.model.TariffCategory
import routes.RoutePointsAdapter
import app.notification.UiUtils
import utils.createIntent
import utils.isVisible

class OrderServiceFragment : OrderServiceFragmentBase(), BackPressHandler {

    private lateinit var binding: OrderServiceBinding
    private lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * Nullable because it may never be set here; showChooseDialog reaches it with a safe call, so
     * it does nothing when absent.
     */
    private var routePointsController: RoutePointsAdapter? = null
    private var pickerDelegate: OrderServiceAdapter? = null
    private var categoriesAdapter: TariffCategoriesAdapter? = null

    companion object {

        /**
         * Action names matched exactly against the action string; an action matching none of them
         * falls to the bank-card branch.
         */
        private const val TARGET_ACCOUNT = "account"
        private const val TARGET_ADD_BANK_CARD = "addbankcard"
        private const val TARGET_TARIFF = "tariff"
        private const val TARGET_PAYMENT = "payment"
        private const val TARGET_TIME = "time"

        /**
         * Milliseconds before the first retry when a target's views are not ready yet.
         */
        private const val REPEAT_DELAY = 1_000L
    }

    // Until the screen is active and the predicate holds, the deep link is retried after the delay
    private fun processDeepLink(
        action: String,
        uri: Uri?,
        predicate: () -> Boolean = { true },
        delay: Long = 0L
    ) {
        if (!isActive() || !predicate()) {
            // The retry goes through retryDeepLink, which passes a delay of 0. So after the first
            // wait, each later check is posted with no delay until the predicate holds.
            binding.listContainer.container.postDelayed({
                retryDeepLink(action, uri, predicate)
            }, delay)
            return
        }

        when (action) {
            // Both actions open the payment account screen with the incoming uri attached. The
            // screen opens only once a payment method is selected and the payment shimmer is
            // hidden or fully transparent.
            TARGET_ACCOUNT, TARGET_ADD_BANK_CARD -> {
                val buttonPayment = binding.content.bPaymentShimmer
                if (orderServiceViewModel.selectedPaymentMethod.value != null &&
                    (!buttonPayment.isVisible || buttonPayment.alpha == 0f)
                ) {
                    val intent = PaymentAccountActivity.intentFactory.create(requireContext(), true)
                    intent.data = uri
                    startActivity(intent)
                } else {
                    // The same condition becomes the predicate, so the retry checks it before
                    // re-entering this branch.
                    processDeepLink(action, uri, {
                        orderServiceViewModel.selectedPaymentMethod.value != null &&
                            (!buttonPayment.isVisible || buttonPayment.alpha == 0f)
                    }, REPEAT_DELAY)
                }
            }

            TARGET_TARIFF -> {
                val tariffPanel = binding.content.tariffPanel
                // Waits while the tariff panel is showing or the order is not known to be empty; a
                // null value from isOrderEmptyLiveData also counts as not ready.
                if (tariffPanel.root.isVisible || orderServiceViewModel.isOrderEmptyLiveData.value != true) {
                    processDeepLink(action, uri, {
                        !binding.content.tariffPanel.root.isVisible && orderServiceViewModel.isOrderEmptyLiveData.value == true
                    }, REPEAT_DELAY)
                } else {
                    clickNow(binding.content.tariffButton)
                    // Runs after the tariff button click. If the city is unavailable the comment
                    // is cleared; then the category found from the uri goes to the legacy
                    // adapter's callback. This does nothing when that adapter was never created,
                    // for example in new-tariffs mode.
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
                // runCatching turns a non-numeric id into null. For example, "id=abc" and a
                // missing id both give null, while "id=5" gives 5. Only null leads to the pay
                // button click.
                val payId = runCatching { uri?.getQueryParameter("id")?.toInt() }.getOrNull()
                if (payId == null) {
                    val buttonPayment = binding.content.bPaymentShimmer
                    if (!buttonPayment.isVisible || buttonPayment.alpha == 0f) {
                        binding.content.payButton.callOnClick()
                    } else {
                        processDeepLink(action, uri, {
                            !binding.content.bPaymentShimmer.isVisible || binding.content.bPaymentShimmer.alpha == 0f
                        }, REPEAT_DELAY)
                    }
                }
            }

            TARGET_TIME -> {
                // No retry here: if the time button is hidden when the screen is ready, the action
                // is dropped.
                if (binding.content.timeButton.isVisible) {
                    binding.content.timeButton.callOnClick()
                }
            }

            else -> {
                // Catch-all for unknown actions; addBankCard is suspending, so it runs in a
                // coroutine.
                launch {
                    orderServiceViewModel.addBankCard(requireContext())
                }
            }
        }
    }

    private fun retryDeepLink(action: String, uri: Uri?, predicate: () -> Boolean) {
        processDeepLink(action, uri, predicate, 0L)
    }

    private fun showDeniedCreateOrderPanel() {
        launch {
            // Skips showing the panel when one with this tag is already attached, so repeated
            // events do not stack panels.
            if (childFragmentManager.findFragmentByTag("denied_create_order") != null) return@launch
            orderServiceViewModel.createDeniedDialog(CallCenterClickListener(this@OrderServiceFragment)).showPanel(
                childFragmentManager,
                "denied_create_order"
            )
        }
    }

    private fun setupListAdapter(recyclerView: RecyclerView) {
        // The flag chooses between the new tariff adapter and the category adapter. Each is
        // created once and then reused from its field.
        if (UiUtils.helpers.isNewTariffsEnabled) {
            recyclerView.adapter = pickerDelegate ?: OrderServiceAdapter(object : OrderServiceAdapter.TariffSelectionHandler() {
                override fun applyTariff(tariff: Tariff) {
                    launch { showTariffDelegate(tariff) }
                }
            }).also { pickerDelegate = it }
        } else {
            recyclerView.adapter = categoriesAdapter ?: TariffCategoriesAdapter(object : TariffCategoriesAdapter.CategorySelectListener() {
                override fun onCategorySelected(category: TariffCategory?) {
                    // A category with a new tariff opens the marketplace web page, using an empty
                    // url when it has no meta url. The elvis branch runs only when the category is
                    // null or has no new tariff, and then shows the tariff dialog with that
                    // category.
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

    private fun showErrorMessage(message: OrderServiceEvent.Message) {
        // The message text can be null; then null is passed on as the snackbar text.
        makeSnackbar(message.text(requireContext())?.toString(), 0)
    }

    /**
     * This dialog and the two below share the "fragment_dialog" tag. Each is skipped while the
     * hosting activity is finishing or detached.
     */
    private fun showAttentionDialog(text: OrderServiceEvent.PlainText) {
        activity?.let {
            if (!it.isFinishing) {
                AlertDialogFragment.create(
                    object : AlertDialogFragment.EmptyListener() {
                        override fun onNegative(listenerId: Int) {
                            // The negative button marks delivery as clicked on the delivery view
                            // model.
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
                            // The neutral button tells the view model to stop showing the
                            // create-order dialog.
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

    private fun showChooseDialog(notice: OrderServiceEvent.Notice) {
        activity?.let {
            if (!it.isFinishing) {
                AlertDialogFragment.create(
                    object : AlertDialogFragment.EmptyListener() {
                        override fun onNegative(listenerId: Int) {
                            // The negative button resets the route points selection to the first
                            // position.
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

}
