package model

import com.google.gson.annotations.SerializedName

/** What the server knows of a place: its city and whether the service works there. */
data class LocationInfo(
    @field:SerializedName("PlaceId") val placeId: Int? = null,
    @field:SerializedName("CityId") val cityId: Int? = null,
    @field:SerializedName("Name") val name: String? = null,
    @field:SerializedName("Available") val available: Boolean = false
)
