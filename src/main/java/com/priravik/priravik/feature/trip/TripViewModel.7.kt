/*
 * Drives a trip screen: init resolves a trip id from the intent or the retained id, takes a cached
 * trip or fetches one, stores it in currentTrip, then subscribes to that trip's updates. Every
 * other method reads currentTrip, so it must run only after init has set it. The edit flow pairs
 * editTrip, which first switches to the trip's city when it differs, with editTripComplete, which
 * switches back to the earlier city. isSaving is posted true around each asynchronous step and
 * false once that step ends.
 */
package com.priravik.priravik.feature.trip

import app.interactor.TripAction
import analytics.Analytics
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import callbacks.ScreenCallbacks
import com.priravik.base.R
import com.priravik.priravik.api.ApiClient
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.TripFeedback
import entities.DriverPosition
import entities.TripDetails
import app.interactor.AuctionInteractor
import interactors.AuctionListener
import interactors.CalculateInteractor
import interactors.CancelInteractor
import interactors.ClientOutSender
import interactors.DispatchInteractor
import interactors.DriverInteractor
import interactors.LocationInteractor
import interactors.PaymentsInteractor
import interactors.TripListener
import interactors.TripsInteractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livedata.SingleLiveEvent
import model.ServiceDialog
import model.Trip
import prefs.SettingsStore
import services.ServiceDialogHandler
import tripui.CancelReasons
import tripui.DriverInfo
import tripui.Ticket
import tripui.TripArgs
import utils.castList

/**
 * Acts as the auction, screen and trip listener as well as the view model, and launches its
 * coroutines directly in its own scope.
 */
