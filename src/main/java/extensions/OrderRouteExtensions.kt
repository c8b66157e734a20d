package extensions

import app.ext.DistanceUtils
import app.model.Order2
import meta.TariffRoutePoint

/** The order's route places with the main tariff's rules for each; see [DistanceUtils]. */
fun Order2.routePointsFor(currency: String?): List<TariffRoutePoint> =
    DistanceUtils.getTariffRoutePoints(this, currency.orEmpty())
