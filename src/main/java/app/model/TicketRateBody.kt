package app.model

import R3.b_2

data class TicketRateBody(
    @b_2("idBase")
    val baseId: Int,
    @b_2("Rating")
    val rating: String
) {
    override fun toString(): String =
        "TicketMessageRateBody(baseId=$baseId, rating=$rating)"
}
