package app.model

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
         * A null point gives a point with all three fields null. It does not
         * throw.
         */
        fun fromMapPoint(point: RoutePoint?): JointTripRoutePoint = JointTripRoutePoint(
            point?.latitude,
            point?.longitude,
            point?.placeId
        )
    }
}
