package app.model

import app.route.RoutePoint
import com.google.gson.annotations.SerializedName

data class JointTripRoutePoint(
    @SerializedName("Latitude")
    val latitude: Double? = null,
    @SerializedName("Longitude")
    val longitude: Double? = null,
    @SerializedName("PlaceId")
    val placeId: Int? = null
) {
    companion object {
        /**
         * A null point or a null address gives a point with all three fields null. It does not
         * throw.
         */
        fun fromMapPoint(point: RoutePoint?): JointTripRoutePoint = JointTripRoutePoint(
            point?.address?.latitude,
            point?.address?.longitude,
            point?.address?.placeId
        )
    }
}
