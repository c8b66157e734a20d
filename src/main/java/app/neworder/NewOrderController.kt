package app.neworder

import app.interactor.OrderController

/**
 * Answers questions about the order being put together on the main screen: whether there is one,
 * and whether it is a new order or an existing one opened for repeat or edit.
 */
interface NewOrderController {
    /** An order is being put together: at least one of its route points is set. */
    fun hasOrder(): Boolean

    fun isActive(): Boolean

    /** The order has no server id yet, so it was not loaded from an existing trip. */
    fun isNewOrder(): Boolean

    fun isNewOrderFlow(): Boolean
}

class NewOrderControllerImpl(private val orderController: OrderController) : NewOrderController {
    override fun hasOrder(): Boolean = orderController.getOrder().routePoints.any { it != null }

    override fun isActive(): Boolean = hasOrder()

    override fun isNewOrder(): Boolean = orderController.getOrder().id == null

    override fun isNewOrderFlow(): Boolean = isNewOrder()
}
