package app.location

import android.location.Location
import locationprovider.CityInfo

interface LocationCenter {
    suspend fun requestLocation(): Location?
    suspend fun checkSettings(): CityInfo?
    suspend fun handleError(error: CityInfo?): Boolean
    suspend fun checkEnabled(): Boolean

    fun addListener(listener: LocationCenterListener)
    fun removeListener(listener: LocationCenterListener)
    /**
     * Used by callers to avoid adding or removing the same listener twice.
     */
    fun containsListener(listener: LocationCenterListener): Boolean
    suspend fun requestStatus(): CityInfo?
    fun getLastLocation(): Location?
    /** The freshest location known: the last one received, else one asked of the provider. */
    suspend fun getLocation(): Location? = getLastLocation() ?: requestLocation()
}
