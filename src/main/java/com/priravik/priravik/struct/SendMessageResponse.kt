package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** The reply to a support message: the ticket it went to (Id, which the ticket screen takes as the ticket's id). */
data class SendMessageResponse(
    @field:SerializedName("TicketId") val ticketId: Long? = null,
    @field:SerializedName("Id") val id: Long? = null
) : SuccessMessageResponse()
