/*
 * Handles the current-location action. It first records the event with the zoom, then continues
 * only if the activity reports that location permission is granted. It also needs the selected
 * marker to be visible with a known position, and then focuses the map there. When tracking is
 * enabled, a follow-up step runs 500 ms later. Unless the map is locked, that step hands the
 * position to the position callback and asks the view model to center on it.
 */
package com.priravik.priravik.feature.map

import com.carto.core.MapPos
import com.priravik.priravik.feature.core.BaseActivity
import kotlinx.coroutines.launch
import app.maps.init.LocationMapper

internal class MarkerClickHandler(
    private val fragment: OrderMapFragment
) : () -> Unit {

    override operator fun invoke() {
        fragment.navigationTracker.trackCurrentLocation(
            fragment::class.java.simpleName,
            fragment.getMapView()?.zoom
        )
        // requireActivity throws if the fragment is detached. A non-BaseActivity or a false result
        // skips everything below.
        if ((fragment.requireActivity() as? BaseActivity)?.checkLocationPermissions() == true) {
            val marker = fragment.getSelectedMarker()
            if (marker?.isVisible == true) {
                val position = LocationMapper.getMarkerPosition(marker)
                if (position != null) {
                    fragment.getMapView()?.setFocusPos(position, 0.3f)
                    if (fragment.viewModel.getTrackingEnabled().value == true) {
                        fragment.getHandler()?.postDelayed({
                            notifyPinSelected(fragment, position)
                        }, 500L)
                    }
                }
            }
        }
    }

    companion object {
        private fun notifyPinSelected(fragment: OrderMapFragment, position: MapPos) {
            val isLocked = fragment.getMapView()?.isLocked
            // A missing map view yields null, which counts as unlocked here.
            if (isLocked != true) {
                fragment.getPositionCallback()?.setPosition(position)
                fragment.launch {
                    fragment.viewModel.centerOn(fragment.getMapView(), position)
                }
            }
        }
    }
}
