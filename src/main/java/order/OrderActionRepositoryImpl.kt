/*
 * Keeps each order's pending actions in memory, as one state flow holding a map from order id to
 * action list. Every write builds a new map under a lock. Observers of an order therefore get its
 * new list after each change.
 */
package order

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class OrderActionRepositoryImpl : OrderActionRepository {

    private val actions = MutableStateFlow<Map<Long, List<OrderAction>>>(emptyMap())

    override suspend fun insertAction(orderId: Long, actionOrder: OrderAction) {
        // The lock makes read-then-write one step, so two concurrent inserts cannot lose each
        // other. The same action may be added twice.
        synchronized(this) {
            val current = actions.value
            actions.value = current + (orderId to (current[orderId].orEmpty() + actionOrder))
        }
    }

    // Actions of the same type count as the same action, so a fresh instance can remove a stored one.
    override suspend fun deleteAction(orderId: Long, actionOrder: OrderAction) {
        synchronized(this) {
            val current = actions.value
            // Removes every stored action of that type, not just one.
            val left = current[orderId].orEmpty().filter { it.type != actionOrder.type }
            // An order left with no actions is dropped from the map. Observers then get an empty
            // list.
            actions.value = if (left.isEmpty()) current - orderId else current + (orderId to left)
        }
    }

    /**
     * Emits the order's list, or an empty list while it has none, and again after each change to
     * the map.
     */
    override fun observeActions(orderId: Long): Flow<List<OrderAction>> =
        actions.map { it[orderId].orEmpty() }
}
