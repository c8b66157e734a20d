/*
 * Declares the suspending ticket calls: fetching a ticket's messages, rating a ticket and sending
 * a message, each returning a nullable response.
 */
package app.interactor

import app.model.TicketMessage
import com.priravik.priravik.struct.SendMessageResponse
import com.priravik.priravik.struct.SuccessMessageResponse
import com.priravik.priravik.struct.TicketMessagesResponse

interface TicketRepository {

    suspend fun getTicketMessages(ticketId: Long): TicketMessagesResponse?

    suspend fun rateTicket(ticketId: Long?, rating: String): SuccessMessageResponse?

    suspend fun sendTicketMessage(message: TicketMessage): SendMessageResponse?

}
