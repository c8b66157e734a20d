package app.payment

import kotlinx.coroutines.flow.SharedFlow

/** Announces a payment method the app switched to on its own. */
interface ChangePaymentMethodRepository {
    fun set(value: PaymentMethod)
    fun get(): SharedFlow<PaymentMethod>
}
