/*
 * Receives the payment-methods sheet's result. A selected method, which may be null, is saved in a
 * coroutine on the order panel fragment, and dismissal does nothing.
 */
package com.priravik.priravik.feature.order

import kotlinx.coroutines.launch
import app.payment.PaymentMethod
import feature.payments.sheet.PaymentMethodsSheet as PaymentMethodsList

class PaymentMethodListener(private val fragment: OrderPanelFragment) : PaymentMethodsList.PaymentMethodSelectionListener {

    override fun onDismissed() {
    }

    override fun onMethodSelected(method: PaymentMethod?) {
        this.fragment.launch {
            PaymentMethodSelectedCoroutine(
                fragment,
                method,
            )
        }
    }
}
