package app.interactor

import app.payment.PaymentMethod

interface PaymentMethodsListener {
    /**
     * The list may be null, so handle null before use.
     */
    fun onMethodsChanged(methods: List<PaymentMethod>?)
}
