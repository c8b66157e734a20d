/*
 * Handles a tap on the payment method. It logs the click, then stops if the payment view is
 * disabled. When the view model says the user cannot proceed, it shows a message whose action
 * opens login. Otherwise it opens a sheet of payment methods, and the chosen method is saved
 * through the view model in a new coroutine.
 */
package com.priravik.priravik.feature.order_service

import com.priravik.base.R
import com.priravik.priravik.feature.login.LoginActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.payment.PaymentMethod
import feature.payments.sheet.PaymentMethodsSheet
import dialogs.showMessage

internal class PaymentMethodClickCoroutine(
    private val fragment: OrderServiceFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        fragment.analytics.trackPaymentMethodClick()
        // The click is logged before this check, so taps on a disabled view are still counted.
        if (!fragment.binding.jointTrips.paymentView.isEnabled) return
        // A null LiveData value is treated as not allowed, the same as false.
        if (fragment.orderServiceViewModel.canProceedLiveData.value != true) {
            fragment.showMessage(
                fragment.getString(R.string.need_auth),
                fragment.getString(R.string.open_update_link),
                {
                    // The message action can fire later, so it skips the login launch when
                    // isViewActive reports false.
                    if (!fragment.isViewActive()) return@showMessage
                    fragment.analytics.trackLoginClick()
                    fragment.addressLauncher?.launch(LoginActivity.createIntent(fragment.requireActivity()))
                },
            )
            return
        }
        fragment.orderServiceViewModel.createPaymentMethodsSheet(
            object : PaymentMethodsSheet.PaymentMethodSelectionListener {
                override fun onMethodSelected(method: PaymentMethod?) {
                    // The selection callback is not a suspend function, so saving runs in a
                    // coroutine launched through the fragment.
                    fragment.launch {
                        fragment.orderServiceViewModel.saveSelectedPaymentMethod(fragment.requireContext(), method)
                    }
                }

                override fun onDismissed() = Unit

            }
        ).show(fragment.childFragmentManager, "payment_methods")
    }
}
