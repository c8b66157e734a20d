/*
 * Waits for a single first location, which arrives either through offerLocation or as a
 * LocationCenter update, gives it to the waiting listeners and then unregisters from the center.
 * While no location is known it registers itself with the center and calls requestStatus on an IO
 * coroutine. A null offer also starts a timeout coroutine that, after timeoutMillis, sets
 * timedOut, drops the listeners and unregisters. Mutating methods are synchronized on the instance
 * and wrap their work in runCatching, so failures become false or are ignored.
 */
package app.location

import android.location.Location
import app.location.LocationSource.LocationListener
import java.util.Vector
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FirstLocationReceiver(
    private val locationCenter: LocationCenter, private val timeoutMillis: Long
) : LocationSource, LocationCenterListener {
    override val lastLocation: Location?
        get() = _lastLocation

    @Volatile
    private var _lastLocation: Location? = null

    /**
     * Only the timeout coroutine sets this, and nothing resets it; once true, addListener and
     * offerLocation(null) both return false.
     */
    @Volatile
    private var timedOut: Boolean = false

    /**
     * Assigned from inside a launched coroutine; cancelled as soon as a location arrives, so
     * timedOut is not set afterwards.
     */
    private var timeoutJob: Job? = null

    /**
     * Registered under the CoroutineExceptionHandler key, so uncaught failures in scope's
     * coroutines are printed instead of propagating.
     */
    private class LoggingExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

    /**
     * A SupervisorJob keeps one failed child from cancelling the scope and blocking later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() +
        Dispatchers.IO + LoggingExceptionHandler(CoroutineExceptionHandler))
    /**
     * Listeners waiting for the first location; emptied once it is delivered or the timeout fires.
     */
    private val listeners = Vector<LocationListener>(ArrayList())

    @Synchronized
    private fun notifyListeners() {
        val last = _lastLocation
        // Does nothing while no location is stored.
        if (last != null) {
            val timeoutJob = timeoutJob
            timeoutJob?.cancel()
            listeners.forEach { it.onLocation(last) }
        }
    }

    @Synchronized
    override fun offerLocation(location: Location?): Boolean {
        return runCatching {
            if (location != null) {
                // Unregisters first so the center stops sending onLocationUpdated for a location
                // already obtained.
                if (locationCenter.containsListener(this)) locationCenter.removeListener(this)
                val timeoutJob = timeoutJob
                timeoutJob?.cancel()
                _lastLocation = location
                notifyListeners()
                // Each listener gets exactly one location; later listeners take the immediate path
                // in addListener.
                clearListeners()
                true
            } else {
                // Returns false once a location is known or the wait has timed out, and starts
                // nothing.
                if (!timedOut && lastLocation == null) {
                    if (!locationCenter.containsListener(this)) locationCenter.addListener(this)
                    run {
                        scope.launch {
                            locationCenter.requestStatus()
                            timeoutJob?.apply {
                                // A still-running timeout from an earlier null offer is kept, so
                                // repeated offers do not push back the deadline.
                                if (isActive) return@launch
                            }
                            // Give up waiting for a first location once the timeout has passed
                            timeoutJob = scope.launch {
                                delay(timeoutMillis)
                                timedOut = true
                                clearListeners()
                                if (locationCenter.containsListener(this@FirstLocationReceiver)) {
                                    locationCenter.removeListener(this@FirstLocationReceiver)
                                }
                            }
                        }
                    }
                    true
                } else {
                    false
                }
            }
        }.getOrDefault(false)
    }

    @Synchronized
    override fun addListener(listener: LocationListener): Boolean {
        return runCatching {
            // The listener is not stored here.
            if (timedOut) return@runCatching false
            val last = lastLocation
            if (last != null) {
                // Delivered synchronously; the listener is not kept.
                listener.onLocation(last)
            } else {
                if (!listeners.contains(listener)) listeners.add(listener)
                // Registers and asks for status, but starts no timeout here.
                if (!locationCenter.containsListener(this)) {
                    locationCenter.addListener(this)
                    scope.launch {
                        locationCenter.requestStatus()
                    }
                }
            }
            true
        }.getOrDefault(false)
    }

    @Synchronized
    override fun removeListener(listener: LocationListener) {
        runCatching { listeners.remove(listener) }
    }

    @Synchronized
    fun clearListeners() {
        runCatching { listeners.clear() }
    }

    /**
     * State changes are ignored.
     */
    override fun onStateChanged(
        state: LocationCenterState,
        additionalData: Any?
    ) {
    }

    @Synchronized
    override fun onLocationUpdated(location: Location?) {
        runCatching {
            // Null updates are skipped, so a listener keeps waiting.
            if (location != null) {
                _lastLocation = location
                notifyListeners()
                clearListeners()
                if (locationCenter.containsListener(this)) locationCenter.removeListener(this)
            }
        }
    }
}
