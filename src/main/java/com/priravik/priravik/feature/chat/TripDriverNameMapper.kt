package com.priravik.priravik.feature.chat

import app.order.OrderStatus

/**
 * Преобразует модель поездки {@link OrderStatus} в название водителя
 */
object TripDriverNameMapper : Function1<OrderStatus?, String> {
    /**
     * A null status or a null driver gives an empty string.
     */
    override fun invoke(status: OrderStatus?): String = status?.getDriver().orEmpty()
}
