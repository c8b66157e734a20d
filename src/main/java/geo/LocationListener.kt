package geo

import android.location.Location
import app.location.LocationCenterListener
import app.location.LocationCenterState

/** What the location center reports to a listener: updates started or stopped. */
typealias LocationEvent = LocationCenterState

/**
 * A screen that follows the client's location. Every callback is optional: state changes arrive
 * as [handleEvent], and [onLocationEnabled] when the client turns location on while it is open.
 */
interface LocationListener : LocationCenterListener {
    override fun onStateChanged(state: LocationCenterState, additionalData: Any?) = handleEvent(state, additionalData)

    override fun onLocationUpdated(location: Location?) {}

    fun handleEvent(event: LocationEvent, data: Any?) {}

    fun onLocationEnabled() {}
}
