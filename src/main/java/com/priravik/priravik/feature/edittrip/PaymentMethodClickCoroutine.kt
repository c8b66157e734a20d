/*
 * Opens the payment methods sheet from the view model and applies whichever method the user picks
 * back through the view model.
 */
package com.priravik.priravik.feature.edittrip

import app.payment.PaymentMethod
import feature.payments.sheet.PaymentMethodsSheet
import kotlinx.coroutines.launch

suspend fun paymentMethodClickCoroutine(
    activity: EditTripActivity,
) {
    // While the payment button is disabled, the click is ignored and no sheet opens.
    if (!activity.binding.bottomPanel.bPayment.isEnabled) { return }

    activity.editTripViewModel.getPaymentMethodsPanel(
        object : PaymentMethodsSheet.PaymentMethodSelectionListener {
            override fun onDismissed() = Unit
            override fun onMethodSelected(method: PaymentMethod?) {
                // The selection arrives on a plain callback, so a coroutine is launched on the
                // activity to make the view model call, and a null method is passed on unchanged.
                activity.launch { activity.editTripViewModel.setPaymentMethod(method) }
            }
        }
    ).show(activity.supportFragmentManager, "payment_methods")
}
