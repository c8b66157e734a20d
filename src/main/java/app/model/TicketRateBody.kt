/*
 * Gson writes this ticket rating body under the keys idBase and Rating, with the rating as text.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class TicketRateBody(
    @SerializedName("idBase")
    val baseId: Int,
    @SerializedName("Rating")
    val rating: String
) {
    override fun toString(): String =
        "TicketMessageRateBody(baseId=$baseId, rating=$rating)"
}
