package app.interactor

import app.model.TicketMessage
import com.priravik.priravik.api.ServerApi
import com.priravik.priravik.struct.SendMessageResponse
import com.priravik.priravik.struct.SuccessMessageResponse
import com.priravik.priravik.struct.TicketMessagesResponse
import E9.c0_2
import E9.g

class TicketMessagesInteractorImpl(
        private val authInteractor: SessionRepository,
        private val serverApi: ServerApi
) : TicketRepository {

    /**
     * A null server response becomes an empty TicketMessagesResponse, so callers never get null.
     */
    override suspend fun getTicketMessages(ticketId: Long): TicketMessagesResponse {
        return g(c0_2.b()) {
            serverApi.getTicketMessages(ticketId) ?: TicketMessagesResponse()
        }
    }

    /**
     * A null ticketId or a missing tracking city placeID returns success = false without calling
     * the server.
     */
    override suspend fun rateTicket(ticketId: Long?, rating: String): SuccessMessageResponse {
        return g(c0_2.b()) {
            ticketId?.let {
                authInteractor.getTrackingData()?.city?.placeID?.let {
                    serverApi.rateTicket(ticketId, it, rating)
                } ?: SuccessMessageResponse(success = false)
            } ?: SuccessMessageResponse(success = false)
        }
    }

    override suspend fun sendTicketMessage(message: TicketMessage): SendMessageResponse {
        return g(c0_2.b()) {
            serverApi.sendSupportMessage(message)
        }
    }
}
