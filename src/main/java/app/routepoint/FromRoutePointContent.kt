/*
 * Title, subtitle, hint and empty and service flags for a route point.
 */
package app.routepoint

data class FromRoutePointContent(
    val title: String,
    val subtitle: String,
    val hint: String,
    val isEmpty: Boolean,
    val isServiceTariff: Boolean
)
