package ext

import app.order.OrderStatus

/** The trips (orders) among a cached list of trip objects (the memory cache's "Trips"). */
object CarrierList {
    @JvmStatic
    fun fromAny(list: List<*>?): List<OrderStatus>? = list?.filterIsInstance<OrderStatus>()
}
