package app.payment.usecase

import H9.e_2
import app.payment.ChangePaymentMethodRepository
import app.payment.PaymentMethod

/**
 * Exposes the repository's selected-method value as a function type.
 */
class PaymentMethodsProvider(
    private val repository: ChangePaymentMethodRepository
) : () -> e_2<PaymentMethod?> {

    /**
     * Returns the repository result as is, without caching or mapping.
     */
    override fun invoke(): e_2<PaymentMethod?> {
        return repository.get()
    }
}
