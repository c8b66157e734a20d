/*
 * Loads, rates and posts messages on support tickets, running every server call on the IO
 * dispatcher. Rating also needs the place id of the current city, read from the session's tracking
 * data.
 */
package app.interactor

import app.model.TicketMessage
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.SendMessageResponse
import com.priravik.priravik.struct.SuccessMessageResponse
import com.priravik.priravik.struct.TicketMessagesResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TicketMessagesInteractorImpl(
        private val authInteractor: SessionRepository,
        private val serverApi: PriravikApi
) : TicketRepository {

    override suspend fun getTicketMessages(ticketId: Long): TicketMessagesResponse {
        return withContext(Dispatchers.IO) {
            serverApi.getTicketMessages(ticketId) ?: TicketMessagesResponse()
        }
    }

    override suspend fun rateTicket(ticketId: Long?, rating: String): SuccessMessageResponse {
        return withContext(Dispatchers.IO) {
            ticketId?.let {
                // Inside this block `it` is the place id; a null ticket id or missing tracking
                // data, city or place id yields success = false without calling the server.
                authInteractor.getTrackingData()?.city?.placeId?.let {
                    serverApi.rateTicket(ticketId, it, rating)
                } ?: SuccessMessageResponse(success = false)
            } ?: SuccessMessageResponse(success = false)
        }
    }

    override suspend fun sendTicketMessage(message: TicketMessage): SendMessageResponse {
        return withContext(Dispatchers.IO) {
            serverApi.sendMessage(message)
        }
    }
}
