/*
 * Declares the map navigation callbacks, each given a screen name and an optional zoom level.
 */
package app.analytics

interface MapNavigationTracker {
    fun trackRouteStart(screen: String, zoom: Float?)

    fun trackRouteCleared(screen: String, zoom: Float?)

    fun trackCurrentLocation(screen: String, zoom: Float?)

    fun trackMapUserAction(screen: String, zoom: Float?)
}
