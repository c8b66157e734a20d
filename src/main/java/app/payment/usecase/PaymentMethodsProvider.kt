/*
 * Function-style provider that hands out the repository's flow of the currently selected payment
 * method.
 */
package app.payment.usecase

import kotlinx.coroutines.flow.Flow
import app.payment.ChangePaymentMethodRepository
import app.payment.PaymentMethod

class PaymentMethodsProvider(
    private val repository: ChangePaymentMethodRepository
) : () -> Flow<PaymentMethod?> {

    override fun invoke(): Flow<PaymentMethod?> {
        return repository.get()
    }
}
