/*
 * Suspends while the view model resolves the location, converted to a map position, against the
 * current map view.
 */
package com.priravik.priravik.feature.map

import android.location.Location
import app.maps.init.LocationMapper

internal class OrderMapFragmentSendLocationCoroutine(
    private val fragment: OrderMapFragment,
    private val location: Location
) {
    suspend operator fun invoke() {
        fragment.viewModel().resolvePosition(
            fragment.mapView(),
            LocationMapper.toMapPos(location)
        )
    }
}
