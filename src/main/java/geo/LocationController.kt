package geo

import android.location.Location
import app.location.LocationCenter
import app.location.LocationCenterListener
import app.location.LocationCenterState

/**
 * A screen's handle on the location center: it registers the screen's listeners and, while
 * updates are on, hands them each location it asks for.
 */
class LocationController(private val locationCenter: LocationCenter) {

    private val listeners = LinkedHashSet<LocationCenterListener>()
    private var updating = false

    fun register(listener: LocationCenterListener) {
        listeners.add(listener)
        if (!locationCenter.containsListener(listener)) locationCenter.addListener(listener)
    }

    fun unregister(listener: LocationCenterListener) {
        listeners.remove(listener)
        locationCenter.removeListener(listener)
    }

    fun addListener(listener: LocationCenterListener) = register(listener)

    fun removeListener(listener: LocationCenterListener) = unregister(listener)

    /** Turns updates on and asks for a fresh location, which every registered listener gets. */
    suspend fun startUpdates(): Location? {
        if (!updating) {
            updating = true
            listeners.toList().forEach { it.onStateChanged(LocationCenterState.STARTED) }
        }
        val location = locationCenter.requestLocation()
        if (updating && location != null) listeners.toList().forEach { it.onLocationUpdated(location) }
        return location
    }

    /** Turns updates off; a location that arrives later is no longer handed on. */
    suspend fun stopUpdates() {
        if (!updating) return
        updating = false
        listeners.toList().forEach { it.onStateChanged(LocationCenterState.STOPPED) }
    }

    fun lastLocation(): Location? = locationCenter.getLastLocation()

    suspend fun isLocationEnabled(): Boolean = locationCenter.checkEnabled()

    /** Asks the client to turn location on; true when the settings allow it now. */
    suspend fun requestEnableLocation(): Boolean = locationCenter.handleError(locationCenter.checkSettings())
}
