package app.ext

import app.model.Order2
import app.model.Tariff
import app.order.OrderStatus
import meta.TariffRoutePoint

/** Lays an order's chosen points over the places its main tariff's route rules describe. */
object DistanceUtils {

    /**
     * One item per place: as many as the order has points or the tariff has route meta items,
     * whichever is more, in route order.
     */
    fun getTariffRoutePoints(order: Order2, currency: String): List<TariffRoutePoint> {
        val metas = order.tariffs?.firstOrNull()?.routeMeta?.getCurrencies().orEmpty()
        val points = order.routePoints
        val count = maxOf(points.size, metas.size)
        return (0 until count).map { index ->
            TariffRoutePoint(index, points.getOrNull(index), metas.getOrNull(index), currency)
        }
    }

    fun routePointsFor(order: Order2, currency: String?): List<TariffRoutePoint> =
        getTariffRoutePoints(order, currency.orEmpty())

    fun buildRoutes(order: Order2, currency: String): List<TariffRoutePoint> = getTariffRoutePoints(order, currency)

    fun calculateRoutes(order: Order2, currency: String): List<TariffRoutePoint> = getTariffRoutePoints(order, currency)

    fun buildRoutePoints(order: Order2, currency: String): List<TariffRoutePoint> = getTariffRoutePoints(order, currency)

    /** The same overlay for a saved trip, whose route rules come from [tariff]. */
    fun buildRoute(trip: OrderStatus, currency: String, tariff: Tariff?): List<TariffRoutePoint> {
        val metas = tariff?.routeMeta?.getCurrencies().orEmpty()
        val points = trip.routeEx
        val count = maxOf(points.size, metas.size)
        return (0 until count).map { index ->
            TariffRoutePoint(index, points.getOrNull(index), metas.getOrNull(index), currency)
        }
    }
}
