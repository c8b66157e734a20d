/*
 * Condenses an ordered list of route points into a RouteSummary. It holds the first point's
 * address and location, the last point's, and the points between serialized as XML.
 */
package app.notification

import app.model.RoutePoint
import app.model.RouteSummary

class RouteMerger {
    companion object {
        private fun joinAdditionalPoints(additionalPoints: List<RoutePoint>): String {
            return StringBuilder().apply {
                append("<points>")
                additionalPoints.forEach { routePoint -> append(routePoint.toXml()) }
                append("</points>")
            }.toString()
        }

        /**
         * A null list is treated as empty and yields a default RouteSummary.
         */
        fun of(routePoints: List<RoutePoint?>?): RouteSummary = mergeRoutePoints(routePoints.orEmpty())

        fun mergeRoutePoints(routePoints: List<RoutePoint?>): RouteSummary {
            // Drops only a null in the final position; nulls elsewhere stay. For [A, null, B,
            // null] the result is [A, null, B].
            val filtered = routePoints.filterIndexed { index, point -> index != routePoints.lastIndex || point != null }
            return if (filtered.isEmpty()) {
                RouteSummary()
            } else if (filtered.size <= 1) {
                // Exactly one element remains here, and it may be null, as from [null, null]. Only
                // the first-point fields are filled, all null in that case.
                val point = filtered[0]
                RouteSummary(
                        firstAddressHouse = point?.house,
                        firstAddressStreet = point?.street,
                        firstAddressDistrict = point?.district,
                        firstAddressCity = point?.city,
                        firstAddressCountryCode = point?.countryCode,
                        firstAddressCountryName = point?.countryName,
                        firstLocationGeoHash = point?.geoHash,
                        firstLocationLatitude = point?.latitude,
                )
            } else {
                // first and last can both be null. For example, [A, null, null] becomes [A, null],
                // whose last is null.
                val first = filtered.first()
                val last = filtered.last()
                // Middle points have their nulls removed and are wrapped in <points>…</points>;
                // with exactly two points this stays null. For [A, B, C, D], first is A, last is
                // D, and the XML holds B then C.
                val additionalPoints = if (filtered.size > 2) joinAdditionalPoints(filtered.subList(1, filtered.size - 1).filterNotNull()) else null

                RouteSummary(
                        firstAddressHouse = first?.house,
                        firstAddressStreet = first?.street,
                        firstAddressDistrict = first?.district,
                        firstAddressCity = first?.city,
                        firstAddressCountryCode = first?.countryCode,
                        firstAddressCountryName = first?.countryName,
                        firstLocationGeoHash = first?.geoHash,
                        lastAddressHouse = last?.house,
                        lastAddressStreet = last?.street,
                        lastAddressDistrict = last?.district,
                        lastAddressCity = last?.city,
                        lastAddressCountryCode = last?.countryCode,
                        lastAddressCountryName = last?.countryName,
                        lastLocationGeoHash = last?.geoHash,
                        additionalPoints = additionalPoints,
                        firstLocationLatitude = first?.latitude,
                        lastLocationLatitude = last?.latitude,
                )
            }
        }
    }
}
