package model

import app.model.RoutePoint
import com.google.gson.annotations.SerializedName

/** An address search or geocoding hit. */
data class AddressPoint(
    @field:SerializedName("Point") val point: RoutePoint? = null,
    @field:SerializedName("Distance") val distance: Int? = null
)