class TripViewModel(
    private val api: ApiClient,
    private val tripRepository: ServiceDialogHandler,
    private val settings: SettingsStore,
    private val calculateInteractor: CalculateInteractor,
    private val chatRepository: TripsInteractor,
    private val locationSource: LocationInteractor,
    private val paymentsInteractor: PaymentsInteractor,
    private val driverRepository: DriverInteractor,
    private val auctionInteractor: AuctionInteractor,
    private val cancelRepository: CancelInteractor,
    private val dispatchStore: DispatchInteractor,
    private val analytics: Analytics
) : BaseViewModel(), AuctionListener, ScreenCallbacks, TripListener {
    private var callToJob: Job? = null
    /**
     * Holds the job returned by the latest init call.
     */
    private var initJob: Job? = null
    /**
     * Replaced on each successful init, so at most one trip-update subscription from this class
     * stays active.
     */
    private var tripUpdatesJob: Job? = null

    /**
     * Set only by init; reading it before init has stored a trip throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentTrip: Trip
        private set

    /**
     * -1 marks "no trip". When init gets a null intent, it reuses this value unless it is -1.
     */
    private var tripId = 0L

    val canCancel: LiveData<Boolean>
    private val dismissEvent = MutableLiveData<Unit>()
    val dismissEventLive: LiveData<Unit> = dismissEvent

    private val driverLive = MutableLiveData<DriverInfo>()
    private val clientCallEvent: LiveData<Triple<Long, String, Boolean>>
    private val toastEvent = SingleLiveEvent<String>()
    private val canCancel2: LiveData<Boolean>
    private val cancelReasonsLive = MutableLiveData<CancelReasons>()
    private val servicesList = SingleLiveEvent<List<ServiceDialog>?>()
    val driverLocation: LiveData<Pair<Long, DriverPosition>>
    private val busy = SingleLiveEvent<Long>()
    private val errorEvent = SingleLiveEvent<Exception>()
    private val addressEvent = SingleLiveEvent<Pair<String, String>>()
    val trip: LiveData<Trip>
    val actionsState: LiveData<List<TripAction>>
    private val feedback: LiveData<TripFeedback>
    val title: LiveData<String>
    val cancelReason: LiveData<String>
    val closeEvent: LiveData<Unit>
    private val buttonStates = MutableLiveData<Pair<Boolean, Boolean>>()
    val buttonStatesLive: LiveData<Pair<Boolean, Boolean>> = buttonStates
    private val addressPairEvent = SingleLiveEvent<Pair<String, String>>()
    private val addressPairLive: LiveData<Pair<String, String>> = addressPairEvent
    private val ticket: LiveData<Ticket>
    private val export: LiveData<Triple<Boolean, String, Pair<String, Intent>>>
    private val stringEvent = SingleLiveEvent<String>()
    private val cancelMessage: LiveData<Pair<Long, Boolean>>
    val pendingUpdate: LiveData<Triple<Long, String, String>>
    private val noActiveTripEvent = MutableLiveData<Unit>()
    /**
     * Posted true while a city switch or a client-out send is pending, and false once it finishes.
     */
    private val isSaving = MutableLiveData<Boolean>()

    companion object

    /**
     * Posts the edit event at once if the trip is in the city held in cityBeforeEdit. Otherwise it
     * first selects the trip's city.
     */
    fun editTrip(phone: String?, callback: Boolean) {
        launch(Dispatchers.IO) {
            val city = cityBeforeEdit
            if (city != null && currentTrip.cityId() == city.id()) {
                tripRatingEvent.postValue(Triple(currentTrip.id(), phone, callback))
                return@launch
            }
            isSaving.postValue(true)
            // The trip belongs to another city: switch to it before editing
            citiesInteractor.selectCityById(currentTrip.cityId())?.invokeOnCompletion {
                isSaving.postValue(false)
                tripRatingEvent.postValue(Triple(currentTrip.id(), phone, callback))
            }
        }
    }

    suspend fun loadTripDetails(): TripDetails? {
        return chatRepository.loadTripDetails(currentTrip.id())
    }

    /**
     * With skipCityRestore, or when the selected city already matches cityBeforeEdit, editing
     * finishes immediately. Otherwise the earlier city is selected first.
     */
    fun editTripComplete(skipCityRestore: Boolean) {
        launch {
            val selectedCity = citiesInteractor.selection().city()
            if (skipCityRestore) {
                finishEditing(true)
                return@launch
            }
            // Compares by id, so two null cities count as equal and lead to no switch.
            if (selectedCity?.id() == cityBeforeEdit?.id()) {
                finishEditing(true)
                return@launch
            }
            isSaving.postValue(true)
            // Restore the city that was selected before editing started
            citiesInteractor.selectCity(cityBeforeEdit)?.invokeOnCompletion {
                isSaving.postValue(false)
                finishEditing(true)
            }
        }
    }

    fun selectOffer(offerId: String) {
        auctionInteractor.selectOffer(offerId)
    }

    fun handleServiceButtonClick(dialog: ServiceDialog, context: Context): Boolean {
        // Matches the type ignoring case. Returning true tells the caller the click was handled
        // here, not through openService.
        if (ClientOutSender.Request.type().equals(dialog.type(), ignoreCase = true)) {
            launch {
                isSaving.postValue(true)
                // Keeps the busy state for 500 ms before sending.
                delay(500L)
                val sent = clientOutInteractor.send(
                    ClientOutSender.Request(currentTrip.id(), context.getString(R.string.IamAlreadyOut))
                )
                if (sent) {
                    toastEvent.postValue(context.getString(R.string.ClientOutSendedToDriver))
                }
                val tripInfo = chatRepository.loadTrip(currentTrip.id())
                if (tripInfo != null) {
                    // A loaded value that is not a Trip becomes null, so null is posted as the
                    // dialog list.
                    val loadedTrip = runCatching { tripInfo as? Trip }.getOrNull()
                    servicesList.postValue(loadedTrip?.dialogs())
                }
                isSaving.postValue(false)
            }
            return true
        }
        // Passes the first service id, or null when the list is null or empty.
        tripRepository.openService(dialog, currentTrip.id(), currentTrip.serviceIds()?.firstOrNull())
        return false
    }

    /**
     * true gives the client name, false the driver name.
     */
    fun getParticipantName(sender: Boolean): String? {
        return if (sender) getClientName() else getDriverName()
    }

    fun init(intent: Intent?): Job {
        return launch {
            // Example: with a null intent and tripId 42, 42 is kept. With a non-null intent, the
            // id is always read from it.
            tripId = if (intent == null && tripId != -1L) tripId else TripArgs.tripIdFrom(intent)

            if (tripId == -1L) {
                noActiveTripEvent.postValue(Unit)
                // Cancels the init coroutine itself. The return stops the remaining steps.
                cancel()
                return@launch
            }

            // Prefer the cached copy of the trip, load it otherwise
            val cachedTrips = memoryCache.get("Trips")
            // Looks up the trip with this id in the cached "Trips" list, if that list is present.
            val cachedTrip = castList<Trip>(cachedTrips as? List<*>)?.firstOrNull { it.id() == tripId }
            val trip = cachedTrip?.let {
                val tripDetails = memoryCache.get("TripDetails") as? Map<*, *>
                // Takes the route distance for this trip from the cached details map, keyed by
                // trip id.
                lastRouteDistance = (tripDetails?.get(tripId) as TripDetails?)?.distance()
                // Uses a clone rather than the cached object itself.
                it.clone()
            } ?: withContext(Dispatchers.IO) {
                fetchTrip()
            }

            // A trip with id -1 is handled the same as a missing one.
            if (trip == null || trip.id() == -1L) {
                noActiveTripEvent.postValue(Unit)
                cancel()
                return@launch
            }

            currentTrip = trip
            // Cancels the previous subscription so that a repeated init does not leave two
            // collectors running.
            tripUpdatesJob?.cancel()
            tripUpdatesJob = tripObserver.observe(trip.id())
                .onEach { handleTripUpdate(it) }
                .launchIn(this@TripViewModel)
            updateTripDisplay(trip)
        }.also { initJob = it }
    }
}
