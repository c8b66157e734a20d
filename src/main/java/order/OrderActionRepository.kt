/*
 * Stores, deletes and streams the order actions kept for each order id.
 */
package order

import kotlinx.coroutines.flow.Flow

interface OrderActionRepository {

    suspend fun insertAction(orderId: Long, actionOrder: OrderAction)

    suspend fun deleteAction(orderId: Long, actionOrder: OrderAction)

    fun observeActions(orderId: Long): Flow<List<OrderAction>>

}
