package app.interactor

import app.payment.PaymentMethod

interface PaymentMethodsListener {
    /**
     * The list may be null and is mutable, so handle null before use.
     */
    fun onMethodsChanged(methods: MutableList<PaymentMethod>?)
}
