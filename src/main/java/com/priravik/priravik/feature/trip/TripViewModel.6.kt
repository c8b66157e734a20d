/*
 * Keeps one trip in currentTrip and turns it into LiveData state and one-shot events for a screen:
 * addresses, status, tariff info, favorites, support tickets, speed-up search data and auction
 * offers. Most methods read currentTrip, call an interactor or the API inside a coroutine started
 * with launch, and post the result to a private holder. The screen observes that holder through a
 * read-only getter. Busy and button states are posted before and after the work, so observers see
 * when each operation starts and ends. Offer changes arrive through onOffersChanged and are
 * republished as the offer list.
 */
package com.priravik.priravik.feature.trip

import app.analytics.MainScreenAnalytics
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import auction.Offer
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import app.model.MetaHolder
import com.priravik.priravik.struct.ResponseStruct
import config.GetBooleanFromRemoteConfigUseCase
import config.GetIntRemoteConfigUseCase
import app.interactor.AuctionInteractor
import app.interactor.DeeplinkCallback
import app.interactor.PhoneProvider
import app.interactor.ProfileApi
import app.interactor.TariffDataSource
import interactor.TripInteractor
import app.interactor.TripRepository
import interactor.TripsUpdatesListener
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import link.LinkClickListener
import livedata.SingleLiveEvent
import app.location.LocationCenter
import app.model.DeliveryInfo
import app.model.KeyValue
import app.model.Tariff
import model.TariffInfo
import app.model.Template
import app.model.Ticket
import app.model.TrackOrder
import app.order.OrderStatus
import app.order.PendingDialogData
import usecase.OrderActionsUseCase
import app.interactor.WebSocketInteractor

