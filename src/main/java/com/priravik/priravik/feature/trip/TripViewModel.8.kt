/*
 * Holds the trip screen's state for one order in LiveData fields and runs coroutine work that
 * changes that order: removing it from favorites, replacing its destination, recording the
 * driver's position and sending a receipt. The shared `trip` order is read by several actions. The
 * destination edit works on a clone of it, then saves the clone and refreshes it by id. The
 * favorites and destination paths attach an exception handler that resets their button or loading
 * state if the coroutine throws. Getters expose the private fields to the screen.
 */
package com.priravik.priravik.feature.trip

import android.content.Intent
import android.location.Location
import androidx.lifecycle.A_2
import androidx.lifecycle.LiveData
import callbacks.TripScreenCallbacks
import com.priravik.priravik.api.ServerApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.Feedback
import interactor.CancelInteractor
import interactor.CityInteractor
import interactor.DispatchInteractor
import interactor.LocationInteractor
import interactor.OrderCallbacks
import interactor.OrderInteractor
import interactor.SettingsInteractor
import interactor.TripCallbacks
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livedata.LiveEvent
import model.Address
import model.TripAction
import order.Order
import app.interactor.TripRepository
import state.ViewState

class TripViewModel(
        private val chatRepository: OrderInteractor,
        private val cancelRepository: CancelInteractor,
        private val api: ServerApi,
        private val tripRepository: TripRepository,
        private val dispatchStore: DispatchInteractor,
        private val cityProvider: CityInteractor,
        private val settings: SettingsInteractor,
        private val locationSource: LocationInteractor
) : BaseViewModel(), TripCallbacks, TripScreenCallbacks, OrderCallbacks {

    companion object

    /**
     * Null until the first driver location arrives; volatile so a bearing written by the caller's
     * thread is visible to other threads.
     */
    @Volatile
    private var lastBearing: Double? = null
    var trip: Order
    private val isLoadingLive: A_2<Boolean>
    private val clientCallEvent: LiveData<Triple<Long, String, Boolean>>
    private val refreshEvent: LiveEvent<Unit>
    private val viewStateLive: A_2<ViewState>
    private val tripActionEventLive: LiveData<TripAction>
    private val busy: LiveEvent<Long>
    private val orderIdEventLive: LiveData<Long>
    private val error: LiveData<Exception>
    private val addressLive: LiveData<Pair<String, String>>
    private val tripLive: A_2<Order>
    private val feedbackData: LiveData<Feedback>
    private val cancelDoneEventLive: LiveData<Unit>
    /**
     * In the favorites flow the first value is whether the trip is still found among favorites,
     * and the second is true only while the removal runs.
     */
    private val buttonStates: A_2<Pair<Boolean, Boolean>>
    private val buttonStatesLive: LiveData<Pair<Boolean, Boolean>>
    private val addressPairEvent: LiveEvent<Pair<String, String>>
    private val exportResult: LiveData<Triple<Boolean, String, Pair<String, Intent>>>
    private val stringEvent: LiveEvent<String>
    private val cancelMessageLive: LiveData<Pair<Long, Boolean>>
    private val finishEvent: LiveData<Unit>
    private val isSaving: A_2<Boolean>
    private val loadingFlag: LiveData<Boolean>

    val tripInfo2: LiveData<TripAction>
        get() = tripActionEventLive

    val favoriteStatus: LiveData<Triple<Long, String, Boolean>>
        get() = clientCallEvent

    fun getTripId(): LiveData<Long> {
        return orderIdEventLive
    }

    fun getUrls(): LiveData<Pair<String, String>> {
        return addressLive
    }

    fun removeTripFromFavorites() {
        // If anything throws, the handler passes true to false, so the trip stays shown as a
        // favorite and the in-progress flag is cleared.
        launch(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> buttonStates.n(true to false) }) {
            buttonStates.n(true to true)
            // Short pause before looking the trip up among the favorites
            delay(500L)
            val favorite = favoritesInteractor.findFavorite(trip)
            if (favorite == null) {
                buttonStates.n(true to false)
                return@launch
            }
            // A favorite without an id is sent as 0L.
            val result = favoritesInteractor.removeFavorites(arrayListOf(favorite.id ?: 0L))

            // The favorites list is refreshed only after a successful removal.
            if (result?.success == true) {
                favoritesInteractor.refreshFavorites(true)
            }

            // The lookup is repeated after the refresh, so the first flag reflects the refreshed
            // list; a removed trip gives false to false.
            if (result?.success == true) {
                buttonStates.n((favoritesInteractor.findFavorite(trip) != null) to false)
            } else {
                buttonStates.n(true to false)
                // On failure the server message, which may be null, is passed to stringEvent.
                stringEvent.n(result?.message)
            }
        }
    }

    fun saveDestAddress(d: Address?) {
        // A null address does nothing and sets no loading state.
        d?.let {
            launch(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> isLoadingLive.n(false) }) {
                val modifiedOrder = trip.clone()
                isLoadingLive.n(true)
                // The destination is the second point of the route
                val rawRouteList = modifiedOrder.routeEx
                // For a route [pickup] the address is appended, giving [pickup, d]; for [pickup,
                // old, stop] only index 1 is replaced and stop is kept.
                if (rawRouteList.size > 1) {
                    rawRouteList[1] = it
                } else {
                    rawRouteList.add(it)
                }
                // Times are recomputed with the tariffs for the order's tariff ids before saving,
                // then the saved order is refreshed by its id.
                chatRepository.getTimeList(modifiedOrder, cityProvider.getTariffsByIds(modifiedOrder.tariffs))
                saveOrder(modifiedOrder)
                chatRepository.refreshOrder(modifiedOrder.id, true)
                setSaving(false)
                isLoadingLive.n(false)
            }
        }
    }

    fun saveDriverLocation(driverLocation: Location) {
        // The bearing is stored before the coroutine starts, so it is kept even when no tracked
        // order is found.
        lastBearing = driverLocation.bearing.toDouble()
        launch {
            // With no tracked order, only the bearing is recorded.
            val trackOrder = fetchTrip() ?: return@launch
            trackOrder.driverLat = driverLocation.latitude
            trackOrder.driverLon = driverLocation.longitude
            trackOrder.driverBearing = driverLocation.bearing
            updateTrackOrder(trackOrder)
        }
    }

    override fun publishTrip() {
        tripLive.n(trip)
    }

    fun sendReceipt(email: String) {
        launch {
            val result = chatRepository.sendReceipt(trip.id, email)
            // isDefault is true when the profile or its email is missing or blank.
            val isDefault = sessionRepository.profile?.email.isNullOrBlank()
            tripPairState.n(result to isDefault)
        }
    }

    fun getFeedbackData(): LiveData<Feedback> {
        return feedbackData
    }

}
