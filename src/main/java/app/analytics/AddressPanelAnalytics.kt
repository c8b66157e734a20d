/*
 * Sends order-panel address events, each stamped with the current order uid from
 * GetOrderUidUseCase. The click and the added address depend on each other in order:
 * onAddAddressClicked arms a flag, onAddressAdded sends cAddMark only while it is armed and then
 * disarms it, and resetAddressFlow disarms it without sending anything.
 */
package app.analytics

import analytics.AnalyticsSink
import app.model.RoutePoint as Address
import app.model.Option
import app.model.RoutePoint
import app.trip.usecase.GetOrderUidUseCase
import app.util.PairFactory

class AddressPanelAnalytics(
    private val analytics: AnalyticsSink,
    private val getOrderUidUseCase: GetOrderUidUseCase
) : AddressPanelTracker {

    private val screenName = "OrderPanelFragment"

    // Set when the add-address flow starts; the next added address is reported once.
    private var waitingForMark = false

    override fun resetAddressFlow() {
        waitingForMark = false
    }

    override fun trackOptionChanged(option: Option?) {
        // st is "1" only when the option's value is non-blank; a null option sends st "0" and the
        // id as the text "null".
        analytics.trackEventWithParams(
            "cChangeOption",
            mapOf(
                PairFactory.create("st", if (!option?.getValue().isNullOrBlank()) "1" else "0"),
                PairFactory.create("id", option?.id.toString()),
                PairFactory.create("uid", getOrderUidUseCase.invoke())
            )
        )
    }

    override fun onAddAddressClicked() {
        waitingForMark = true
        analytics.trackEventWithParams(
            "bAddAddress",
            mapOf(
                PairFactory.create("screen", screenName),
                PairFactory.create("type", "0"),
                PairFactory.create("uid", getOrderUidUseCase.invoke())
            )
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
        // Cleared on every call, armed or not; after a click with three points, cnt is "3", and a
        // second add without a new click sends nothing.
        waitingForMark = false
    }
}
