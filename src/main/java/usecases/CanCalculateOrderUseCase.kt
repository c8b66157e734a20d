package usecases

import app.model.Order2
import javax.inject.Inject

/** Whether the server can price the order yet: a tariff is chosen and the route has both ends. */
class CanCalculateOrderUseCase @Inject constructor() {
    operator fun invoke(order: Order2): Boolean = !order.tariffs.isNullOrEmpty() && order.hasBothEndpoints()
}
