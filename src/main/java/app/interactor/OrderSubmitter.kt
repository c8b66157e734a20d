package app.interactor

import app.model.MetaHolder

/** Sends changes of an order's details (comment, options) to the server. */
interface OrderSubmitter {
    suspend fun submitOrder(orderParams: MetaHolder)
    suspend fun submit(orderParams: MetaHolder) = submitOrder(orderParams)
}
