/*
 * Declares one suspend lookup that maps a nullable trip id to a nullable CancelReasonsResponse.
 */
package app.interactor

import app.model.CancelReasonsResponse

interface TripFinder {
    suspend fun find(tripId: Long?): CancelReasonsResponse?
}
