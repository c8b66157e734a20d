/*
 * Ticket thread response that extends the shared success response with a footer, permission flags
 * and messages. Each of these is nullable, while the two flags inside TicketFlags are non-null
 * booleans.
 */
package com.priravik.domain.model.tickets

import androidx.annotation.Keep

import app.model.TicketMessage

import com.priravik.priravik.struct.SuccessMessageResponse as BaseResponse

@Keep
data class TicketMessageList(
    val footer: TicketFooter?,
    val flags: TicketFlags?,
    val messages: List<TicketMessage>?
): BaseResponse() {
    @Keep
    data class TicketFooter(
        val title: String?,
        val text: String?
    )

    @Keep
    data class TicketFlags(
        val canComment: Boolean,
        val canRating: Boolean
    )
}
