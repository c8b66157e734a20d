/*
 * Reports trip-editing events to the analytics sink, attaching a uid looked up from the trip id.
 * trackOrderEditOpen stores that id, so it should be called first; before it, every uid is looked
 * up with a null id. The class also keeps the last price and the last confirmed whence and where
 * points. With these it reports only real changes and measures how far the whence point moved.
 */
package app.analytics

import analytics.AnalyticsSink
import app.ext.safeLet
import app.model.RoutePoint
import app.trip.usecase.TripNameLookup
import java.util.Date
import kotlin.math.ceil

class EditTripAnalyticsImpl(
    private val analytics: AnalyticsSink,
    private val getTripUidUseCase: TripNameLookup
) : EditTripAnalytics {

    /**
     * Set only by trackOrderEditOpen; the tripId parameter of trackPriceUpdate does not change it.
     */
    private var tripId: Long? = null
    /**
     * Last price seen; null until the first trackPriceUpdate call.
     */
    private var price: String? = null
    /**
     * Last reported whence and where points, compared with isSame to skip repeated confirmations.
     */
    private var whencePoint: RoutePoint? = null
    private var wherePoint: RoutePoint? = null

    override fun trackWhenceSelect(whencePointPosition: Int) {
        // Only position 0 reports the BrariTix open event; other positions send nothing.
        if (whencePointPosition == 0) {
            analytics.trackEventParam("cBrariTixScreenOpen", "uid", getTripUidUseCase(tripId))
        }
    }

    override fun trackDeliverClick() {
        analytics.trackEventWithParams(
            "cDeliver",
            mapOf("screen" to "EditTripActivity", "uid" to getTripUidUseCase(tripId))
        )
    }

    override fun trackBrariTixClear(whencePointPosition: Int) {
        if (whencePointPosition == 0) {
            analytics.trackEventParam("sClearBrariTixMain", "uid", getTripUidUseCase(tripId))
        }
    }

    override fun trackTimeNo() {
        analytics.trackEventParam("sTimeNo", "uid", getTripUidUseCase(tripId))
    }

    /**
     * The comment text is not sent; only the screen and uid go with the event.
     */
    override fun trackPointComment(comment: String) {
        analytics.trackEventWithParams(
            "cPoint",
            mapOf("screen" to "EditTripActivity", "uid" to getTripUidUseCase(tripId))
        )
    }

    override fun trackTimeClick() {
        analytics.trackEventWithParams(
            "bTime",
            mapOf("screen" to "EditTripActivity", "uid" to getTripUidUseCase(tripId))
        )
    }

    override fun trackDeleteMark() {
        analytics.trackEventWithParams(
            "sDelMark",
            mapOf("screen" to "EditTripActivity", "uid" to getTripUidUseCase(tripId))
        )
    }

    override fun trackShiftMarks() {
        analytics.trackEventWithParams(
            "sShiftMarks",
            mapOf("screen" to "EditTripActivity", "uid" to getTripUidUseCase(tripId))
        )
    }

    /**
     * A null date sends the same sTimeNo event as trackTimeNo.
     */
    override fun trackTimePreset(date: Date?) {
        if (date != null) {
            analytics.trackEventParam("sTimePre", "uid", getTripUidUseCase(tripId))
        } else {
            analytics.trackEventParam("sTimeNo", "uid", getTripUidUseCase(tripId))
        }
    }

    override fun trackPointSelect(points: List<RoutePoint>, position: Int) {
        // With three or more points the last position gives bAddAddress, e.g. position 2 of 3.
        // With two points, position 1 gives bWhere. Middle positions such as 2 of 4 send nothing.
        when {
            points.size > 2 && position == points.size - 1 -> {
                analytics.trackEventWithParams(
                    "bAddAddress",
                    mapOf("uid" to getTripUidUseCase(tripId), "screen" to "EditTripActivity")
                )
            }
            position == 0 -> {
                analytics.trackEventWithParams(
                    "bWhence",
                    mapOf("uid" to getTripUidUseCase(tripId), "screen" to "EditTripActivity")
                )
            }
            position == 1 -> {
                analytics.trackEventWithParams(
                    "bWhere",
                    mapOf("uid" to getTripUidUseCase(tripId), "screen" to "EditTripActivity")
                )
            }
        }
    }

    override fun trackPriceUpdate(tripId: Long?, price: String) {
        // The first call only records the price, so the initial value is never reported. For
        // example null→"100" is silent, "100"→"100" is silent and "100"→"120" is reported.
        if (this.price != null  && price != this.price) {
            this.price = price
            // oid and uid use the tripId parameter here, not the id stored by trackOrderEditOpen.
            analytics.trackEventWithParams(
                "sUpdatedPriceEditOrder",
                mapOf("oid" to (tripId?.toString() ?: ""), "uid" to getTripUidUseCase(tripId))
            )
        } else {
            this.price = price
        }
    }

    override fun trackOrderEditOk() {
        analytics.trackEventWithParams(
            "bOrderEditOk",
            mapOf("uid" to getTripUidUseCase(tripId))
        )
    }

    override fun trackOrderEditError() {
        analytics.trackEventWithParams(
            "bOrderEditError",
            mapOf("uid" to getTripUidUseCase(tripId))
        )
    }

    override fun trackOrderEditOpen(tripId: Long?) {
        // Kept for all later events that take no trip id of their own.
        this.tripId = tripId
        analytics.trackEventWithParams(
            "pEditOrderScreenOpen",
            mapOf("uid" to getTripUidUseCase(tripId))
        )
    }

    override fun trackWaypointOk(index: Int, point: RoutePoint, mode: String?) {
        // Any mode other than the two favorite modes, including null, reports EditTripActivity.
        val screen = when (mode) {
            "editFavorite" -> "EditTripFavorites"
            "addFavorite" -> "CreateTripFavorites"
            else -> "EditTripActivity"
        }

        // A point equal by isSame to the last confirmed whence point sends nothing.
        if (index == 0 && !point.isSame(whencePoint)) {
            // Distance in whole meters (rounded up) between the previous and the new pickup location
            val dist = safeLet(whencePoint?.location, point.location) { lastLoc, newLoc ->
                ceil(lastLoc.distanceTo(newLoc)).toInt().toString()
            }
            // Updated before sending so the next confirmation measures from this point.
            whencePoint = point
            analytics.trackEventWithParams(
                "sWhenceOk",
                mapOf(
                    "sa" to (if (point.addressRequestStatus == RoutePoint.AddressRequestStatus.Suggested) "1" else "0"),
                    "name" to (point.getName(-1) ?: ""),
                    "fa" to (if (point.favorite != null) "1" else ""),
                    "dict" to (dist ?: ""),
                    "accuracy" to "",
                    "screen" to screen,
                    "request_id" to (point.requestId ?: ""),
                    "uid" to getTripUidUseCase(tripId)
                )
            )
        }

        // The where confirmation carries no distance, suggestion or favorite flags.
        if (index == 1 && !point.isSame(wherePoint)) {
            wherePoint = point
            analytics.trackEventWithParams(
                "sWhereOk",
                mapOf(
                    "name" to (point.getName(-1) ?: ""),
                    "screen" to screen,
                    "request_id" to (point.requestId ?: ""),
                    "uid" to getTripUidUseCase(tripId)
                )
            )
        }
    }
}
