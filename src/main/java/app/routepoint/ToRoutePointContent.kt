/*
 * Title, subtitle, hint, point count and service flags for a route point.
 */
package app.routepoint

data class ToRoutePointContent(
    val title: String,
    val subtitle: String,
    val hint: String,
    val pointsCount: Int,
    val isServiceTariff: Boolean,
    val isServicePoint: Boolean)
