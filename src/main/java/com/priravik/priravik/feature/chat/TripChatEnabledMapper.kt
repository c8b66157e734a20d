package com.priravik.priravik.feature.chat

import app.order.OrderStatus

/**
 * Преобразует модель поездки {@link OrderStatus} в логический признак {@code true/false}
 */
object TripChatEnabledMapper : Function1<OrderStatus?, Boolean> {
    override fun invoke(status: OrderStatus?): Boolean {
        // A null status gives false.
        return status?.getIsFeatureTimeoutB() == true
    }
}
