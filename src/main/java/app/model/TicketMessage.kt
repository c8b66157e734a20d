/*
 * A Gson-mapped ticket message with four nullable private fields bound to the JSON keys id,
 * ticketType, text and orderId. equals, hashCode and toString all use exactly these four fields.
 */
package app.model

import com.google.gson.annotations.SerializedName

class TicketMessage (
        @SerializedName("id") private var ticketId: Long? = null,
        @SerializedName("ticketType") private var ticketType: Int? = null,
        @SerializedName("text") private var text: String? = null,
        @SerializedName("orderId") private var rideId: Long? = null) /* поездка(заказ)*/ {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TicketMessage) return false

        // Fields are compared with ==, so two nulls count as equal.
        if (ticketId != other.ticketId) return false
        if (ticketType != other.ticketType) return false
        if (text != other.text) return false
        return rideId == other.rideId
    }

    override fun hashCode(): Int {
        // Each null field counts as 0, and the fields are combined with multiplier 31, which keeps
        // the hash consistent with equals.
        var result = ticketId?.hashCode() ?: 0
        result = 31 * result + (ticketType?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (rideId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // This prints the property names, so the orderId value appears as rideId.
        return "TicketMessageGSon(ticketId=$ticketId, ticketType=$ticketType, text=$text, rideId=$rideId)"
    }
}
