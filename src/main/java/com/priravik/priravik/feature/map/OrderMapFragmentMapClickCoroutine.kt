/*
 * Has the view model resolve the tapped map position, passing the current map view along with it.
 */
package com.priravik.priravik.feature.map

import com.carto.ui.MapClickInfo

internal class OrderMapFragmentMapClickCoroutine(
    private val fragment: OrderMapFragment,
    private val info: MapClickInfo
) {
    suspend operator fun invoke() {
        fragment.viewModel().resolvePosition(
            fragment.mapView(),
            info.clickPos
        )
    }
}
