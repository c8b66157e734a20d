/*
 * Stores a new payment method list in the memory cache and the list repository, then may
 * auto-select a card method.
 */
package app.payment.usecase

import cache.MemoryCache
import app.payment.PaymentMethod
import app.payment.PaymentMethodListRepository

class SetPaymentMethodsUseCase(
    private val memoryRepository: MemoryCache,
    private val paymentsRepository: PaymentMethodListRepository,
    private val getPaymentMethodsUseCase: GetPaymentMethodsUseCase,
    private val tryToAutoChangePaymentMethodUseCase: TryToAutoChangePaymentMethodUseCase
) : suspend (List<PaymentMethod>) -> Unit {

    override suspend operator fun invoke(paymentMethods: List<PaymentMethod>) {
        // An empty list clears the cache key instead of storing an empty list.
        if (paymentMethods.isNotEmpty()) {
            memoryRepository.put("PaymentMethods", paymentMethods)
        } else {
            memoryRepository.remove("PaymentMethods")
        }
        // The previous list must be read before the set call below, or the comparison would see
        // the new list twice.
        val prev = getPaymentMethodsUseCase()
        paymentsRepository.set(paymentMethods)
        tryToAutoChangePaymentMethodUseCase(prev, paymentMethods)
    }
}
