/*
 * Reports a chosen ride action by the item's key: "close" sends bOrderCancelBack, "0" sends
 * bOrderCEdite with the ride's closed state and whether the device is online at call time, and any
 * other key sends nothing.
 */
package app.analytics

import analytics.AnalyticsSink
import app.model.KeyValue
import app.network.NetworkManager
import app.order.OrderStatus
import app.util.PairFactory

class OrderCancelEditAnalytics(
    private val analytics: AnalyticsSink,
    private val networkManager: NetworkManager
) : RideActionTracker {

    override fun trackRideAction(item: KeyValue, ride: OrderStatus?) {
        if ("close" == item.key) {
            // A null ride sends an empty uid.
            analytics.trackEventParam("bOrderCancelBack", "uid", ride?.uid.orEmpty())
        } else if ("0" == item.key) {
            analytics.trackEventWithParams(
                "bOrderCEdite",
                mapOf(
                    PairFactory.create("st", ride?.closed.orEmpty()),
                    PairFactory.create("net", if (networkManager.isOnline()) "1" else "0"),
                    PairFactory.create("uid", ride?.uid.orEmpty())
                )
            )
        }
    }
}
