/*
 * Broadcasts payment-method changes to current collectors, emitting each set value from an IO
 * coroutine.
 */
package payment.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import app.payment.ChangePaymentMethodRepository
import app.payment.PaymentMethod

class ChangePaymentMethodRepositoryImpl : ChangePaymentMethodRepository {

    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    /**
     * No replay or buffer: collectors active at emit time get the value, later ones never do.
     */
    private val paymentMethodFlow = MutableSharedFlow<PaymentMethod>()

    override fun set(value: PaymentMethod) {
        // Launching lets set return at once while emit waits for collectors; emits from separate
        // launches may arrive out of order.
        scope.launch {
            paymentMethodFlow.emit(value)
        }
    }

    override fun get() = paymentMethodFlow.asSharedFlow()
}
