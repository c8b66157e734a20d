/*
 * Logs a route-start analytics event with the fragment's class name and current zoom, then
 * reapplies the view model's map state if one is present.
 */
package com.priravik.priravik.feature.map

internal class OrderMapFragmentTrackState(private val fragment: OrderMapFragment) : () -> Unit {
    override fun invoke() {
        fragment.mapAnalytics().trackRouteStart(
            fragment::class.java.simpleName,
            fragment.mapView()?.zoom,
        )
        val state = fragment.viewModel().mapState().value
        if (state != null) {
            fragment.applyMapState(state)
        }
    }
}
