package app.neworder

import app.interactor.OrderController
import app.repository.SessionStorage

/**
 * Answers questions about the order being put together on the main screen: whether there is one,
 * and whether it is a new order or an existing one opened for repeat or edit.
 */
interface NewOrderController {
    /** The user can put an order together on the map: they are signed in. */
    fun hasOrder(): Boolean

    /** An order is being put together: at least one of its route points is set. */
    fun isActive(): Boolean

    /** The order has no server id yet, so it was not loaded from an existing trip. */
    fun isNewOrder(): Boolean

    fun isNewOrderFlow(): Boolean
}

class NewOrderControllerImpl(
    private val orderController: OrderController,
    private val sessionStorage: SessionStorage,
) : NewOrderController {
    override fun hasOrder(): Boolean = sessionStorage.isLoggedIn()

    override fun isActive(): Boolean = orderController.getOrder().routePoints.any { it != null }

    override fun isNewOrder(): Boolean = orderController.getOrder().id == null

    override fun isNewOrderFlow(): Boolean = isNewOrder()
}
