package app.ext

import app.order.OrderStatus

/** The trips in a cached list (such as the "Trips" memory-cache entry); null when there is none. */
fun toTripList(list: List<*>?): List<OrderStatus>? = list?.filterIsInstance<OrderStatus>()
