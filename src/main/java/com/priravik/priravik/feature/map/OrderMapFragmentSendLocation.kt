/*
 * After a half-second delay, reports the location to the position listener and starts a coroutine
 * that resolves it. Both steps are skipped when the user is moving the map or the location is
 * null.
 */
package com.priravik.priravik.feature.map

import android.location.Location
import app.maps.init.LocationMapper
import kotlinx.coroutines.launch

internal class OrderMapFragmentSendLocation(
    private val fragment: OrderMapFragment,
    private val location: Location?
) : () -> Unit {
    override fun invoke() {
        fragment.handler()?.postDelayed({
        sendLocationAndRequest(fragment, location)
        }, 500)
    }

    private companion object {
        fun sendLocationAndRequest(fragment: OrderMapFragment, location: Location?) {
            // This is checked when the delay ends, not when it is posted, so a drag started in the
            // meantime drops the report; a null map view does not block it.
            if (fragment.mapView()?.isUserInteracting() != true) {
                location?.also { location ->
                    fragment.positionListener()?.sendPosition(LocationMapper.toMapPos(location))

                    fragment.launch {
                        OrderMapFragmentSendLocationCoroutine(
                            fragment = fragment,
                            location =  location
                        ).invoke()
                    }
                }
            }
        }
    }
}
