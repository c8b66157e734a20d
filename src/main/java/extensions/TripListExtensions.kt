package extensions

import app.model.ObjectWithType
import app.order.OrderStatus

/** The taxi orders among the trips (courier trips and other kinds are left out). */
fun List<ObjectWithType>?.toOrderStatusList(): List<OrderStatus> = this?.filterIsInstance<OrderStatus>().orEmpty()
