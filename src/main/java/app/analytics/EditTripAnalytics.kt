/*
 * Declares trip-editing events: screen open, route point selection and confirmation, time choices,
 * mark changes, price updates and the edit result.
 */
package app.analytics

import app.model.RoutePoint
import java.util.Date

interface EditTripAnalytics {
    fun trackWhenceSelect(whencePointPosition: Int)
    fun trackDeliverClick()
    fun trackBrariTixClear(whencePointPosition: Int)
    fun trackTimeNo()
    fun trackPointComment(comment: String)
    fun trackTimeClick()
    fun trackDeleteMark()
    fun trackShiftMarks()
    fun trackTimePreset(date: Date?)
    fun trackPointSelect(
        points: List<RoutePoint>,
        position: Int
    )
    fun trackPriceUpdate(tripId: Long?, price: String)
    fun trackOrderEditOk()
    fun trackOrderEditError()
    fun trackOrderEditOpen(tripId: Long?)
    /**
     * mode selects the screen name reported with the confirmation.
     */
    fun trackWaypointOk(index: Int, point: RoutePoint, mode: String?)
}
