/*
 * Moves the camera to a requested location and optional zoom, either animated or at once, and
 * tells the view model the focus is done. Half a second later it reports the location, unless the
 * user is then moving the map.
 */
package com.priravik.priravik.feature.map

import android.location.Location
import app.model.OrderMapFocusedLocation
import app.maps.init.LocationMapper

internal class OrderMapFragmentFocusLocation(
    private val focused: OrderMapFocusedLocation?,
    private val fragment: OrderMapFragment
) : () -> Unit {
    override fun invoke() {
        // With no focus request or no location, nothing changes.
        val location = focused?.location ?: return
        
        fragment.mapView()?.setFocusPos(
            LocationMapper.toMapPos(location),
            if (focused.animate == true) 0.3f else 0f
        )
        
        focused.zoom?.let { zoom ->
            fragment.mapView()?.setZoom(zoom.toFloat(), if (focused.animate == true) 0.6f else 0f)
        }

        fragment.viewModel().onLocationFocused()

        // Report the position once the camera animation has had time to finish
        fragment.handler()?.postDelayed({
            sendLocationIfFree(fragment, location = location)
        }, 500)
    }

    private companion object {
        fun sendLocationIfFree(fragment: OrderMapFragment, location: Location) {
            // A null map view passes this check, because null != true.
            if (fragment.mapView()?.isUserInteracting() != true) {
                fragment.positionListener()?.sendPosition(LocationMapper.toMapPos(location))
            }
        }
    }
}
