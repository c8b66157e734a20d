package app.trip.usecase

import app.repository.CheckoutService
import javax.inject.Inject

/** The analytics uid of the order being composed: the draft's guid. */
class GetOrderUidUseCase @Inject constructor(
    private val orderRepository: CheckoutService
) {
    operator fun invoke(): String = orderRepository.order.guid.orEmpty()
}
