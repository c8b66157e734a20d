/*
 * Bundles a ticket's message list with whether to show a rating row and that row's text.
 */
package com.priravik.priravik.feature.ticket

import app.model.Order

data class TicketMessagesData(
    val messages: List<Order>,
    val rateTicket: Boolean,
    val rateTicketText: String?
)
