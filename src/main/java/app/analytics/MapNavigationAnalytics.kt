/*
 * Reports map navigation taps and user map actions. The three navigation buttons share the
 * bMapNavigation event, told apart by type, and add the current order uid; MapUserAction carries
 * only the screen name and the zoom.
 */
package app.analytics

import analytics.AnalyticsSink
import app.trip.usecase.GetOrderUidUseCase
import app.util.PairFactory

class MapNavigationAnalytics(
    private val analytics: AnalyticsSink,
    private val getOrderUidUseCase: GetOrderUidUseCase
) : MapNavigationTracker {

    /**
     * The uid is fetched from GetOrderUidUseCase anew on each call, so it reflects the order
     * current at tap time.
     */
    override fun trackRouteStart(screen: String, zoom: Float?) {
        // The zoom is truncated to an integer before it becomes text, so 15.8 sends "15" and a
        // null zoom sends "null".
        analytics.trackEventWithParams(
            "bMapNavigation",
            mapOf(
                PairFactory.create("type", "route"),
                PairFactory.create("name", screen),
                PairFactory.create("zoom", zoom?.toInt().toString()),
                PairFactory.create("uid", getOrderUidUseCase.invoke())
            )
        )
    }

    override fun trackRouteCleared(screen: String, zoom: Float?) {
        analytics.trackEventWithParams(
            "bMapNavigation",
            mapOf(
                PairFactory.create("type", "clear_route"),
                PairFactory.create("name", screen),
                PairFactory.create("zoom", zoom?.toInt().toString()),
                PairFactory.create("uid", getOrderUidUseCase.invoke())
            )
        )
    }

    override fun trackCurrentLocation(screen: String, zoom: Float?) {
        analytics.trackEventWithParams(
            "bMapNavigation",
            mapOf(
                PairFactory.create("type", "current"),
                PairFactory.create("name", screen),
                PairFactory.create("zoom", zoom?.toInt().toString()),
                PairFactory.create("uid", getOrderUidUseCase.invoke())
            )
        )
    }

    override fun trackMapUserAction(screen: String, zoom: Float?) {
        analytics.trackEventWithParams(
            "MapUserAction",
            mapOf(
                PairFactory.create("name", screen),
                PairFactory.create("zoom", zoom?.toInt().toString())
            )
        )
    }
}
