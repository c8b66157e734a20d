package model

import com.google.gson.annotations.SerializedName

/** A reason the client may give for cancelling a trip. */
data class CancelReason(
    @field:SerializedName("Id") val id: Int = 0,
    @field:SerializedName("Text") val text: String? = null
)
