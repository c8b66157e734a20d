/*
 * Moves the location marker to the new location and shows it. A null location or a missing marker
 * leaves the map unchanged.
 */
package com.priravik.priravik.feature.map

import android.location.Location
import app.maps.init.LocationMapper

internal class OrderMapFragmentMarkerUpdate(
    private val location: Location?,
    private val fragment: OrderMapFragment
) : () -> Unit {
    override fun invoke() {
        location?.also { location ->
            fragment.locationMarker()?.apply {
                setPos(LocationMapper.toMapPos(location))
                isVisible = true
            }
        }
    }
}
