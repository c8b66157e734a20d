package app.model

import com.google.gson.annotations.SerializedName

/** How soon a tariff can deliver at a point, in minutes. */
data class DeliveryTimeEntry(
    @field:SerializedName("Id") val id: Int? = null,
    @field:SerializedName("Time") val time: Int? = null,
    @field:SerializedName("Text") val text: String? = null
)
