/*
 * Gson fills the Tickets list alongside the inherited SuccessMessageResponse fields; the list
 * stays null when the key is absent.
 */
package app.model

import com.priravik.priravik.struct.SuccessMessageResponse
import com.google.gson.annotations.SerializedName

data class TicketsResponse(
    @SerializedName("Tickets")
    val tickets: List<Ticket>? = null
) : SuccessMessageResponse()
