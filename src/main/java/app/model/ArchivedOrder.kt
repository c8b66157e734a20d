package app.model

import app.order.OrderStatus
import app.order.TripChanges
import com.google.gson.annotations.SerializedName
import com.priravik.priravik.struct.CourierTrip
import com.priravik.priravik.struct.SuccessMessageResponse

/** The client's trips as the server lists them: orders, courier trips and when they last changed. */
data class ArchivedOrder(
    @field:SerializedName("Orders") val orders: List<OrderStatus>? = null,
    @field:SerializedName("CourierTrips") val courierTrips: List<CourierTrip>? = null,
    @field:SerializedName("Changes") val changes: TripChanges? = null
) : SuccessMessageResponse() {

    val tripChanges: TripChanges? get() = changes

    /** Orders first, then courier trips. */
    val trips: List<ObjectWithType> get() = orders.orEmpty() + courierTrips.orEmpty()
}