/**
 * Of the callbacks from the three interfaces, only onOffersChanged is overridden here. Every
 * lateinit holder below must be assigned before a method touches it, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class TripViewModel : BaseViewModel(), DeeplinkCallback, LinkClickListener, TripsUpdatesListener {

    companion object

    private var callToJob: Job? = null
    /**
     * A HashSet, so adding the same tag twice keeps a single entry.
     */
    private val handledTags: MutableSet<String> = HashSet()
    /**
     * Starts as an empty OrderStatus, so reads made before a real trip is assigned go against that
     * default object.
     */
    var currentTrip: OrderStatus = OrderStatus()
    private var cachedTripId: Long? = null

    // Interactors
    private lateinit var auctionInteractor: AuctionInteractor
    private lateinit var api: PriravikApi
    private lateinit var tripStore: WebSocketInteractor
    private lateinit var dispatchStore: PhoneProvider
    private lateinit var calculateInteractor: ProfileApi
    private lateinit var chatRepository: TripRepository
    private lateinit var tripInteractor: TripInteractor
    private lateinit var tripRepository: MainScreenAnalytics
    private lateinit var cityProvider: TariffDataSource
    private lateinit var eventTracker: GetIntRemoteConfigUseCase
    private lateinit var featureFlags: GetBooleanFromRemoteConfigUseCase
    private lateinit var locationCenter: LocationCenter
    private lateinit var getOrderActionsUseCase: OrderActionsUseCase

    // Jobs
    private var cancelJob: Job? = null

    private lateinit var isLoading: MutableLiveData<Boolean>
    val isLoadingLive: LiveData<Boolean> get() = isLoading

    private lateinit var isTripFinishedEventLive: LiveData<Boolean>
    val isRequiredRateLive: LiveData<Boolean> get() = isTripFinishedEventLive

    private lateinit var clientCallEvent: LiveData<Triple<Long, String, Boolean>>
    val callToDialogLive: LiveData<Triple<Long, String, Boolean>> get() = clientCallEvent

    private lateinit var finishLive: LiveData<Unit>
    val orderUpdatedLive: LiveData<Unit> get() = finishLive

    private lateinit var closeEvent: SingleLiveEvent<Unit>
    val dismissEvent: LiveData<Unit> get() = closeEvent

    private lateinit var hasOffersLive: LiveData<Boolean>
    val hasSelectionLive: LiveData<Boolean> get() = hasOffersLive

    private lateinit var offersUpdatedLive: LiveData<Unit>
    val offersReloadLive: LiveData<Unit> get() = offersUpdatedLive

    private lateinit var routeEvent: SingleLiveEvent<Ticket>
    val ticketEvent: LiveData<Ticket> get() = routeEvent

    private lateinit var loadingEvent: SingleLiveEvent<Pair<Long, KeyValue?>>
    /**
     * Unlike its neighbours, this exposes the SingleLiveEvent itself rather than a read-only
     * LiveData, so observers can also post to it.
     */
    val squareEvent: SingleLiveEvent<Pair<Long, KeyValue?>> get() = loadingEvent

    private lateinit var orderLive: MutableLiveData<TrackOrder>
    private lateinit var orderLiveData: LiveData<TrackOrder>
    val orderLiveDataLive: LiveData<TrackOrder> get() = orderLiveData

    private lateinit var addressEvent: SingleLiveEvent<Pair<String?, String?>>
    val addressesEvent: LiveData<Pair<String?, String?>> get() = addressEvent

    private lateinit var addressLive: LiveData<Pair<String, String>>
    private lateinit var actionsState: MutableLiveData<List<Offer>>
    val itemsLive: LiveData<List<Offer>> get() = actionsState

    private lateinit var feedbackData: LiveData<MetaHolder?>
    val feedbackLive: LiveData<MetaHolder?> get() = feedbackData

    private lateinit var cancelEvent: SingleLiveEvent<Triple<Long, Boolean, Boolean>>
    private lateinit var cancelDoneEventLive: LiveData<Unit>
    val cancelSuccessCodeLive: LiveData<Unit> get() = cancelDoneEventLive

    /**
     * createFavorite posts (true, true) while saving, (true, false) on success, and (false, false)
     * on failure or on any exception.
     */
    private lateinit var buttonStates: MutableLiveData<Pair<Boolean, Boolean>>
    private lateinit var addressPairEvent: SingleLiveEvent<Pair<String?, String?>>
    private lateinit var addressPairLive: LiveData<Pair<String?, String?>>
    private lateinit var exportResult: LiveData<Triple<Boolean, String, Pair<String, Intent?>?>>
    val exportResultLive: LiveData<Triple<Boolean, String, Pair<String, Intent?>?>> get() = exportResult
    private lateinit var booleanStateLive: LiveData<Boolean>
    private lateinit var stringEvent: SingleLiveEvent<String?>
    private lateinit var messageText: LiveData<String?>
    private lateinit var cancelMessageLive: LiveData<Pair<Long, Boolean>>
    /**
     * The cast only widens the type argument to nullable. LiveData generics are erased, so nothing
     * changes at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    val cancelMessageEvent: LiveData<Pair<Long, Boolean>?> get() = cancelMessageLive as LiveData<Pair<Long, Boolean>?>
    private lateinit var loadingFlag: LiveData<Unit>
    val loadingFlagLive: LiveData<Unit> get() = loadingFlag
    private lateinit var etaStateLive: LiveData<Pair<Int?, Float?>>

    fun requestAddresses() {
        // Posts only when the trip's point has an address, and falls back to "" for a missing
        // description. For example, an address with no description gives Pair(address, "").
        val address = currentTrip.getPoint()?.getAddress()
        if (address != null) {
            addressEvent.value = Pair(address, currentTrip.getAddressDescription() ?: "")
        }
    }

    fun getTripStatus(): Int {
        // A null status is reported as 0.
        return currentTrip.getStatus() ?: 0
    }

    fun findTicketTypeLiveTariff(): TariffInfo? {
        // Maps the trip's tariffs to tariff infos and returns the first one. If the list is empty,
        // it returns null.
        val infos: List<TariffInfo> = cityProvider.getTariffInfo(currentTrip.getTariffs())
        return if (!infos.isEmpty()) infos.get(0) else null
    }

    fun createFavorite(tripName: String?, tariffs: ArrayList<Tariff?>?, deliveryInfo: DeliveryInfo?) {
        // The handler resets the button pair to (false, false), the same state an explicit failure
        // posts, so an exception does not leave the busy state showing.
        launch(Dispatchers.IO + CoroutineExceptionHandler { _, _ ->
            buttonStates.postValue(Pair(false, false))
        }) {
            buttonStates.postValue(Pair(true, true))
            // Waits 500 ms after posting the busy state, before any saving starts.
            delay(500)

            // Tariffs and delivery info are set on the object returned by clone() rather than
            // directly on currentTrip.
            val trip = currentTrip.clone()
            trip.setTariffs(tariffs)
            trip.setDeliveryInfo(deliveryInfo)

            val savedTrip: Template? = favoritesInteractor.saveTrip(trip)
            // When saveTrip returns a template, its name, services and delivery info are
            // overwritten with the arguments.
            if (savedTrip != null) {
                savedTrip.name = tripName
                savedTrip.setServices(tariffs)
                savedTrip.setDeliveryInfo(deliveryInfo)
            }

            var template = savedTrip
            // If saveTrip returned nothing, a template is built from the trip. The given name is
            // applied only when it is not blank.
            if (template == null) {
                template = trip.createTemplate()
                if (!tripName.isNullOrBlank()) {
                    template.name = tripName
                }
            }

            val response = favoritesInteractor.addFavorite(template.getProfile())
            if (response?.success == true) {
                favoritesInteractor.setSynced(true)
            }

            // On a null or unsuccessful response, the server message is posted to stringEvent.
            // That message may be null.
            if (response == null || !response.success) {
                buttonStates.postValue(Pair(false, false))
                stringEvent.postValue(response?.message)
            } else {
                buttonStates.postValue(Pair(true, false))
                // A newly created favorite without a given name gets a generated one
                if (savedTrip == null && tripName.isNullOrBlank()) {
                    // The trip is saved a second time here. buildName is called on the result, and
                    // its name is posted together with the response message.
                    val saved: Template? = favoritesInteractor.saveTrip(trip)
                    saved?.buildName()
                    addressPairEvent.postValue(Pair(response.message, saved?.name))
                }
            }
        }
    }

    fun findSpeedUpSearch(): PendingDialogData? {
        // Returns null both when the trip has no pending dialogs and when none of them has the
        // code SPEED_UP_SEARCH.
        return currentTrip.getPendingDialogs()
            ?.firstOrNull { it.code == "SPEED_UP_SEARCH" }
    }

    fun createTicketOrOpenExists() {
        // One ticket for the trip opens it through routeEvent. Several tickets post the trip id
        // instead. With none, the create-ticket event fires only if the general ticket list is
        // non-empty. Each branch ends by posting false to isLoading.
        launch {
            isLoading.postValue(true)
            val tickets = ticketsInteractor.getTicketsForTrip(currentTrip.getId()) ?: emptyList()
            if (tickets.isNotEmpty()) {
                if (tickets.size == 1) {
                    routeEvent.postValue(tickets.first())
                    isLoading.postValue(false)
                } else {
                    orderIdEvent.postValue(currentTrip.getId())
                    isLoading.postValue(false)
                }
            } else {
                val availableTickets = ticketsInteractor.getTickets()
                if (!availableTickets.isNullOrEmpty()) {
                    createTicketEvent.postValue(Unit)
                }
                isLoading.postValue(false)
            }
        }
    }

    suspend fun getSpeedUpSearchDataset(): ResponseStruct? {
        // Returns null unless the trip is entered and the remote flag "speedSearchNewPanel" is
        // true. The flag defaults to false.
        if (!currentTrip.isEntered() || !featureFlags.getBoolean("speedSearchNewPanel", false)) {
            return null
        }
        val response = api.getTripDetails(currentTrip.getId())
        if (response != null) {
            response.setTripId(currentTrip.getId())
            // Only the first tariff decides the category. A null or empty tariff list passes null
            // to getCategory.
            val tariffInfos = cityProvider.getCategory(currentTrip.getTariffs()?.firstOrNull())
            response.setCategoryName(tariffInfos?.getCode())
        }
        return response
    }

    fun declineOffer(offerId: String) {
        launch {
            // The offer count is reported before the rejection is sent, so it reflects the list as
            // it was before this decline.
            tripRepository.onOffersCountChanged(auctionInteractor.getOffers().size)
            val response = auctionInteractor.rejectOffer(currentTrip.getId(), offerId)
            // The offer list is reposted only on success. The response message, which may be null,
            // is posted in either case.
            if (response != null && response.success) {
                actionsState.postValue(auctionInteractor.getOffers())
            }
            stringEvent.postValue(response?.message)
        }
    }

    override fun onOffersChanged() {
        // Called on trip updates, this republishes the interactor's current offers. declineOffer
        // posts the same list after a successful rejection.
        actionsState.postValue(auctionInteractor.getOffers())
    }

    fun addHandledTag(tag: String) {
        handledTags.add(tag)
    }

    // Remembers the current trip's id in the repository
    fun rememberTrip() {
        // Adds the trip id to the collection returned by getTripIds(). Whether a repeated id is
        // stored twice depends on that collection.
        chatRepository.getTripIds().add(currentTrip.getId())
    }
}
