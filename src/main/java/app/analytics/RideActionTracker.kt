/*
 * Declares one callback reporting a chosen action item for an optional ride status.
 */
package app.analytics

import app.model.KeyValue
import app.order.OrderStatus

interface RideActionTracker {
    fun trackRideAction(item: KeyValue, ride: OrderStatus?)
}
