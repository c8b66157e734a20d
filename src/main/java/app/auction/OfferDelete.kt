package app.auction

import com.google.gson.annotations.SerializedName

/** The websocket notice that a driver's offer was withdrawn ("offer/del"). */
data class OfferDelete(
    @field:SerializedName("Id") val id: String = ""
)
