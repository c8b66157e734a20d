/*
 * Declares suspending queries on a trip passed as ObjectWithType: its waypoints, contacts, option
 * ids, tariffs and status checks, plus a price calculation from a source and a value.
 */
package app.interactor

import app.model.ObjectWithType
import app.model.ScreenText
import app.model.Tariff
import app.model.RoutePoint

/**
 * This interface is responsible to provide trip's information using its data.
 */

interface TripInteractor {

    suspend fun getTripWaypoints(trip: ObjectWithType): List<RoutePoint>

    suspend fun getTripContacts(trip: ObjectWithType?, sender: Boolean): Pair<String, String>?

    suspend fun isTripCancelable(trip: ObjectWithType?): Boolean

    suspend fun getTripOptionIds(trip: ObjectWithType): ArrayList<Int>

    suspend fun getTripTariffs(trip: ObjectWithType): List<Tariff>

    /**
     * validateTrip below defaults to this same call, so implementations that do not override it
     * validate by computing the price text.
     */
    suspend fun calculateTripPrice(source: ObjectWithType?, value: ObjectWithType?): ScreenText?

    suspend fun validateTrip(source: ObjectWithType?, value: ObjectWithType?): ScreenText? = calculateTripPrice(source, value)

    suspend fun isTripCompleted(trip: ObjectWithType): Boolean

    suspend fun isTripChangeable(trip: ObjectWithType?): Boolean
}
