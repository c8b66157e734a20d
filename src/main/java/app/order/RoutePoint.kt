package app.order

import app.route.Currency

/**
 * A row of an order's route as the route list shows it: the chosen point (null while the row is
 * empty) and how the tariff sets the row up (its RouteMeta item).
 */
class RoutePoint(
    var point: app.model.RoutePoint? = null,
    var currency: Currency? = null
) {
    val isEmptyPoint: Boolean get() = point?.address.isNullOrBlank()

    /** The point's name, or the row's title from the tariff while no point is chosen. */
    fun getTitle(cityId: Int? = null): String? = point?.getName(cityId) ?: currency?.title

    fun getSubtitle(): String? = point?.getSubtitle()?.takeIf { it.isNotEmpty() } ?: currency?.description
}
