package app.payment

import kotlinx.coroutines.flow.StateFlow

/** The payment methods last loaded for the account. */
interface PaymentMethodListRepository {
    fun set(list: List<PaymentMethod>)
    fun get(): StateFlow<List<PaymentMethod>>
}
