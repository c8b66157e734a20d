package app.model

import com.priravik.priravik.struct.SuccessMessageResponse
import R3.b_2

/**
 * Adds the "Tickets" list to SuccessMessageResponse; it defaults to null.
 */
data class TicketsResponse(
    @b_2("Tickets")
    val tickets: List<Ticket>? = null
) : SuccessMessageResponse()
