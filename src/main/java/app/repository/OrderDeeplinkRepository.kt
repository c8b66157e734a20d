/*
 * Exposes the current order deeplink, possibly null, as observable state.
 */
package app.repository

import app.model.OrderDeeplink
import kotlinx.coroutines.flow.StateFlow

interface OrderDeeplinkRepository {
    suspend fun set(value: OrderDeeplink?)
    fun get(): StateFlow<OrderDeeplink?>
}
