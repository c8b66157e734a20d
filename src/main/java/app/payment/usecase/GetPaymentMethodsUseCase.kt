/*
 * Suspend use case that returns the payment method list currently held in
 * PaymentMethodListRepository, read through get().value.
 */
package app.payment.usecase

import app.payment.PaymentMethod
import app.payment.PaymentMethodListRepository

class GetPaymentMethodsUseCase(
    private val paymentsRepository: PaymentMethodListRepository
) : suspend () -> List<PaymentMethod> {

    override suspend operator fun invoke(): List<PaymentMethod> {
        return paymentsRepository.get().value
    }
}
