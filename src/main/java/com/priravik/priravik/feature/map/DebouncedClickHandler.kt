/*
 * Handles a tap on the location button. Only when the button is both shown and enabled does it
 * record a route-cleared event with the current zoom, update the refresh state and launch a map
 * refresh. The zoom is null when there is no map view.
 */
package com.priravik.priravik.feature.map

import app.ext.ViewUtils
import kotlinx.coroutines.launch

internal class DebouncedClickHandler(
    private val fragment: OrderMapFragment
) : () -> Unit {

    override operator fun invoke() {
        if (ViewUtils.isShown(fragment.binding.locationButton) &&
            fragment.binding.locationButton.isEnabled
        ) {
            fragment.navigationTracker.trackRouteCleared(
                fragment::class.java.simpleName,
                fragment.getMapView()?.zoom
            )
            fragment.setRefreshing(false, 0L, true)
            fragment.launch {
                fragment.viewModel.refreshMap()
            }
        }
    }
}
