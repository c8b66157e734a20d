package com.priravik.priravik.feature.order_service

import android.content.Context
import app.model.DeliveryInfo
import app.notification.UiUtils
import meta.TariffRoutePoint

/** A row of the service order's route: the point with its tariff settings and the contact shown under it. */
class RouteItem(
    val data: TariffRoutePoint,
    val title: String?,
    val contactName: String?,
    val contactPhone: String?
)

/** What the whole route needs beside its rows: the city it is shown for and the order's currency. */
class RouteInfo(val cityId: Int?, val currency: String, val title: String?)

/**
 * Builds the rows of the route. Delivery contacts go under the points: the sender under the first
 * one, the receiver under every other.
 */
internal fun UiUtils.buildRouteItems(
    context: Context?,
    title: String?,
    routePoints: List<TariffRoutePoint>,
    cityId: Int?,
    contacts: DeliveryInfo?,
    currency: () -> String
): Pair<List<RouteItem>, RouteInfo> {
    val items = routePoints.mapIndexed { index, data ->
        val name = if (index == 0) contacts?.senderName else contacts?.receiverName
        val phone = if (index == 0) contacts?.senderPhone else contacts?.receiverPhone
        RouteItem(data, data.point?.getTitleForCity(cityId), name, phone)
    }
    return Pair(items, RouteInfo(cityId, currency(), title))
}
