/*
 * Waits until the map camera stops moving, then reports that position to the listener; if address
 * resolving is enabled, it resets focus tracking and has the view model resolve the position.
 */
package com.priravik.priravik.feature.map

internal class OrderMapFragmentFocusCoroutine(private val fragment: OrderMapFragment) {
    suspend operator fun invoke() {
        val lastPosition =
            fragment.mapView()?.let {
                it.awaitStablePosition(
                    currentCenter = fragment.mapView()?.focusPos
                )
            }
        // This is null when the map view is gone, and then nothing happens.
        if (lastPosition != null) {
            fragment.positionListener()?.sendPosition(lastPosition)
            if (fragment.viewModel().addressResolvingEnabled().value == true) {
                fragment.focusTracker()?.reset()
                fragment.viewModel().resolvePosition(
                    fragment.mapView(),
                    lastPosition
                )
            }
        }
    }
}
