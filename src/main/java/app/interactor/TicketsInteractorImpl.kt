/*
 * Fetches tickets through the trip summary endpoint and keeps ticket types in memory. Ticket types
 * are built from the cancel reasons endpoint and reused until clearCache empties the list.
 */
package app.interactor

import app.model.KeyValue
import app.model.Ticket
import com.priravik.priravik.api.PriravikApi
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TicketsInteractorImpl(private val serverApi: PriravikApi) : BaseRepository(), TicketsInteractor {
    /**
     * Holds the cached ticket types; toList reads a snapshot of this list.
     */
    private var tickets = CopyOnWriteArrayList<KeyValue>()

    override suspend fun getTicketsForTrip(tripId: Long?): List<Ticket>? {
        return withContext(Dispatchers.IO) {
            //in case of trip Id is not specified we should request all tickets
            var actualTripId = if (tripId != -1L) tripId else null
            val response = serverApi.getTripSummary(tripId = actualTripId)
            response?.tickets
        }
    }

    override fun clearCache() {
        tickets.clear()
    }

    override suspend fun getTickets(): List<Ticket>? {
        return withContext(Dispatchers.IO) {
            //in case of trip Id is not specified we should request all tickets
            val response = serverApi.getTripSummary(tripId = null)
            response?.tickets
        }
    }

    override suspend fun getTicketTypes(onlyFromCache : Boolean): List<KeyValue>? {
        return withContext(Dispatchers.IO) {
            // With onlyFromCache the cache is returned even when it is empty, giving an empty
            // list; otherwise a non-empty cache avoids the network call.
            if (onlyFromCache || !tickets.isNullOrEmpty()) {
                tickets.toList()
            } else {
                val response = serverApi.getCancelReasons().map { KeyValue(it.id.toString(), it.text) }
                response.let {
                    // Clearing first makes the list hold exactly this response instead of
                    // appending to older entries.
                    clearCache()
                    tickets.addAll(it)
                }
                response
            }
        }
    }
}
