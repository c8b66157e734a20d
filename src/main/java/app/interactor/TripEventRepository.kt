/*
 * Declares suspend checks for a trip event or a trip, plus a flow of wait-driver offers for one
 * trip and offer type.
 */
package app.interactor

import app.model.WaitDriverOffer
import app.model.WaitDriverOffer.WaitDriverOfferType
import kotlinx.coroutines.flow.Flow

interface TripEventRepository {
    suspend fun checkEvent(tripId: Long, type: WaitDriverOfferType): Boolean
    suspend fun checkTrip(tripId: Long?): Boolean
    fun observeTripEvents(tripId: Long, type: WaitDriverOfferType): Flow<WaitDriverOffer?>
}
