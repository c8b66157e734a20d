package model

import com.google.gson.annotations.SerializedName

/** One result of an order action: the trip it made or touched and what to show. */
data class ActionResult(
    @field:SerializedName("OrderId") val orderId: Long? = null,
    @field:SerializedName("Success") val success: Boolean = false,
    @field:SerializedName("Message") val message: String? = null
)
