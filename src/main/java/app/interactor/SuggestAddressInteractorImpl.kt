/*
 * Decides whether to offer a location-based address suggestion for a route point and publishes the
 * outcome as a sequence of LocationState values. updateLocation launches one job that reads the
 * settings, takes a cached fix, and may ask LocationCenter for a fresh fix with a timeout. It then
 * checks age, accuracy and distance against the last delivered fix, and emits Searching, then
 * LocationReceived or Error, then Idle. cancelJobs, getLocation and updateLocation all read and
 * write the volatile job, listener and last-fix fields. Every emission goes through one replaying
 * flow, whose cached value getCurrentState reads.
 */
package app.interactor

import android.location.Location
import app.config.AppConfig
import app.location.EmptyLocationCenterListener
import app.location.LocationCenter
import app.location.LocationCenterListener
import app.location.LocationCenterState
import app.model.RoutePoint
import app.model.SuggestAddressParams
import app.notification.DimensionUtils
import logging.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SuggestAddressInteractorImpl(
    private val locationCenter: LocationCenter,
    private val settingsInteractor: SettingsInteractor
) : SuggestAddressInteractor {

    /**
     * Any uncaught failure in a launched job is printed and then routed through cancelJobs, so
     * subscribers still see Error followed by Idle.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
                CoroutineExceptionHandler { _, throwable ->
                    throwable.printStackTrace()
                    cancelJobs(Exception())
                })

    /**
     * Holds the listener registered by getLocation so that cancelJobs can detach it from
     * LocationCenter.
     */
    @Volatile
    private var activeRequest: LocationCenterListener? = null

    /**
     * The last fix that was delivered in LocationReceived. reset clears it, which makes the next
     * distance and age checks treat the request as having no history.
     */
    @Volatile
    private var lastLocation: Location? = null

    @Volatile
    private var startJob: Job? = null

    @Volatile
    private var cancelJob: Job? = null

    /**
     * Replays one value and has no extra buffer, so the latest state stays readable through
     * replayCache.
     */
    private val stateFlow =
        MutableSharedFlow<LocationState>(1, 0)

    override val state: Flow<LocationState> get() = stateFlow.asSharedFlow()

    override fun updateLocation(curPoint: RoutePoint?) {
        if (AppConfig.config.isLoggingEnabled) {
            Logger.i(
                "[SuggestAddress] Start (current state: ${getCurrentState()?.javaClass?.simpleName}, job active: ${startJob?.isActive == true}" +
                        ")"
            )
        }
        // Returns without doing anything while a search is in progress, so a repeated call cannot
        // restart a running lookup.
        if (getCurrentState() == LocationState.Searching) {
            return
        }
        // Stops any pending cancellation emission and any earlier run, so that their Error or Idle
        // states cannot interleave with the new run.
        cancelJob?.cancel()
        startJob?.cancel()
        startJob = scope.launch {
            val settings = settingsInteractor.suggestAddressParams
            if (settings == null) {
                changeState(LocationState.Error())
                changeState(LocationState.Idle)
                return@launch
            }

            val fromCacheLocation = getCachedLocation()

            var location: Location? = null
            // Asks for a fresh fix when the cached fix is too old, when it lies at least
            // minDistance from lastLocation, or when lastLocation itself is too old. For example,
            // with maxAgeSeconds 30, a cached fix that is 45 s old forces a request.
            if (!isWithinRadius(settings, fromCacheLocation) || !isMovedEnough(
                    settings, lastLocation, fromCacheLocation
                ) ||
                (lastLocation != null && !isWithinRadius(settings, lastLocation))
            ) {
                changeState(LocationState.Searching)
                location = getLocation(
                    timeOut = 4000L,
                )
            }

            // If the fresh request fails or times out, the cached fix is used instead.
            val newLocation = location ?: fromCacheLocation

            val isAbleToSuggest =
                if (curPoint != null && curPoint.status != RoutePoint.AddressRequestStatus.Suggested) {
                    // For an unsuggested point, the fix must be accurate enough and at least
                    // minDistance from lastLocation. The suggestion is also refused when both
                    // fixes are recent. isMovedEnough returns true when either fix is null, so a
                    // missing lastLocation fails this branch.
                    isAccuracyAcceptable(settings, newLocation) && !isMovedEnough(
                        settings, lastLocation, newLocation
                    ) && !(isWithinRadius(settings, newLocation) && lastLocation != null && isWithinRadius(
                        settings, lastLocation
                    ))
                } else {
                    // Otherwise, the fix must be accurate and must not be a recent fix that is
                    // near a recent lastLocation.
                    isAccuracyAcceptable(settings, newLocation) && !(isWithinRadius(
                        settings, newLocation
                    ) && isMovedEnough(settings, lastLocation, newLocation) && lastLocation != null && isWithinRadius(
                        settings, lastLocation
                    ))
                }
            if (!isAbleToSuggest) {
                changeState(LocationState.Error())
                changeState(LocationState.Idle)
                return@launch
            }

            changeState(LocationState.Searching)
            // Keeps Searching visible for 400 ms before the result is emitted.
            delay(400)
            if (newLocation != null) {
                changeState(
                    LocationState.LocationReceived(
                        point = curPoint, location = newLocation
                    )
                )
            } else {
                changeState(LocationState.Error(Exception("Location is null")))
            }
            // Becomes the reference point for later distance and age checks.
            lastLocation = newLocation
            changeState(LocationState.Idle)
        }
    }

    override fun cancel() {
        cancelJobs(null)
    }

    /*
   * Сбросить состояние
   * */
    override fun reset() {
        if (AppConfig.config.isLoggingEnabled) {
            Logger.i(
                "[SuggestAddress] Reset"
            )
        }
        lastLocation = null
        cancel()
    }

    /**
     * Cancels the running job and detaches the pending listener. It then emits Error carrying the
     * given throwable, which is null for cancel(), followed by Idle.
     */
    private fun cancelJobs(it: Throwable?) {
        if (AppConfig.config.isLoggingEnabled) {
            Logger.i("[SuggestAddress] Cancel ${Thread.currentThread().id}")
        }
        startJob?.cancel()
        activeRequest?.let {
            locationCenter.removeListener(it)
        }
        cancelJob = scope.launch {
            changeState(LocationState.Error(it), LocationState.Idle)
        }
    }

    /**
     * Emits the states in argument order. emit can suspend while a subscriber is still processing
     * the previous value.
     */
    private suspend fun changeState(vararg state: LocationState) {
        if (AppConfig.config.isLoggingEnabled) {
            Logger.i("[SuggestAddress] changeState: ${state.joinToString { it::class.java.simpleName }}")
        }
        state.forEach {
            stateFlow.emit(it)
        }
    }

    /**
     * Uses the result of requestLocation and falls back to getLastLocation when that result is
     * null.
     */
    private suspend fun getCachedLocation(): Location? {
        return locationCenter.requestLocation() ?: locationCenter.getLastLocation()
    }

    /**
     * Waits for one location callback for at most timeOut milliseconds. It returns null on
     * timeout, on a STOPPED state or on failure.
     */
    private suspend fun getLocation(timeOut: Long): Location? {
        return runCatching {
            if (AppConfig.config.isLoggingEnabled) {
                Logger.i("[SuggestAddress] getLocation $timeOut")
            }
            withTimeoutOrNull(timeOut) {
                suspendCancellableCoroutine<Location?> {
                    activeRequest = object : EmptyLocationCenterListener() {
                        override fun onLocationUpdated(location: Location?) {
                            locationCenter.removeListener(this)
                            it.resume(location)
                        }

                        override fun onStateChanged(
                            state: LocationCenterState,
                            additionalData: Any?
                        ) {
                            // A stop of the location center ends the wait with no fix, without
                            // waiting for the timeout.
                            if (state == LocationCenterState.STOPPED) {
                                locationCenter.removeListener(this)
                                it.resume(null)
                            }
                        }
                    }
                    activeRequest?.let { activeRequestListener ->
                        locationCenter.addListener(activeRequestListener)
                        // запускается в области таймаута, а не в scope интерактора
                        launch {
                            locationCenter.requestStatus()
                        }
                    }
                }
            } ?: run {
                // A timeout leaves the listener registered, so it is removed here.
                activeRequest?.let { activeRequestListener ->
                    locationCenter.removeListener(activeRequestListener)
                    activeRequest = null
                }
                null
            }
        }.getOrElse {
            activeRequest?.let { activeRequestListener ->
                locationCenter.removeListener(activeRequestListener)
                activeRequest = null
            }
            // Cancellation is rethrown so that cancelling the job still stops the run. Every other
            // error becomes a null fix.
            if (it is CancellationException) throw it
            null
        }
    }

    private fun isAccuracyAcceptable(
        settings: SuggestAddressParams?, newLocation: Location?
    ): Boolean {
        // The comparison is strict. With maxAccuracy 50, an accuracy of 30 passes and an accuracy
        // of 50 fails. A fix without accuracy data always fails.
        return settings != null && newLocation != null && newLocation.hasAccuracy() && newLocation.accuracy < settings.maxAccuracy
    }

    private fun isMovedEnough(
        settings: SuggestAddressParams?, lastLocation: Location?, newLocation: Location?
    ): Boolean {
        // Returns true when the two fixes are closer than minDistance, and also when any input is
        // null.
        if (settings == null || newLocation == null || lastLocation == null) return true
        val distance = newLocation.distanceTo(lastLocation)
        return distance < settings.minDistance
    }

    private fun isWithinRadius(
        settings: SuggestAddressParams?, fromCacheLocation: Location?
    ): Boolean {
        // Compares the fix age with maxAgeSeconds scaled by 1000, so the check is about age, not
        // distance.
        return settings != null && fromCacheLocation != null && DimensionUtils.getLocationAge(
            fromCacheLocation
        ) < settings.maxAgeSeconds * 1000
    }

    /**
     * Reads the replayed value, which is null before the first emission.
     */
    override fun getCurrentState(): LocationState? {
        return stateFlow.replayCache.lastOrNull()
    }


}
