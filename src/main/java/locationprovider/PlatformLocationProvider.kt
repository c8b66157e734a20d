/*
 * Tracks location from whichever GPS and network providers are enabled: start registers one
 * listener with each on the main looper and forwards fixes to the current observer, and stop
 * removes it. Failures come back as CityInfo instead of being thrown, and state changes are
 * reported to the observer.
 */
package locationprovider

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/** Locations from the platform LocationManager (GPS and network providers). */
class PlatformLocationProvider(
    context: Context,
    private val minTimeMillis: Long = 5_000L,
    private val minDistanceMeters: Float = 0f
) : LocationProvider {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Volatile
    override var state: ProviderState = ProviderState.STOPPED
        private set

    @Volatile
    private var observer: LocationObserver? = null

    private val listener = LocationListener { location -> observer?.onLocationUpdated(location) }

    /**
     * A provider whose enabled check throws counts as disabled.
     */
    private fun enabledProviders(): List<String> =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { locationManager.isProviderEnabled(it) }.getOrDefault(false) }

    override suspend fun checkSettings(): CityInfo? =
        if (enabledProviders().isEmpty()) CityInfo(IllegalStateException("Location is turned off"), null) else null

    // Turned-off location can only be fixed in the system settings, not from a dialog.
    override suspend fun canResolve(error: CityInfo?): Boolean = false

    /**
     * The newest fix by time among the enabled providers; null when none has one.
     */
    @SuppressLint("MissingPermission")
    override fun getLastKnownLocation(): Location? =
        enabledProviders()
            .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }

    @SuppressLint("MissingPermission")
    override fun start(observer: LocationObserver): CityInfo? {
        val providers = enabledProviders()
        // Nothing to listen to: no observer is kept and state stays as it was.
        if (providers.isEmpty()) return CityInfo(IllegalStateException("Location is turned off"), null)
        return try {
            this.observer = observer
            providers.forEach {
                locationManager.requestLocationUpdates(it, minTimeMillis, minDistanceMeters, listener, Looper.getMainLooper())
            }
            state = ProviderState.STARTED
            observer.onStateChanged(state)
            null
        } catch (e: SecurityException) {
            this.observer = null
            CityInfo(e, null)
        }
    }

    /**
     * Always ends STOPPED with no observer, even when removeUpdates throws; the former observer is
     * told afterwards.
     */
    override fun stop(): CityInfo? {
        val current = observer
        return try {
            locationManager.removeUpdates(listener)
            null
        } catch (e: Throwable) {
            CityInfo(e, null)
        } finally {
            observer = null
            state = ProviderState.STOPPED
            current?.onStateChanged(state)
        }
    }
}
