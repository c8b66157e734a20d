/*
 * Moves the map to the view model's city. It returns when there is no city or either coordinate is
 * null. Otherwise it marks the position on the overlay, focuses the map there, hides the bottom
 * panel and starts the ring animation.
 */
package com.priravik.priravik.feature.address_search

import com.carto.core.MapPos
import app.maps.init.GeoUtils

internal class MoveToAddressCoroutine(private val activity: AddressSearchActivity) {
    suspend fun run() {
        val city = activity.viewModel.getCity() ?: return
        val longitude = city.longitude
        val latitude = city.latitude
        if (latitude != null && longitude != null) {
            val pos: MapPos = GeoUtils.toMapPos(longitude, latitude)
            activity.locationOverlay?.onPointSelected(pos)
            activity.mapView?.setFocusPos(pos, 0.3f)
            activity.hideBottomPanel()
            activity.binding.panel.setRingAnimation()
        }
    }
}
