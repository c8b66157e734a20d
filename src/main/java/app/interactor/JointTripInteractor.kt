/*
 * Declares the joint-trip operations: loading a trip, booking and cancelling seats, sharing a trip
 * link and searching routes by count or by result list. Both search calls take the same route
 * points and date. bookSeats and cancelJointTrip have default bodies that forward to reserveSeats
 * and cancelReservation.
 */
package app.interactor

import app.model.SearchResultJointTrip
import app.model.TripExternalOptions
import app.model.RoutePoint
import com.priravik.priravik.struct.JointTripItem
import com.priravik.priravik.struct.SuccessMessageResponse
import java.util.Date

interface JointTripInteractor {

    suspend fun getJointTripInfo(id: Long?): JointTripItem?

    suspend fun reserveSeats(
            id: Long?,
            reservedSeats: Int?
    ): SuccessMessageResponse

    suspend fun cancelReservation(id: Long?): SuccessMessageResponse

    /**
     * Implementations that override only reserveSeats give this call the same behaviour.
     */
    suspend fun bookSeats(id: Long?, reservedSeats: Int?): SuccessMessageResponse = reserveSeats(id, reservedSeats)

    suspend fun cancelJointTrip(id: Long?): SuccessMessageResponse = cancelReservation(id)

    /** The link that lets others follow the trip, null when the server gives none. */
    suspend fun getTripLink(id: Long?): String?

    suspend fun searchJointTripsCount(
            points: List<RoutePoint>?,
            date: Date?
    ): Int

    /**
     * Unlike the other members, this is not suspend.
     */
    fun getSearchParams(): TripExternalOptions

    suspend fun searchJointTrips(
            points: List<RoutePoint>?,
            date: Date?
    ): List<SearchResultJointTrip>
}
