package com.priravik.priravik.struct

import app.model.TicketMessage
import com.google.gson.annotations.SerializedName

/** The messages of a support ticket. */
data class TicketMessagesResponse(
    @field:SerializedName("Messages") val messages: List<app.model.Order>? = null,
    @field:SerializedName("Flags") val flags: Flags? = null,
    @field:SerializedName("Footer") val footer: Footer? = null
) : SuccessMessageResponse() {

    /** What the client may still do with the ticket. */
    data class Flags(
        @field:SerializedName("CanRating") val canRating: Boolean = false,
        @field:SerializedName("CanComment") val canComment: Boolean = false
    )

    data class Footer(
        @field:SerializedName("Title") val title: String? = null,
        @field:SerializedName("Text") val text: String? = null
    )
}
