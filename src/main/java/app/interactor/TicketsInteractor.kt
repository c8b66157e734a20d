/*
 * Contract for fetching tickets for one trip or for all trips, plus ticket types that may come
 * from a cache.
 */
package app.interactor

import app.model.KeyValue
import app.model.Ticket

interface TicketsInteractor {

    suspend fun getTicketsForTrip(tripId: Long?): List<Ticket>?

    fun clearCache()

    suspend fun getTickets() : List<Ticket>?

    suspend fun getTicketTypes(onlyFromCache : Boolean = false): List<KeyValue>?
}
