/*
 * Tracks whether a lazily obtained LocationProvider is started, relays its location fixes to
 * registered listeners, and keeps the last real fix. requestStatus starts the provider and stop
 * stops it, both under one mutex, each updating the volatile state and notifying listeners.
 * Provider state callbacks arm or cancel a ten-second check that stops the center if the provider
 * has stayed stopped. Options can substitute a fake location, delay update delivery, disable
 * cached-location reads, or stop the center when the last listener is removed. Failures become
 * CityInfo results, null or false instead of being thrown.
 */
package app.location

import android.content.Context
import android.location.Location
import deps.LazyValue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import locationprovider.CityInfo
import locationprovider.LocationObserver
import locationprovider.LocationProvider
import locationprovider.ProviderState

/**
 * requestStatus passes this instance to the provider's start, which is how onStateChanged and
 * onLocationUpdated get called.
 */
internal class LocationCenterImpl(

    private val context: Context,
    val provider: LazyValue<LocationProvider>,
    val options: Options

) : LocationCenter, LocationObserver {

    companion object {
        /**
         * Each option is a function invoked on every use, so its answer can change between calls;
         * a null function or a null result leaves that option off.
         */
        data class Options(
            val autoStopWhenUnsubscribe: Boolean = false,
            val fakeLocation: (() -> Location?)? = null,
            val updateDelay: (() -> Long?)? = null,
            val isLocationCachingDisabled: (() -> Boolean?)? = null
        )
    }

    private val name = "LocationCenterImpl"

    /**
     * Milliseconds a non-started provider is tolerated before the center stops itself.
     */
    private val checkDelay = 10_000L

    /**
     * At most one pending provider check; scheduling a new one cancels the previous one.
     */
    private var job: Job? = null

    /**
     * Volatile because checkEnabled reads it without the mutex that guards requestStatus and stop.
     */
    @Volatile
    private var state = LocationCenterState.STOPPED

    /**
     * Always the real location, even when listeners are given a fake one.
     */
    @Volatile
    private var lastLocation: Location? = null

    /**
     * Copy-on-write, so each forEach notification walks a snapshot while listeners are added or
     * removed concurrently.
     */
    private val listeners = CopyOnWriteArrayList<LocationCenterListener>()

    private val mutex = Mutex()

    private val scope = CoroutineScope(
        context = Job() + Dispatchers.Main
                + ScopeExceptionHandler()
    )

    private fun cancelProviderJob() {
        job?.cancel()
        job = null
    }

    /**
     * Example: provider reports a stopped state at t=0 and nothing else happens; at t=10s, if the
     * center is still started and the provider's state is STOPPED, stop runs.
     */
    private fun scheduleCheckProviderTask() {
        cancelProviderJob()
        job = scope.launch(
            context = ProviderCheckExceptionHandler()
        ) {
            delay(checkDelay)
            if (!checkEnabled()) return@launch
            if (provider.get().state == ProviderState.STOPPED) stop()
        }
    }

    override suspend fun checkSettings(): CityInfo? {
        return try {
            provider.get().checkSettings()
        } catch (e: Throwable) {
            CityInfo(e, null)
        }
    }

    override suspend fun handleError(error: CityInfo?): Boolean {
        return try {
            provider.get().canResolve(error)
        } catch (e: Throwable) {
            false
        }
    }

    override suspend fun requestLocation(): Location? {
        return try {
            // When caching is disabled the provider isn't queried and lastLocation keeps its old
            // value.
            if (options.isLocationCachingDisabled?.invoke() == true) return null
            val currLocation = provider.get().getLastKnownLocation()
            lastLocation = currLocation
            // lastLocation is set before the fake substitution, so getLastLocation can fall back
            // to the real fix.
            options.fakeLocation?.invoke() ?: currLocation
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Returns null on success; with no listeners or when already started it returns a CityInfo
     * error and notifies nobody.
     */
    override suspend fun requestStatus(): CityInfo? = mutex.withLock {
        runCatching {
            if (listeners.isEmpty())
                return@runCatching CityInfo(Exception("$name: no subscribers"), null)

            if (checkEnabled())
                return@runCatching CityInfo(Exception("$name: already started"), null)

            // A non-null result from start counts as failure: listeners get it as additionalData
            // and it is returned.
            provider.get().start(this)
                    ?.let { throwable ->
                        state = LocationCenterState.STOPPED
                        listeners.forEach { listener ->
                            listener.onStateChanged(state = state, additionalData = throwable)
                        }
                        return@runCatching throwable
                    }

            // State becomes STARTED only once start has returned null.
            state = LocationCenterState.STARTED
            listeners.forEach { listener ->
                listener.onStateChanged(state = state)
            }

            null
        }.getOrElse { throwable ->
            CityInfo(throwable, null).also { error ->
                state = LocationCenterState.STOPPED
                listeners.forEach { listener ->
                    listener.onStateChanged(state = state, additionalData = error)
                }
            }
        }
    }

    /**
     * All listener methods lock this instance, so the check-then-add in addListener can't
     * interleave with another add or remove.
     */
    @Synchronized
    override fun containsListener(listener: LocationCenterListener): Boolean {
        return try {
            listener in listeners
        } catch (e: Throwable) {
            false
        }
    }

    @Synchronized
    override fun addListener(listener: LocationCenterListener) {
        try {
            // Duplicates are skipped so each listener is notified once per event.
            if (listener !in listeners) listeners += listener
        } catch (e: Throwable) {
            // errors are ignored
        }
    }

    @Synchronized
    override fun removeListener(listener: LocationCenterListener) {
        try {
            listeners -= listener
            // Fires only when this removal left the list empty; stop is suspending, so it is
            // launched in the scope.
            if (options.autoStopWhenUnsubscribe && listeners.isEmpty())
                scope.launch {
                    if (checkEnabled()) {
                        stop()
                    }
                }
        } catch (e: Throwable) {
            // errors are ignored
        }
    }

    /**
     * Any non-STARTED state arms the check; a return to STARTED within ten seconds cancels it.
     */
    override fun onStateChanged(state: ProviderState) {
        if (state != ProviderState.STARTED)
            scheduleCheckProviderTask()
        else
            cancelProviderJob()
    }

    @Synchronized
    override fun getLastLocation(): Location? {
        return try {
            // Disabled caching wins over a fake location; otherwise fake, then the stored real
            // fix.
            when (options.isLocationCachingDisabled?.invoke() == true) {
                true -> null
                else -> options.fakeLocation?.invoke() ?: lastLocation
            }
        } catch (e: Throwable) {
            null
        }
    }

    override suspend fun checkEnabled(): Boolean {
        return state == LocationCenterState.STARTED
    }

    /**
     * Delivery runs in a new coroutine so the provider callback returns at once.
     */
    override fun onLocationUpdated(location: Location) {
        scope.launch(
            context = LocationUpdateExceptionHandler()
        ) {

            // Zero, negative or null delays are skipped; e.g. 500 waits half a second before
            // storing and notifying.
            options.updateDelay?.invoke()
                ?.takeIf { it > 0 }
                ?.let { delay ->
                    kotlinx.coroutines.delay(delay)
                }

            lastLocation = location

            listeners.forEach { listener ->
                listener.onLocationUpdated(
                    options.fakeLocation?.invoke() ?: location
                )
            }
        }
    }

    /**
     * Returns the provider's stop result; if that call throws, state stays STARTED and no one is
     * notified.
     */
    suspend fun stop(): CityInfo? = mutex.withLock {
        runCatching {
            if (!checkEnabled())
                return@runCatching CityInfo(Exception("${name}: already stopped"), null)

            val stopError = provider.get().stop()

            state = LocationCenterState.STOPPED
            listeners.forEach { listener ->
                listener.onStateChanged(state)
            }

            stopError
        }.getOrElse { throwable ->
            CityInfo(throwable, null)
        }
    }
}
