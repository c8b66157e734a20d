package app.interactor

import app.model.KeyValue
import app.model.Ticket
import com.priravik.priravik.api.ServerApi
import java.util.concurrent.CopyOnWriteArrayList
import E9.c0_2
import E9.g

class TicketsInteractorImpl(private val serverApi: ServerApi) : BaseRepository(), TicketsInteractor {
    private var tickets = CopyOnWriteArrayList<KeyValue>()

    override suspend fun getTicketsForTrip(tripId: Long?): List<Ticket>? {
        return g(c0_2.b()) {
            //in case of trip Id is not specified we should request all tickets
            var actualTripId = if (tripId != -1L) tripId else null
            val response = serverApi.getTripSummary(tripId = actualTripId)
            response?.getTickets()
        }
    }

    override fun clearCache() {
        tickets.clear()
    }

    override suspend fun getTickets(): List<Ticket>? {
        return g(c0_2.b()) {
            //in case of trip Id is not specified we should request all tickets
            val response = serverApi.getTripSummary(tripId = null)
            response?.getTickets()
        }
    }

    override suspend fun getTicketTypes(onlyFromCache : Boolean): List<KeyValue>? {
        return g(c0_2.b()) {
            // A non-empty cache is returned without a request; with onlyFromCache the cache is
            // returned even when empty, giving an empty list rather than null.
            if (onlyFromCache || !tickets.isNullOrEmpty()) {
                tickets.toList()
            } else {
                val response = serverApi.getCancelReasons()
                response?.let {
                    // The cache is replaced only on a non-null response; a null response keeps the
                    // old entries and returns null.
                    clearCache()
                    tickets.addAll(it)
                }
                response
            }
        }
    }
}
