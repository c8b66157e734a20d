/*
 * Callbacks a LocationCenter sends for state changes and location updates.
 */
package app.location

import android.location.Location

interface LocationCenterListener {
    fun onStateChanged(state: LocationCenterState, additionalData: Any? = null)
    fun onLocationUpdated(location: Location?)
}
