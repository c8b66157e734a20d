/*
 * Holds the current payment-method list as a state flow that starts empty and is replaced whole by
 * set.
 */
package payment.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.payment.PaymentMethod
import app.payment.PaymentMethodListRepository

class PaymentMethodListRepositoryImpl : PaymentMethodListRepository {

    private val items = MutableStateFlow<List<PaymentMethod>>(listOf())

    override fun set(list: List<PaymentMethod>) {
        // StateFlow ignores a list equal to the current one, so collectors are not notified again.
        items.value = list
    }

    override fun get() = items.asStateFlow()
}
