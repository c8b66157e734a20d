/*
 * Turns notification taps and order-list updates into analytics events sent to the AnalyticsSink.
 * Each tap handler sends one event, and the two cancel and push handlers tag it with the uid that
 * getTripUidUseCase returns for the order id. onOrdersUpdated compares every incoming order with
 * the previous list held in cachedOrders. It reports only orders whose driverStatus changed, then
 * replaces the cache with the new list.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import android.content.Context
import app.order.OrderStatus
import app.trip.usecase.TripNameLookup
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DriverNotificationAnalytics(
        private val analytics: AnalyticsSink,
        private val getTripUidUseCase: TripNameLookup
): NotificationAnalytics {

    /**
     * Snapshot of the last list passed to onOrdersUpdated. On the first update it is empty, so
     * nothing is reported and the list is only stored.
     */
    private val cachedOrders = CopyOnWriteArrayList<OrderStatus>()

    override fun onAddTimeClick() {
        analytics.trackEvent("bNotiAddTime")
    }

    override fun onNotificationsShown(context: Context) {

    }

    override fun onAlarmClick() {
        analytics.trackEvent("wAlarm")
    }

    override fun onNotificationsHidden(context: Context) {

    }

    override fun onOrdersUpdated(values: List<OrderStatus>?) {
        // Any exception is swallowed. Because the cache refresh sits after the loop, an exception
        // also leaves the older snapshot in place for the next comparison. A null list sends
        // nothing and empties the cache.
        runCatching {
            values?.forEach { order ->
                val oldOrder = cachedOrders.firstOrNull { it.orderId == order.orderId }

                // Orders missing from the previous snapshot, or whose status did not change,
                // produce no event.
                if (oldOrder != null && oldOrder.driverStatus != order.driverStatus) {
                    if (order.driverStatus != "DRIVER_SET" && order.driverStatus != "DRIVER_SET_PRE") {
                        // The checks are tried in order, so an order both arrived and in progress
                        // reports only sDriverArrived.
                        if (order.isDriverArrived) {
                            analytics.trackEventWithParams("sDriverArrived", EventParams.withParams(LinkedHashMap(),
                                    "oid" to order.orderId.toString(),
                                    "uid" to order.uid.orEmpty()
                            ))
                        } else if (order.isInProgress2) {
                            analytics.trackEventWithParams("sDriverOnWay", EventParams.withParams(LinkedHashMap(),
                                    "oid" to order.orderId.toString(),
                                    "uid" to order.uid.orEmpty()
                            ))
                        } else if (order.isClosedAndNotCancelled) {
                            analytics.trackEventWithParams("sOrder", EventParams.withParams(LinkedHashMap(),
                                    "marks" to order.routeEx.size.toString(),
                                    "oid" to order.orderId.toString(),
                                    "uid" to order.uid.orEmpty()
                            ))
                        }
                    } else {
                        val effectiveTime = order.timeSync?.effectiveTime ?: 0L
                        // waitingDeadline is multiplied by 1000, so timeDriver uses the unit of
                        // effectiveTime, which the divisions below take as milliseconds. Without
                        // sync data the value is 0.
                        val timeDriver = if (effectiveTime != 0L) order.waitingDeadline * 1000 - effectiveTime else 0L
                        val limit = order.timeSync?.minutesLimitForDriverSet ?: 0

                        // Example: 151000 gives 2 min 31 s and rounds to 3. 150000 gives 2 min 30
                        // s and stays 2. 20000 gives 0 min 20 s and becomes 1.
                        var min = timeDriver / 1000 / 60
                        val sec = timeDriver / 1000 % 60

                        // round up past half a minute, and any remainder under the first minute
                        min += if (sec > 30 || (min == 0L && sec > 0)) 1 else 0

                        // time_driver is sent as null unless the rounded minutes exceed the limit.
                        // For example, 3 against a limit of 0 gives "3".
                        val minuteLeft = if (min > limit) min.toString() else null

                        analytics.trackEventWithParams("sDriverAssigned", EventParams.withParams(LinkedHashMap(),
                                "time_driver" to minuteLeft,
                                "oid" to order.orderId.toString(),
                                "uid" to order.uid.orEmpty()
                        ))
                    }

                }

            }

            // Replacing the cache after sending makes each status change report once.
            cachedOrders.clear()
            cachedOrders.addAll(values.orEmpty())
        }
    }

    override fun onCancelClick(orderId: Long?) {
        analytics.trackEventWithParams("bNotiCancel", mapOf(
                "uid" to getTripUidUseCase(orderId),
        ))
    }

    override fun onNoNetOk() {
        analytics.trackEvent("bNotiNoNetOk")
    }

    override fun onGoOutPush(orderId: Long?) {
        analytics.trackEventWithParams("bGoOutPush", mapOf(
                "uid" to getTripUidUseCase(orderId),
        ))
    }

}
