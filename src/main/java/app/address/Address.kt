package app.address

import app.model.RoutePoint
import com.google.gson.annotations.SerializedName

/**
 * A route point as request bodies send it (route of an order, delivery time lookups).
 */
data class Address(
    @field:SerializedName("address") val address: String? = null,
    @field:SerializedName("street") val street: String? = null,
    @field:SerializedName("house") val house: String? = null,
    @field:SerializedName("placeId") val placeId: Int? = null,
    @field:SerializedName("lat") val lat: Double? = null,
    @field:SerializedName("lon") val lon: Double? = null,
    @field:SerializedName("comment") val comment: String? = null,
    @field:SerializedName("brariTix") val brariTix: String? = null,
    @field:SerializedName("visitTime") val visitTime: Long? = null
) {
    companion object {
        /** A null point gives an empty address, so index 0 of a route is always sent. */
        @JvmStatic
        fun from(point: RoutePoint?): Address = Address(
            address = point?.address,
            street = point?.street,
            house = point?.house,
            placeId = point?.placeId,
            lat = point?.latitude,
            lon = point?.longitude,
            comment = point?.comment,
            brariTix = point?.brariTix,
            visitTime = point?.visitTime
        )

        @JvmStatic
        fun fromRoutePoint(point: RoutePoint?): Address = from(point)
    }
}
