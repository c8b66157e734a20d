/*
 * Sends trip wait events to AnalyticsSink, resolving each trip id to a uid through TripNameLookup.
 * A flag set by trackWaitStarted suppresses all later trackWaitRetry events for the life of the
 * object.
 */
package app.analytics

import analytics.AnalyticsSink
import app.trip.usecase.TripNameLookup

class TripWaitAnalyticsImpl(
    private val analytics: AnalyticsSink,
    private val getTripUidUseCase: TripNameLookup,
) : TripWaitAnalytics {
    /**
     * Never cleared once set, so one started wait silences retry events for every later trip id.
     */
    private var waitStarted = false

    override fun trackWaitStarted(tripId: Long?) {
        waitStarted = true
        // A null trip id is sent as an empty oid, while the uid lookup still receives the null id.
        analytics.trackEventWithParams(
            "bWait",
            mapOf(
                "oid" to (tripId?.toString() ?: ""),
                "uid" to getTripUidUseCase.invoke(tripId),
                "type" to "ok",
            ),
        )
    }

    override fun trackWaitRetry(tripId: Long?) {
        if (waitStarted) return
        analytics.trackEventWithParams(
            "bWait",
            mapOf(
                "oid" to (tripId?.toString() ?: ""),
                "uid" to getTripUidUseCase.invoke(tripId),
                "type" to "else",
            ),
        )
    }

    override fun trackWaitOk(tripId: Long?) {
        analytics.trackEventParam("bWaitOk", "oid", tripId?.toString())
    }

    override fun trackWaitTapped(tripId: Long?) {
        analytics.trackEventWithParams(
            "tWait",
            mapOf(
                "oid" to (tripId?.toString() ?: ""),
                "uid" to getTripUidUseCase.invoke(tripId),
            ),
        )
    }
}
