package locationprovider

import android.location.Location

/** A source of device locations. Calls that can fail return the failure, or null on success. */
interface LocationProvider {
    val state: ProviderState
    suspend fun checkSettings(): CityInfo?
    suspend fun canResolve(error: CityInfo?): Boolean
    fun getLastKnownLocation(): Location?
    fun start(observer: LocationObserver): CityInfo?
    fun stop(): CityInfo?
}
