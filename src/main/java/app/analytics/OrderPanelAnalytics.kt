/*
 * Sends order panel events stamped with the current order uid. It uses the same one-shot flag as
 * AddressPanelAnalytics: trackAddAddressOpened arms it, onAddressAdded sends cAddMark only while
 * it is armed and then clears it, and resetMarkFlow clears it without sending.
 */
package app.analytics

import analytics.AnalyticsSink
import app.model.RoutePoint as Address
import app.model.RoutePoint
import app.trip.usecase.GetOrderUidUseCase
import app.util.PairFactory

class OrderPanelAnalytics(
    private val analytics: AnalyticsSink,
    private val getOrderUidUseCase: GetOrderUidUseCase
) : OrderPanelTracker {

    private val screenName = "OrderPanelFragment"

    // Set when the add-address flow starts; the next added address is reported once.
    private var waitingForMark = false

    override fun resetMarkFlow() {
        waitingForMark = false
    }

    override fun trackMarksShown() {
        analytics.trackEventWithParams(
            "wMarks",
            mapOf(PairFactory.create("uid", getOrderUidUseCase.invoke()))
        )
    }

    override fun onAddressAdded(position: Int, address: Address?, allPoints: List<RoutePoint>?) {
        if (waitingForMark) {
            analytics.trackEventWithParams(
                "cAddMark",
                mapOf(
                    PairFactory.create("cnt", allPoints?.size?.toString().orEmpty()),
                    PairFactory.create("uid", getOrderUidUseCase.invoke())
                )
            )
        }
        // Cleared on every call, so only the first address after opening the add flow is counted;
        // cnt is the full point count, or empty when the list is null.
        waitingForMark = false
    }

    override fun trackMarkerOk(zoom: Float?) {
        analytics.trackEventWithParams(
            "sWhenceMarkerOk",
            mapOf(
                PairFactory.create("zoom", zoom?.toInt().toString()),
                PairFactory.create("uid", getOrderUidUseCase.invoke())
            )
        )
    }

    override fun trackAddAddressOpened(fromPanel: Boolean) {
        waitingForMark = true
        // type records whether the flow was opened from the panel, "1" for true and "0" otherwise.
        analytics.trackEventWithParams(
            "bAddAddress",
            mapOf(
                PairFactory.create("screen", screenName),
                PairFactory.create("type", if (fromPanel) "1" else "0"),
                PairFactory.create("uid", getOrderUidUseCase.invoke())
            )
        )
    }
}
