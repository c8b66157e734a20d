package model

import com.google.gson.annotations.SerializedName

/** A free car near the client. */
data class NearbyCar(
    @field:SerializedName("Id") val id: Long = 0,
    @field:SerializedName("Lat") val lat: Double? = null,
    @field:SerializedName("Lon") val lon: Double? = null,
    @field:SerializedName("Bearing") val bearing: Float? = null,
    @field:SerializedName("TariffId") val tariffId: Int? = null
)
