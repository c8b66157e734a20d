package model

import com.google.gson.annotations.SerializedName

/** A link to share a trip with. */
data class TripLink(
    @field:SerializedName("Url") val url: String? = null,
    @field:SerializedName("Text") val text: String? = null
)
