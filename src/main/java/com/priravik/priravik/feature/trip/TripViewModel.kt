/*
 * Drives a single trip screen. init loads the trip from the memory cache, or from the repository
 * when it is not cached, and stores it in currentTrip; every later change comes back through the
 * same path: updateCurrentTrip, then handleTrip, which republishes the trip's pending dialogs,
 * TripState, pulsing marker and arrival estimate through LiveData. Trip-list updates
 * (onTripsLoaded) and picture updates (onUpdate) re-enter that path through reloadTrip and
 * setTrip, so reload or init must register the listeners and stopListening removes the ones reload
 * adds. User actions (cancel, auction offers, favourites, editing, reviews, tickets, receipts)
 * each launch a coroutine that calls a repository or the server API and reports back through
 * one-shot SingleLiveEvents or state LiveData. handledKeys remembers panels and alert texts the
 * user has already dealt with, so updateButtons does not offer them again.
 */
package com.priravik.priravik.feature.trip

import account.storage.PictureCache
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import app.analytics.MainScreenAnalytics
import app.interactor.AuctionInteractor
import app.interactor.DeeplinkCallback
import app.interactor.FavoritesInteractor
import app.interactor.PaymentMethodRepository
import app.interactor.PhoneProvider
import app.interactor.ProfileApi
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.interactor.TicketsInteractor
import app.interactor.TripAction
import app.interactor.TripRepository
import app.interactor.CancelRepository
import services.ServiceDialogHandler
import app.interactor.TripActionHandler
import state.TripState
import app.interactor.TripsListener
import app.interactor.WebSocketInteractor
import app.location.LocationCenter
import app.maps.init.GeoUtils
import app.model.City
import app.model.DeliveryInfo
import app.model.KeyValue
import app.model.Option
import app.model.RoutePoint
import app.model.CancelReasonsResponse as CancelReasons
import app.model.MetaHolder
import app.model.Tariff
import app.model.Template
import app.model.Ticket
import app.model.TrackOrder
import app.notification.UiUtils
import app.order.OrderStatus
import app.order.PendingDialogData
import app.repository.TagCounter
import app.trip.usecase.GetRemainingTripInfoUseCase
import model.CancelReason
import com.priravik.base.R
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.AlertLevels
import info.DriverInfo
import com.priravik.priravik.struct.EmailResponse
import com.priravik.priravik.struct.OrderPreview
import com.priravik.priravik.struct.PenaltyInfo
import com.priravik.priravik.struct.ResponseStruct
import com.priravik.priravik.struct.SuccessMessageResponse
import app.interactor.TripContactsInteractor
import app.interactor.TripsInteractor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.LinkClickListener
import livedata.SingleLiveEvent
import logging.Logger
import cache.MemoryCache
import app.model.RoutePoint as Address
import app.model.ServiceDialog
import app.model.TariffInfo
import app.offer.Offer
import order.OrderAction
import app.payment.PaymentMethod
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetIntRemoteConfigUseCase
import speedup.SpeedUpMode
import tripui.TripArgs

/**
 * Also serves as the listener for the picture cache (onUpdate), the trip repository
 * (onTripsLoaded) and the auction interactor, and as the deeplink callback (onDeeplinkResult); it
 * registers and unregisters itself in reload, init and stopListening.
 */
class TripViewModel(
  private val serverApi: PriravikApi,
  private val tripAnalytics: MainScreenAnalytics,
  private val showDialogsRepository: TagCounter,
  private val calculateInteractor: ProfileApi,
  private val webSocketInteractor: WebSocketInteractor,
  private val tripsInteractor: TripsInteractor,
  private val tripFieldsHandlerManager: TripActionHandler,
  private val favoritesInteractor: FavoritesInteractor,
  private val paymentsInteractor: PaymentMethodRepository,
  private val authInteractor: SessionRepository,
  private val ticketsInteractor: TicketsInteractor,
  private val auctionInteractor: AuctionInteractor,
  private val tripContactsInteractor: TripContactsInteractor,
  private val phoneInteractor: PhoneProvider,
  private val pictureCache: PictureCache,
  private val tariffsInteractor: TariffDataSource,
  private val getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase,
  private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
  private val locationCenter: LocationCenter,
  private val memoryCache: MemoryCache,
  private val getRemainingTripInfoUseCase: GetRemainingTripInfoUseCase,
  internal val tripRepository: TripRepository,
  private val cancelRepository: CancelRepository,
  private val serviceDialogHandler: ServiceDialogHandler
) :
  BaseViewModel(),
  DeeplinkCallback,
  LinkClickListener,
  TripsListener,
  listeners.UpdateListener {
  /**
   * Tags ("ReviewPanel", "DestAddressPanel") and exact alert header texts that updateButtons must
   * not show again; filled by addHandledTag and submitRating, and duplicates are ignored by the
   * set.
   */
  private val handledKeys: MutableSet<String> = LinkedHashSet()
  /**
   * Elapsed-realtime stamp of the previous updateCurrentTrip call, passed to isTripChanged; null
   * before the first call, where 0 is used instead.
   */
  private var lastElapsedRealtime: Long? = null

  // Placeholder trip until the first real one arrives
  var currentTrip: OrderStatus = OrderStatus(-1L)
    /**
     * Only updateCurrentTrip assigns it; the placeholder id -1 marks that no trip has been handled
     * yet.
     */
    private set

  /**
   * Job of addWaitTime; while it is active updateCancelTripDialog keeps the extend-wait dialog
   * hidden.
   */
  private var firstDialogJob: Job? = null
  /**
   * Job of cancelTrip; each new cancel cancels the previous one first, and while it is active the
   * extend-wait dialog is also kept hidden.
   */
  private var cancelJob: Job? = null
  private var statusJob: Job? = null
  private var updateJob: Job? = null
  private var refreshJob: Job? = null
  /**
   * The 20-second polling loop started for a trip in progress; its isActive check prevents a
   * second loop from being started.
   */
  private var remainingDistanceJob: Job? = null
  private var lastUpdateTime = -1L

  @Volatile
  private var lastAmount: Double? = null

  @Volatile
  private var isUpdating = false

  /**
   * Loader flag posted true and then false around the network calls of sendReview, setServices,
   * speedUpSearchConfirm, createTicketOrOpenExists and saveDestAddress.
   */
  internal val isLoading = MutableLiveData<Boolean>()
  val isLoadingLive: LiveData<Boolean> = isLoading
  /**
   * Set true when tryToShowCancelReasons starts and false once the penalty check (or its skip) is
   * done.
   */
  private val isCallEnabled = MutableLiveData<Boolean>()
  val isCallEnabledLive: LiveData<Boolean> = isCallEnabled
  private val isRefreshing = MutableLiveData<Boolean>()
  val isRefreshingLive: LiveData<Boolean> = isRefreshing
  private val dismissEvent = MutableLiveData<Unit>()
  val dismissLive: LiveData<Unit> = dismissEvent
  /**
   * True asks the screen to show the extend-wait dialog; false hides it (see
   * updateCancelTripDialog).
   */
  private val cancelTripDialogEvent = SingleLiveEvent<Boolean>()
  val cancelTripDialog: LiveData<Boolean> = cancelTripDialogEvent
  /**
   * Carries (trip id, phone, callback) from editTrip once the trip's city is selected; the same
   * object is exposed as clientCallEvent and callToDialogLive.
   */
  private val tripRatingEvent = SingleLiveEvent<Triple<Long, String?, Boolean>>()
  val clientCallEvent: LiveData<Triple<Long, String?, Boolean>> = tripRatingEvent
  internal val toastEvent = SingleLiveEvent<String>()
  val statusText: LiveData<String> = toastEvent
  private val refreshEvent = SingleLiveEvent<Unit>()
  val finishLiveData: LiveData<Unit> = refreshEvent
  private val closeEvent = SingleLiveEvent<Unit>()
  val closeEvent2: LiveData<Unit> = closeEvent
  /**
   * True when the review panel may be shown (updateButtons); false once a rating opened the
   * options panel (submitRating).
   */
  private val isBlockedEvent = SingleLiveEvent<Boolean>()
  val canCancel2: LiveData<Boolean> = isBlockedEvent
  val offerResult = MutableLiveData<Pair<EmailResponse, Boolean>>()
  val offerResultLive: LiveData<Pair<EmailResponse, Boolean>> = offerResult
  private val cancelReasonsLiveData = MutableLiveData<CancelReasons>()
  val cancelReasons: LiveData<CancelReasons> = cancelReasonsLiveData
  private val isSharingEvent = SingleLiveEvent<Boolean>()
  val hasOffersLive: LiveData<Boolean> = isSharingEvent
  private val noOrderEvent = SingleLiveEvent<PenaltyInfo>()
  val noOrder: LiveData<PenaltyInfo> = noOrderEvent
  /**
   * The current trip's pending dialogs, posted by applyTrip together with servicesList.
   */
  private val dialogs = SingleLiveEvent<List<PendingDialogData>>()
  val dialogsLive: LiveData<List<PendingDialogData>> = dialogs
  private val routeUpdateEvent = SingleLiveEvent<Unit>()
  val offersUpdatedLive: LiveData<Unit> = routeUpdateEvent
  private val _tripActionEvent = SingleLiveEvent<Ticket>()
  val tripAction: LiveData<Ticket> = _tripActionEvent
  /**
   * (trip id, reason) meaning the chosen cancel reason can go ahead; also exposed as squareEvent.
   */
  private val loadingEvent = SingleLiveEvent<Pair<Long, KeyValue?>>()
  val loadingLive: LiveData<Pair<Long, KeyValue?>> = loadingEvent
  private val busy = SingleLiveEvent<Long>()
  val busyLive: LiveData<Long> = busy
  private val errorEvent = SingleLiveEvent<Exception>()
  val error: LiveData<Exception> = errorEvent
  val addressEvent = SingleLiveEvent<Pair<String?, String?>>()
  val address: LiveData<Pair<String?, String?>> = addressEvent
  private val currentTripLiveData = MutableLiveData<OrderStatus>()
  val currentTripLive: LiveData<OrderStatus> = currentTripLiveData
  private val feedbackData = MutableLiveData<OrderPreview>()
  val feedback: LiveData<OrderPreview> = feedbackData
  private val stringState = MutableLiveData<String>()
  val stringStateLive: LiveData<String> = stringState
  private val cancelReasonState = MutableLiveData<String>()
  val cancelReason: LiveData<String> = cancelReasonState
  /**
   * (trip id, true, false) asks the screen to confirm a key "6" cancel once more; see
   * selectCancelReason.
   */
  private val cancelEvent = SingleLiveEvent<Triple<Long, Boolean, Boolean>>()
  val cancel: LiveData<Triple<Long, Boolean, Boolean>> = cancelEvent
  private val cancelDoneEvent = SingleLiveEvent<Unit>()
  val cancelDone: LiveData<Unit> = cancelDoneEvent
  internal val buttonStates = MutableLiveData<Pair<Boolean, Boolean>>()
  val buttons: LiveData<Pair<Boolean, Boolean>> = buttonStates
  private val addressPairLive = SingleLiveEvent<Pair<String, String>>()
  val addressPair: LiveData<Pair<String, String>> = addressPairLive
  // The user agreed to write to support about the trip
  val ticketEvent = SingleLiveEvent<Unit>()
  val ticket: LiveData<Unit> = ticketEvent
  private val exportResult = SingleLiveEvent<Triple<Boolean, String, Pair<String, Intent>>>()
  val exportResultLive: LiveData<Triple<Boolean, String, Pair<String, Intent>>> = exportResult
  private val hasSelectionLive = SingleLiveEvent<Boolean>()
  val hasSelection: LiveData<Boolean> = hasSelectionLive
  private val messageText = SingleLiveEvent<String>()
  val message: LiveData<String> = messageText
  private val cancelMessageLive = SingleLiveEvent<Pair<Long, Boolean>>()
  val cancelMessage: LiveData<Pair<Long, Boolean>> = cancelMessageLive
  private val tripNotificationLive = SingleLiveEvent<Triple<Long, String, String>>()
  val tripNotification: LiveData<Triple<Long, String, String>> = tripNotificationLive
  private val loadingFlag = MutableLiveData<Unit>()
  val loadingFlagLive: LiveData<Unit> = loadingFlag
  private val driverLocation = MutableLiveData<Location>()
  /**
   * distinctUntilChanged lets observers see a location only when it differs (by equals) from the
   * previous one, so repeated handleTrip passes do not re-trigger the marker.
   */
  val driverLocationLiveData: LiveData<Location> = driverLocation.distinctUntilChanged()
  /**
   * (time to arrival, distance) for the arrival panel, from the backend values or the
   * recalculation in updateRemainingDistanceAndTta.
   */
  private val etaStateLiveData = MutableLiveData<Pair<Int, Float>>()
  val etaState: LiveData<Pair<Int, Float>> = etaStateLiveData
  /**
   * Progress flag for city switches, the client-out button and saving; also exposed through
   * getIsRatingEnabled.
   */
  internal val isSaving = MutableLiveData<Boolean>()
  val isSavingLive: LiveData<Boolean> = isSaving

  /**
   * A trips update from the repository reloads the shown trip from the updated data.
   */
  override fun onTripsLoaded(trips: List<app.model.ObjectWithType>?) {
    // Silent reload: the repository is asked to load from the server only when it reports itself
    // not synced.
    reloadTrip(true)
  }


  fun getTrip(): OrderStatus = currentTrip

  private fun setTrip(trip: OrderStatus) {
    // Switches to the main dispatcher because updateCurrentTrip and handleTrip write LiveData with
    // setValue, while reloadTrip calls this from an IO coroutine.
    launch(Dispatchers.Main) { updateCurrentTrip(trip) }
  }

  /**
   * Auction offers, re-posted after a successful accept or decline and after a deeplink result.
   */
  private val offersLive = MutableLiveData<List<Offer>>()
  val offers: LiveData<List<Offer>> = offersLive
  /**
   * The server's non-blank message after cancelTrip, or null when the request returned no
   * response.
   */
  private val cancelResultMessage = SingleLiveEvent<String?>()
  val cancelResult: LiveData<String?> = cancelResultMessage
  private val isCancelling = MutableLiveData<Boolean>()
  val cancelling: LiveData<Boolean> = isCancelling
  private val messageEvent = SingleLiveEvent<String?>()
  /**
   * Trip id posted when the trip has more than one ticket, so the screen opens the list instead of
   * a single ticket.
   */
  private val orderIdEvent = SingleLiveEvent<Long>()
  val ticketsForTrip: LiveData<Long> = orderIdEvent
  /**
   * Ticket type with key "6" to prefill a new ticket; null when no ticket type has that key.
   */
  private val createTicketEvent = SingleLiveEvent<KeyValue?>()
  val createTicket: LiveData<KeyValue?> = createTicketEvent
  /**
   * (receipt result, whether the profile has no email) from sendReceipt.
   */
  private val tripPairState = SingleLiveEvent<Pair<EmailResponse?, Boolean>>()
  val receiptResult: LiveData<Pair<EmailResponse?, Boolean>> = tripPairState

  private fun updateCurrentTrip(value: OrderStatus) {
    val prev = currentTrip
    currentTrip = value
    // The trip is handled when either side is the placeholder id -1, when the two differ by
    // equals, or when isTripChanged reports a change since the last call; passing the same object
    // (onUpdate) therefore only re-handles it through isTripChanged.
    if (prev.getTripId() == -1L || value.getTripId() == -1L || prev != value || value.isTripChanged(prev, lastElapsedRealtime ?: 0L)) {
      // force is true only when a real previous trip changes its closed flag: previous id 42 open
      // and new closed gives true, while a previous placeholder gives false.
      handleTrip(prev, value, prev.getTripId() != -1L && prev.getClosed() != value.getClosed())
    }
    // Stamped after handling, so the next isTripChanged call measures from this update.
    lastElapsedRealtime = SystemClock.elapsedRealtime()
  }

  private fun startUpdateRemainingDistanceAndTtaIfNeeded(trip: OrderStatus) {
    // Returns early only when the trip has no arrival estimate and the remote flag
    // "showTripRemainingDistanceAndTta" (default true) is off.
    if (!trip.hasArrivalEstimate() && !getBooleanFromRemoteConfigUseCase.getBoolean("showTripRemainingDistanceAndTta", true)) {
      return
    }

    // A trip in progress gets live recalculation; a trip not yet in progress and not finished gets
    // the backend values once; a finished trip changes nothing here.
    if (trip.isInProgress2()) {
      if (remainingDistanceJob?.isActive != true) {
        // Polls remaining distance and time to arrival every 20 seconds while active
        remainingDistanceJob =
          launch(Dispatchers.Default) {
            // Ends once the job is cancelled; delay is the cancellation point between ticks.
            while (isActive) {
              try {
                updateRemainingDistanceAndTta()
              } catch (t: Throwable) {
                Logger.logError(t)
              }
              delay(20000L)
            }
          }
      }
    } else if (!trip.isFinished()) {
      if (remainingDistanceJob?.isActive != true) {
        // Backend time and distance with 0 for missing values, skipped while a polling loop is
        // still active so it is not overwritten; setValue requires the main thread.
        etaStateLiveData.value = (trip.getTimeToArrival() ?: 0) to (trip.getOrderDistance() ?: 0F)
      }
    }
  }

  private var calculateBroJob: Job? = null

  private var cityBeforeEdit: City? = null

  private val isAuthLoaded = MutableLiveData<Boolean>()

  private val isAuthLoadedLive: LiveData<Boolean> = MutableLiveData()

  private val dismissEventLive: LiveData<Unit> = MutableLiveData()

  private val driverState = MutableLiveData<TripState>()
  /** What the screen shows for the trip's last update (its panels: speed-up, favourite...). */
  val tripState: LiveData<TripState> = driverState

  private val cancelBroEvent = SingleLiveEvent<Unit>()

  private val refreshOffersEvent = SingleLiveEvent<Unit>()

  private val orderPreviewEvent = SingleLiveEvent<OrderPreview>()

  private val dialogsEvent = SingleLiveEvent<List<PendingDialogData>>()

  private val selectedTicketType: LiveData<Pair<Long, KeyValue>> = MutableLiveData()

  private val orderLiveData: LiveData<TrackOrder> = MutableLiveData()

  private val tripLive = MutableLiveData<OrderStatus>()

  private val penaltyInfo = MutableLiveData<PenaltyInfo>()

  private val dispatchPhone = MutableLiveData<String>()

  private val finishEvent: LiveData<Unit> = MutableLiveData()

  private val panelState = MutableLiveData<Pair<Boolean, Boolean>>()

  private val panelStateLive: LiveData<Pair<Boolean, Boolean>> = MutableLiveData()

  private val etaAddressEvent = SingleLiveEvent<Pair<String, String>>()

  private val etaAddressLive: LiveData<Pair<String, String>> = MutableLiveData()


  private val isAvailableEvent = SingleLiveEvent<Boolean>()

  private val sosEvent = SingleLiveEvent<String>()

  private val tripFlags: LiveData<Pair<Long, Boolean>> = MutableLiveData()

  private val noActiveTripEvent = MutableLiveData<Unit>()

  private val noActiveTripLive: LiveData<Unit> = MutableLiveData()

  private val driverLocationLive: LiveData<Location?> = MutableLiveData()


  private fun isCurrentListEmpty(withPositive: Boolean): Boolean {
    val positiveOptions = authInteractor.getTrackingData()?.positiveReviewOptions
    val negativeOptions = authInteractor.getTrackingData()?.negativeReviewOptions
    return (withPositive && positiveOptions.isNullOrEmpty()) || (!withPositive && negativeOptions.isNullOrEmpty())
  }


  private suspend fun updateCancelTripDialog(action: OrderAction.CancelNotificationAction?) {
    if (action?.isValid() == true) {
      if (firstDialogJob?.isActive != true && cancelJob?.isActive != true) {
        tripRepository.logTripEvent(currentTrip.id, "ExtendWaitTime_dialog_showed")
        cancelTripDialogEvent.value = true
      } else {
        cancelTripDialogEvent.value = false
      }
    } else {
      cancelTripDialogEvent.value = false
    }
  }


  private suspend fun updateRemainingDistanceAndTta() {
    Logger.debug("updateRemainingDistanceAndTta tick")

    // A location fix and the backend time to arrival are both needed; without either, the backend
    // values are shown unchanged.
    val fixedLocation = locationCenter.requestLocation()
    val backendTta = currentTrip.timeToArrival ?: 0

    // Any non-null result from checkSettings sends the update down the fallback path below.
    val settingsResult = locationCenter.checkSettings()

    // Falls back to the backend values, with 0 for missing ones, when the showDialogsRepository check
    // returns anything, there is no location fix, or the backend TTA is missing or 0.
    if (settingsResult != null || fixedLocation == null || backendTta == 0) {
      Logger.debug("updateRemainingDistanceAndTta no geo or invalid TTA from backend")
      etaStateLiveData.postValue(Pair(
        currentTrip.timeToArrival ?: 0,
        currentTrip.orderDistance ?: 0f
      ))
      return
    }

    // Only the first element of the use case's result is used, as the remaining amount that
    // shortens the backend TTA.
    val remainingTripInfo = getRemainingTripInfoUseCase(currentTrip.id)

    val metersLeft = remainingTripInfo.first
    // Backend TTA reduced by a third of the remaining value, capped by the backend TTA and at least 1
    val recalculatedTta =
      (backendTta - metersLeft * (1f / 3)).toInt().coerceAtMost(backendTta).coerceAtLeast(1)

    // orderLiveData is written only through updateTrackOrder (saveDriverLocation); until then
    // there is no route and the backend distance is used.
    val road = orderLiveData.value?.calcRoad

    val geoPoints = parseRoutePoints(road)
    val recalculatedDistance = if (geoPoints.isNotEmpty()) {

      // findNearest's first element is used as the point matched on the route and its third as the
      // index of the route point to measure from.
      val geo = GeoUtils.findNearest(fixedLocation, geoPoints)

      // Distance from the matched point to the route point at that index, plus every following
      // segment up to the last point.
      var distanceMeters = geo.third.let { GeoUtils.distance(geo.first, geoPoints[it]) }
      for (i in geo.third until geoPoints.lastIndex) {
        distanceMeters += GeoUtils.distance(geoPoints[i], geoPoints[i + 1])
      }
      (distanceMeters.coerceAtLeast(100f) / 1000f).coerceAtMost(currentTrip.orderDistance ?: 0f)
    } else currentTrip.orderDistance ?: 0f

    Logger.debug("TTA: %d, Distance: %.1f", recalculatedTta, recalculatedDistance)

    // postValue because this runs on the Default dispatcher inside the polling loop.
    etaStateLiveData.postValue(Pair(recalculatedTta, recalculatedDistance))
  }


  /**
   * The route's points from its "lat,lng" pairs (separated by ';', '|' or spaces); empty when
   * [road] holds no pairs (the server may send only a length, like "5.0 km").
   */
  private fun parseRoutePoints(road: String?): List<Location> {
    // Every signed decimal in the text is taken in order, whatever separates them.
    val numbers = Regex("-?\\d+(?:\\.\\d+)?").findAll(road.orEmpty()).map { it.value.toDouble() }.toList()
    // Needs at least two pairs and an even count: "55.75,37.61;55.76,37.62" gives 4 numbers and
    // two points, while "5.0 km" gives one number and an empty list.
    if (numbers.size < 4 || numbers.size % 2 != 0) return emptyList()
    return numbers.chunked(2).map { (lat, lng) ->
      Location("route").apply {
        latitude = lat
        longitude = lng
      }
    }
  }


  /**
   * Null when the ticket types are unavailable or none has the key [type].
   */
  private suspend fun findTicketType(type: String): KeyValue? =
      ticketsInteractor.getTicketTypes()?.find { it.key == type }


  /**
   * Used by updateButtons: a trip already in the repository's id list does not get the
   * destination-address prompt.
   */
  private fun isCurrentTripListed() = tripRepository.getTripIds().contains(currentTrip.id)


  /**
   * Publishes what the screen shows besides the trip itself: its pending dialogs (the service
   * buttons) and the trip for the observers of [tripLive].
   */
  private fun applyTrip(trip: OrderStatus) {
    // Parsed once and posted to both the service buttons and the dialog list; postValue makes this
    // callable from any thread.
    val pending = pendingDialogsOf(trip)
    servicesList.postValue(pending)
    dialogs.postValue(pending)
    tripLive.postValue(trip)
  }

  /** Refreshes the server settings once the trip is shown, when they are not loaded yet. */
  private fun updateSettingsIfNeeded() {
    // A failed fetch is swallowed by runCatching; the settings stay null, so the next handled trip
    // tries again.
    if (authInteractor.getTrackingData() == null) {
      launch(Dispatchers.IO) { runCatching { authInteractor.fetchTrackingData() } }
    }
  }


  /**
   * [force] comes from updateCurrentTrip and is passed into TripState together with the previous
   * trip [old].
   */
  private fun handleTrip(old: OrderStatus?, new: OrderStatus, force: Boolean) {
    // The placeholder id means there is no trip to show, so the screen is dismissed; setValue
    // relies on the main thread given by setTrip.
    if (new.id == -1L) {
      dismissEvent.value = Unit
      return
    }
    // A trip that is neither finished nor active also reports that no trip is active, but is still
    // shown below.
    if (!new.isFinished && !new.isActive) noActiveTripEvent.value = Unit
    applyTrip(new)
    // Analytics are sent on every handled update, not only on the first one.
    tripAnalytics.onOrderCardClick(new)
    launch {
      currentTripLiveData.value = new
      startUpdateRemainingDistanceAndTtaIfNeeded(new)
      // Courier mode needs the network state's courier flag and either an unfinished trip or
      // isFeatureTimeoutD.
      val isCourier = authInteractor.getNetworkState()?.isCourier == true &&
          (!new.isFinished || new.isFeatureTimeoutD)

      // An empty id when the server settings are not loaded yet.
      val uniqueId = authInteractor.getTrackingData()?.uniqueid ?: ""

      val isNewCourier = getSelectedRoute()?.isCourierNew == true

      val isFavorite = favoritesInteractor.getFavoriteInfo(new) != null

      // The new speed-up panel needs an entered trip whose speed search expired, and the remote
      // flag "speedSearchNewPanel" (default false).
      val isSpeedSearchPanelVisible = new.isEntered &&
          new.isSpeedSearchExpired &&
          getBooleanFromRemoteConfigUseCase["speedSearchNewPanel", false]

      driverState.value = TripState(new, old, force, isCourier, uniqueId, isNewCourier, isFavorite, isSpeedSearchPanelVisible)
      updateSettingsIfNeeded()
      if (new.isSearchingDriver) {
        // While a driver is being searched and none is assigned, the first route point is pulsed
        // when the remote flag is on; every other case clears the marker.
        if (new.driver.isNullOrBlank() && getBooleanFromRemoteConfigUseCase["pulseFirstMarkerRouteWhenSearchingDriver", false])
          driverLocation.value = new.routeEx.getOrNull(0)?.location
        else
          driverLocation.value = null
      }
      else driverLocation.value = null
      // Read right after updateSettingsIfNeeded only launched its fetch, so it may still be false
      // on this pass and true on a later one.
      isAuthLoaded.value = authInteractor.getTrackingData() != null
    }
  }


  private val loadingStateLive: LiveData<Boolean> = MutableLiveData()


  private val clientCallLive: LiveData<Triple<Long, String, Boolean>> = MutableLiveData()

  private val toastLive: LiveData<String> = toastEvent

  private val refreshLive: LiveData<Unit> = refreshEvent


  private val canCancelLive: LiveData<Boolean> = MutableLiveData()


  private val cancelReasonsLive = MutableLiveData<CancelReason>()


  private val actionEvent = SingleLiveEvent<PenaltyInfo>()

  private val actionLive: LiveData<PenaltyInfo> = actionEvent


  private val servicesList = SingleLiveEvent<List<PendingDialogData>>()


  private val orderLive = MutableLiveData<TrackOrder>()


  private val statusTextLiveData = MutableLiveData<String>()

  private val cancelDoneEventLive: LiveData<Unit> = cancelDoneEvent


  private val addressPairEvent = SingleLiveEvent<Pair<String?, String?>>()


  private val flagEvent = SingleLiveEvent<Boolean>()

  private val flagLive: LiveData<Boolean> = flagEvent

  private val messageLive: LiveData<String> = messageText


  private val tripStringsEvent = SingleLiveEvent<Triple<Long, String, String>>()

  private val etaStateLive: LiveData<Pair<Int, Float>> = etaState

  private val isLoadingLive2: LiveData<Boolean> = isSaving


  // Only the most recent action of this kind is handled
  internal suspend fun handleActions(actions: List<OrderAction>) {

    // Only the last cancel-notification action of the list is used; without one, null is passed
    // and the dialog is hidden.
    updateCancelTripDialog(actions.lastOrNull { it is OrderAction.CancelNotificationAction } as? OrderAction.CancelNotificationAction)
  }


  /** The tariff the current trip was ordered with, as the trip screen reads it. */
  private class SelectedRoute(val tariff: Tariff) {
    /**
     * Read from the tariff each time; getSelectedRoute builds a new wrapper on every call.
     */
    val isCourierNew: Boolean get() = tariff.isCourierNew()
    val routeMeta get() = tariff.routeMeta
  }

  /**
   * Null when tariffsInteractor finds no tariff for the trip's tariffs.
   */
  private fun getSelectedRoute(): SelectedRoute? =
    tariffsInteractor.findTariff(currentTrip.tariffs)?.let { SelectedRoute(it) }


  private fun getClientName(): String? {

    // Only trips with an isCourierNew tariff show the client as "name, formatted phone"; a blank
    // name or phone gives null.
    if (getSelectedRoute()?.isCourierNew != true) return null
    val clientInfo = currentTrip.getDeliveryInfo() ?: return null
    val name = clientInfo.getName()
    val phone = clientInfo.getPhone()
    return if (name.isNullOrBlank() || phone.isNullOrBlank()) null
    else "$name, ${phoneInteractor.getPhoneFormatter().formatPhone(phone)}"
  }


  /**
   * True only when the settings list at least one field and every field's code is
   * "after_create_order" or "everywhere", the session is ready, the trip is entered and no driver
   * is assigned; missing or empty fields give false.
   */
  private fun isPhoneHidden(): Boolean {

    val fields = authInteractor.getTrackingData()?.getFields()?.takeIf { it.isNotEmpty() }
    val show = fields?.all { it.code == "after_create_order" || it.code == "everywhere" }
      ?: false

    return show && authInteractor.isReady() && currentTrip.isEnteredStatus() && currentTrip.driver.isNullOrBlank()
  }


  private fun getDriverName(): String? {

    // Same rule as getClientName, read from the driver's name and phone in the delivery info.
    if (getSelectedRoute()?.isCourierNew != true) return null
    val driverInfo = currentTrip.getDeliveryInfo() ?: return null
    val name = driverInfo.getDriverName()
    val phone = driverInfo.getDriverPhone()
    return if (name.isNullOrBlank() || phone.isNullOrBlank()) null
    else "$name, ${phoneInteractor.getPhoneFormatter().formatPhone(phone)}"
  }


  private fun isCallBlocked(): Boolean {

    // The tariff's currency list is matched by index with the route: any enabled currency whose
    // extra is available at an empty route point gives true.
    val currencies = getSelectedRoute()?.routeMeta?.getCurrencies()
    val isAvailable = currencies?.let { list ->
      run search@{
        list.forEachIndexed { index, currency ->
          if (currency.isEnabled() && currency.extra?.isAvailable() == true && currentTrip.isRouteEmptyAt(index)) {
            return@search true
          }
        }
        // A non-null but empty currency list ends here with false and does not fall back to the
        // courier check.
        false
      }
    }
    // Used when the tariff gives no currency list
    val isCourier = currentTrip.isRouteEmptyAt(0) && authInteractor.getNetworkState()?.isCourier == true
    // Nothing applies unless the trip is in entered status.
    return currentTrip.isEnteredStatus() && (isAvailable ?: isCourier)
  }


  private fun reloadTrip(silent: Boolean) {

    // Only a silent reload may ask the repository to load from the server, and only when it is not
    // synced; reload(true) therefore reads what the repository already holds.
    val shouldLoad = silent && !tripRepository.isSynced()
    launch(Dispatchers.IO) {

      // A loaded object that is not an OrderStatus counts as no trip.
      var trip = tripRepository.getTrip(getTrip().id, shouldLoad)
        ?.let { runCatching { it as? OrderStatus }.getOrNull() }
      if (shouldLoad && trip == null) {

        // When a requested load brought nothing, the trip summary is tried before giving up.
        trip = tripRepository.getTripSummary(getTrip().id)
          ?.let { runCatching { it as? OrderStatus }.getOrNull() }
      }
      if (trip != null) {
        setTrip(trip)
      } else {

        // Neither source has the trip, so the screen is dismissed; postValue because this runs on
        // IO.
        dismissEvent.postValue(Unit)
      }
    }
  }


  private fun saveDetails(trip: TrackOrder) {

    launch {
      // Stored under the current trip's id at the time the coroutine runs.
      tripRepository.saveTripDetails(getTrip().id, trip)
    }
  }


  /**
   * A trip without an account passes 0; a null trip passes nulls for both lookups.
   */
  private fun paymentMethodFor(trip: OrderStatus?): PaymentMethod? =
    paymentsInteractor.getPaymentMethodById(trip?.getAccountOrZero(), trip?.paymentType)


  private suspend fun saveOrder(trip: OrderStatus?): SuccessMessageResponse? {

    // A null trip gives a null result with no request and no message.
    val result = trip?.let { trip ->
      val params = trip.toRequestParams(paymentMethodFor(trip))
      val result =
        if (UiUtils.isFlagEnabled(getBooleanFromRemoteConfigUseCase))
          tripRepository.updateTrip(trip.id, params)
        else tripRepository.editTrip(trip.id, params)
      result
    }

    // On failure only a non-blank server message is shown; the result is returned either way.
    if (result?.success != true) {
      val message = result?.message
      if (!message.isNullOrBlank()) {
        toastEvent.postValue(message)
      }
    }
    return result
  }

  private val loading: LiveData<Boolean> = MutableLiveData()

  private val isTripFinishedLive: LiveData<Boolean> = MutableLiveData()

  private val stringEvent: SingleLiveEvent<String> = SingleLiveEvent()
  /** The server's message after an action (speed-up, offer, favourite) that the screen shows. */
  val actionMessage: LiveData<String> = stringEvent

  val loadingState: LiveData<Unit> = MutableLiveData()


  val hasOffers: LiveData<Boolean> = MutableLiveData()

  private val tripIdEvent: SingleLiveEvent<Long> = SingleLiveEvent()

  private val errorLive: LiveData<Exception> = MutableLiveData()

  private val driverInfoLive: MutableLiveData<DriverInfo> = MutableLiveData()

  private val driverInfo: LiveData<DriverInfo> = MutableLiveData()

  private val finishLive: LiveData<Unit> = MutableLiveData()

  private val cancelPenaltyLive: SingleLiveEvent<PenaltyInfo> = SingleLiveEvent()

  private val intentEvent: SingleLiveEvent<Triple<Boolean, String, Pair<String, Intent>?>> = SingleLiveEvent()

  private val intent: LiveData<Triple<Boolean, String, Pair<String, Intent>?>> = MutableLiveData()

  val tripUpdate: LiveData<Pair<Long, Boolean>> = MutableLiveData()


  private fun sendReview(isPositive: Boolean) {
    launch {
      isLoading.postValue(true)
      val uri = tripRepository.reviewTrip(currentTrip.id, isPositive)
      isLoading.postValue(false)
      // A successful positive review offers to write to support; a successful negative one posts
      // nothing, and a failure posts the server message, which may be null.
      if (uri != null && uri.success) {
        if (isPositive) ticketEvent.postValue(Unit)
      } else {
        toastEvent.postValue(uri?.message)
      }
    }
  }


  fun setBrariTix(pointIndex: Int, brariTix: String) {
    launch {
      // Works on the repository's copy of the trip rather than currentTrip, and edits a clone of
      // it before saving.
      val trip = tripRepository.getTrip(currentTrip.id)
      if (trip != null) {
        runCatching { trip as? OrderStatus }.getOrNull()
          ?.clone()
          ?.also {
            // An index outside the route sets nothing, but the clone is still saved.
            val path = it.routeEx.getOrNull(pointIndex)
            path?.setBrariTix(brariTix)
          }
          ?.also { saveOrder(it) }
      }
    }
  }


  fun setServices(services: List<Option>) {
    launch {
      isLoading.postValue(true)
      val response = tripRepository.updateServices(currentTrip.id, services.toMutableList())
      // Any response, successful or not, shows its message and reloads the trip silently to pick
      // up the new services.
      if (response != null) {
        toastEvent.postValue(response.message)
        reloadTrip(true)
      } else {
        cancelReasonsLive.postValue(null)
      }
      // The loader is cleared on both paths.
      isLoading.postValue(false)
    }
  }


  /** The server asks for profile fields that must be filled ("strict"). */
  private fun isProfileFieldsRequired(): Boolean =
    authInteractor.getTrackingData()?.getFields()?.any { it.getMode() == "strict" } == true


  fun updateButtons(context: Context) {
    // While the server asks for strict profile fields, only the prompt to fill them is shown and
    // no panel state is posted.
    if (isProfileFieldsRequired()) {
      // true only when there are fields and every one of them has the code "everywhere"
      val everywhere =
        authInteractor.getTrackingData()?.fields
          ?.takeIf { it.isNotEmpty() }
          ?.all { it.code == "everywhere" } ?: false
      val message =
        if (everywhere) context.getString(R.string.SpecifyProfileFields2)
        else context.getString(R.string.SpecifyProfileFields)
      toastEvent.postValue(message)
    } else {
      // The review panel is offered once per view model: after submitRating adds "ReviewPanel" it
      // is not offered again.
      if (currentTrip.isAllowReview && !handledKeys.contains("ReviewPanel")) {
        isBlockedEvent.postValue(true)
      }

      val trackingData = authInteractor.getTrackingData()
      val spans = trackingData?.alertLevels
      // The header is the server's alert text for the trip; a non-blank one also allows an action
      // intent (needScroll).
      var (header, needScroll) =
        if (spans != null) {
          val res = AlertLevels.getMessage(context, currentTrip, spans)
          Pair(res, !res.isBlank())
        } else {
          Pair("", false)
        }

      if (currentTrip.isWaitingForClientOrMisDo) {
        if (currentTrip.waitingDeadline > 0L) {
          // Deadline times 1000 minus getLastUpdate: a deadline of 1000 and a last update of
          // 900000 give 100000; a last update of 0 gives 0.
          val max =
            authInteractor.getLastUpdate().let { lastUpdate ->
              if (lastUpdate != 0L) {
                currentTrip.waitingDeadline * 1000L - lastUpdate
              } else {
                0L
              }
            }
          header = AlertLevels.getWaitingMessage(context, max)
        } else {
          // Without a deadline the wait status comes first, separated by a blank line:
          // "status\n\nheader"; if either is blank only the other is used.
          val waitingStatus = currentTrip.waitStatus ?: ""
          header =
            if (header.isBlank()) waitingStatus
            else if (waitingStatus.isBlank()) header
            else "$waitingStatus\n\n$header"
        }
        // A waiting trip never gets the action intent.
        needScroll = false
      }

      // The alert is shown only when its text is non-blank, the trip is open and that exact
      // text is not in handledKeys; otherwise the event carries an empty header and no
      // intent.
      val show: Boolean
      val contentPair: Pair<String, Intent>?
      if (!header.isBlank() &&
        !currentTrip.isClosed &&
        !handledKeys.contains(header)
      ) {
        show = true
        contentPair =
          spans?.let {
            if (needScroll) AlertLevels.getAction(context, currentTrip, it) else null
          }
      } else {
        show = false
        header = ""
        contentPair = null
      }

      intentEvent.postValue(Triple(show, header, contentPair))

      // The destination prompt needs the trip's isAddEndPointPrompt, a trip that is not in the
      // repository's id list, and no earlier dismissal ("DestAddressPanel").
      val showButton =
        currentTrip.isAddEndPointPrompt &&
          !isCurrentTripListed() &&
          !handledKeys.contains("DestAddressPanel")

      isAvailableEvent.postValue(showButton)
    }
  }


  suspend fun speedUpSearchConfirm(mode: SpeedUpMode, additionalData: Any?) {
    isLoading.postValue(true)
    val response: SuccessMessageResponse? =
      serverApi.updateOrderOption(
        currentTrip.id,
        mode.code,
        additionalData as? Int,
      )

    isLoading.postValue(false)
    // A failed or missing response shows the server message, or an empty string when there is
    // none; success posts nothing.
    if (response?.success != true) stringEvent.postValue(response?.message ?: "")
  }


  /**
   * Starts following the trip: picture, auction and trip updates, then reloads it (with the
   * loader when [forceReload]). A closed trip only gets picture updates.
   */
  fun reload(forceReload: Boolean) {
    // Picture updates are followed even for a closed trip, so the driver photo can still appear.
    pictureCache.addListener(this)
    if (currentTrip.isClosed) {
      return
    }

    auctionInteractor.addListener(this)
    tripRepository.addTripsUpdatesObserver(this)
    // The silent flag is the inverse of forceReload; see reloadTrip for when loading is requested.
    reloadTrip(!forceReload)
  }

  /** A picture (the driver's photo) arrived: the trip is shown again with it. */
  override fun onUpdate() {
    // The same object is passed again, so updateCurrentTrip only re-handles it when isTripChanged
    // reports a change or the trip is the placeholder.
    setTrip(currentTrip)
  }


  /**
   * Removes every listener reload adds; init's trips observer is the same registration as
   * reload's.
   */
  fun stopListening() {
    pictureCache.removeListener(this)
    auctionInteractor.removeListener(this)
    tripRepository.removeTripsUpdatesObserver(this)
  }


  fun selectCancelReason(type: KeyValue) {
    // Reason "6" on a trip in timeout B or C is confirmed first unless confirmCancel already
    // marked the trip; after confirmCancel the second call goes straight to loadingEvent.
    if (type.key == "6" &&
        !cancelRepository.isCancelled(currentTrip.id) &&
        (currentTrip.isFeatureTimeoutB || currentTrip.isFeatureTimeoutC)
    ) {
      cancelEvent.postValue(Triple(currentTrip.id, true, false))
    } else {
      // Every other case passes the reason on as (trip id, reason).
      loadingEvent.postValue(currentTrip.id to type)
    }
  }


  /** The cancel asked once more ([cancel]) was confirmed: the trip is noted as gone through, then cancelled with [reason]. */
  fun confirmCancel(tripId: Long, reason: KeyValue) {
    cancelRepository.setCancelled(tripId)
    selectCancelReason(reason)
  }


  private var cachedTripId: Long? = null

  private val driverLive: MutableLiveData<DriverInfo> = MutableLiveData()


  private val rateEvent: SingleLiveEvent<Pair<Long, Boolean>> = SingleLiveEvent()

  private var cancelReasonsJob: Job? = null

  private var callToJob: Job? = null


  fun acceptOffer(offerId: String) {
    launch {
      // Analytics get the offer count from before the request.
      tripAnalytics.onAcceptOffer(auctionInteractor.getOffers().size)
      val response = auctionInteractor.acceptOffer(getTrip().id, offerId)
      // Offers are refreshed only on success; the server message, or null without a response, is
      // posted either way.
      if (response != null && response.success) {
        offersLive.postValue(auctionInteractor.getOffers())
      }
      stringEvent.postValue(response?.message)
    }
  }




  fun resetCancel() {
    // Clears the confirmation mark, so the next reason "6" is confirmed again.
    cancelRepository.reset(currentTrip.id)
  }


  fun addWaitTime() {
    // Kept in firstDialogJob so the extend-wait dialog stays hidden while the request runs;
    // success posts closeEvent.
    firstDialogJob = launch {
      val response = tripRepository.addWaitTime(getTrip().id)
      if (response != null && response.success) {
        closeEvent.postValue(Unit)
      }
    }
  }


  fun getMessageText(): LiveData<String> = messageText


  fun submitRating(like: Boolean) {
    tripAnalytics.onRate(like)
    // When the settings hold review options for this side, the options panel is opened with (trip
    // id, like) and the review panel is marked handled; with none, the review is sent at once.
    if (!isCurrentListEmpty(like)) {
      addHandledTag("ReviewPanel")
      isBlockedEvent.postValue(false)
      rateEvent.postValue(currentTrip.id to like)
      tripAnalytics.onReviewPanelShown()
    } else {
      sendReview(like)
    }
  }


  /** The trip's price calculated with the preferred payment method (calculateTripBro). */
  private val driverLiveData = MutableLiveData<com.priravik.priravik.struct.CalculateResponse?>()
  val calculation: LiveData<com.priravik.priravik.struct.CalculateResponse?> get() = driverLiveData


  fun calculateTripBro() {
    // The previous calculation is cancelled so that only the latest result is posted.
    calculateBroJob?.cancel()
    calculateBroJob = launch {
      //Предварительно рассчитываем поездку со способом оплаты по умолчанию
      val orPreferredPaymentMethod =
        paymentsInteractor.getPreferredPaymentMethod(getTrip().paymentMethodId, getTrip().paymentType)
      val body = getTrip().toRequestParams(orPreferredPaymentMethod)
      val response = calculateInteractor.calculate(getTrip().id, body)
      // A null response is posted as well, clearing the previous calculation.
      driverLiveData.postValue(response)
    }
  }




  fun tryToShowCancelReasons(offersCount: Int) {
    isCallEnabled.postValue(true)
    tripAnalytics.onCancelClick(currentTrip.id, offersCount, currentTrip.auctionButton != null)
    // The penalty is looked up only when the trip lists cancel aftereffects and the remote flag
    // "showCancelOrderPenaltyInfo" (default false) is on; otherwise null is posted at once.
    if (
      currentTrip.orderCancelAftereffect.isNullOrEmpty().not() &&
      getBooleanFromRemoteConfigUseCase.isEnabled("showCancelOrderPenaltyInfo", false)
    ) {
      launch {
        // A failed or unsuccessful request counts as no penalty.
        val penalty = runCatching { serverApi.getPenalty(getTrip().id) }.getOrNull()?.takeIf { it.success }
        isCallEnabled.postValue(false)
        actionEvent.postValue(penalty)
      }
    } else {
      isCallEnabled.postValue(false)
      actionEvent.postValue(null)
    }
  }


  fun callTo(typeContact: String, typeMethod: String) {
    launch {
      val response = tripRepository.callTo(getTrip().id, typeContact, typeMethod)
      // Posts the server message, or null without a response.
      messageEvent.postValue(response?.message)
    }
  }


  fun getCanCancel(): LiveData<Boolean> {
    return canCancel2
  }



  /**
   * Shows a tag at most maxShowCount times: with 2, the first two calls return true and increment,
   * and the third returns false; 0 always returns false.
   */
  fun tryShowTag(tag: String, maxShowCount: Int) =
    if (showDialogsRepository.getCount(tag) >= maxShowCount) false else {
      showDialogsRepository.increment(tag)
      true
    }


  fun getCloseEvent(): LiveData<Unit> = closeEvent2


  /**
   * A null dialog counts as not default, since its type is then null.
   */
  fun isNotDefaultDialog(dialog: PendingDialogData?) = dialog?.type != "default"


  fun getDialogs(): LiveData<List<PendingDialogData>> {
    return dialogs
  }


  fun cancelTrip(reason: KeyValue?) {
    // A cancel already running is cancelled first, so at most one request's result is posted.
    cancelJob?.cancel()
    cancelJob = launch {
      // The number of price offers currently held for the auction.
      val priceOffersCount = auctionInteractor.getOffers().size
      tripAnalytics.onCancelConfirm(
        getTrip().isAuctionInProgress,
        priceOffersCount,
        getTrip().auctionButton != null
      )
      val response = tripRepository.cancelTrip(
        getTrip().id,
        getTrip().orderKey,
        reason ?: KeyValue("80", "")
      )
      isCancelling.postValue(false)
      when {
        response != null -> {
          tripAnalytics.onCancelResult(
            response.success,
            getTrip().id,
            servicesList.value?.size ?: 0,
            getTrip().auctionButton != null
          )
          val message = response.message
          // A response with a blank message, even a successful one, posts no cancel result.
          if (!message.isNullOrBlank()) {
            cancelResultMessage.postValue(message)
          }
        }

        else -> {
          // A missing response is reported as an error with a null message.
          tripAnalytics.onCancelError()
          cancelResultMessage.postValue(null)
        }
      }
    }
  }




  fun sharePrice(price: String, context: Context) {
    launch {
      changeTripPriceBroCoroutine(price, this@TripViewModel, context)
    }
  }


  fun getIsRatingEnabled(): LiveData<Boolean> = isLoadingLive2


  private val isTripFinishedEventLive: LiveData<Boolean> = MutableLiveData()

  /**
   * These getters return the same LiveData objects as other fields under other names; observers of
   * either name get the same values.
   */
  val isRequiredRateLive: LiveData<Boolean> get() = isTripFinishedEventLive

  val callToDialogLive: LiveData<Triple<Long, String?, Boolean>> get() = clientCallEvent

  val orderUpdatedLive: LiveData<Unit> get() = finishLive

  val offersReloadLive: LiveData<Unit> get() = offersUpdatedLive


  private val routeEvent: SingleLiveEvent<Ticket> = SingleLiveEvent()
  val ticketRoute: LiveData<Ticket> get() = routeEvent

  val squareEvent: SingleLiveEvent<Pair<Long, KeyValue?>> get() = loadingEvent

  val orderLiveDataLive: LiveData<TrackOrder> get() = orderLiveData

  val addressesEvent: LiveData<Pair<String?, String?>> get() = addressEvent


  private val addressLive: LiveData<Pair<String, String>> = MutableLiveData()

  val itemsLive: LiveData<List<Offer>> get() = offers

  val feedbackLive: LiveData<OrderPreview> get() = feedbackData

  val cancelSuccessCodeLive: LiveData<Unit> get() = cancelDoneEventLive

  private val booleanStateLive: LiveData<Boolean> = MutableLiveData()

  val cancelMessageEvent: LiveData<Pair<Long, Boolean>?> get() = cancelMessageLive


  fun requestAddresses() {
    // Nothing is posted when the trip's point has no address; a missing description becomes an
    // empty string, and setValue requires the main thread.
    val address = currentTrip.getPoint()?.getAddress()
    if (address != null) {
      addressEvent.value = Pair(address, currentTrip.getAddressDescription() ?: "")
    }
  }


  fun getTripStatus(): Int {
    // A missing or non-numeric status gives 0.
    return currentTrip.getStatus()?.toIntOrNull() ?: 0
  }


  fun findTicketTypeLiveTariff(): TariffInfo? {
    val infos: List<TariffInfo> = tariffsInteractor.getTariffsByIds(currentTrip.getTariffs())
    // The first tariff info for the trip's tariffs, or null when none is found.
    return if (!infos.isEmpty()) infos.get(0) else null
  }


  /** The favorite already saved for [trip], if any. */
  private suspend fun FavoritesInteractor.saveTrip(trip: OrderStatus): Template? = getFavoriteForTrip(trip)

  /** After a save the cached favorites are stale: they are loaded again on the next read. */
  private suspend fun FavoritesInteractor.setSynced(synced: Boolean) {
    // Only true clears the cache; false does nothing.
    if (synced) clearFavoritesCache()
  }

  /** What the server stores for the favorite. */
  private fun Template.getProfile(): MetaHolder = extras


  fun createFavorite(tripName: String?, tariffs: ArrayList<Tariff?>?, deliveryInfo: DeliveryInfo?) {
    // The pair in buttonStates is (true, true) while saving, (true, false) after success and
    // (false, false) after a failure or any exception caught by this handler.
    launch(Dispatchers.IO + CoroutineExceptionHandler { _, _ ->
      buttonStates.postValue(Pair(false, false))
    }) {
      buttonStates.postValue(Pair(true, true))
      delay(500)

      val trip = currentTrip.clone()
      // Tariffs are reduced to their class ids, with null tariffs dropped.
      trip.setTariffs(tariffs?.mapNotNullTo(ArrayList()) { it?.classId })
      trip.setDeliveryInfo(deliveryInfo)

      // An existing favourite for the trip is updated in place (name, services of every given
      // tariff, delivery info) instead of creating another one.
      val savedTrip: Template? = favoritesInteractor.saveTrip(trip)
      if (savedTrip != null) {
        savedTrip.name = tripName
        savedTrip.setServices(tariffs?.flatMap { it?.getServices().orEmpty() })
        savedTrip.setDeliveryInfo(deliveryInfo)
      }

      var template = savedTrip
      if (template == null) {
        // With no existing favourite, a template is built from the clone and named only when a
        // non-blank name was given.
        template = trip.createTemplate()
        if (!tripName.isNullOrBlank()) {
          template.name = tripName
        }
      }

      val response = favoritesInteractor.addFavorite(template.getProfile())
      if (response?.success == true) {
        // A successful save clears the favourites cache, so the lookup below reads fresh data.
        favoritesInteractor.setSynced(true)
      }

      if (response == null || !response.success) {
        buttonStates.postValue(Pair(false, false))
        stringEvent.postValue(response?.message)
      } else {
        buttonStates.postValue(Pair(true, false))
        // A newly created favorite without a given name gets a generated one
        if (savedTrip == null && tripName.isNullOrBlank()) {
          // The favourite just saved is looked up again to build its generated name; the server
          // message and that name are posted together.
          val saved: Template? = favoritesInteractor.saveTrip(trip)
          saved?.buildName()
          addressPairEvent.postValue(Pair(response.message, saved?.name))
        }
      }
    }
  }


  /** The current trip's pending dialogs (the server sends them as JSON objects). */
  private fun pendingDialogs(): List<PendingDialogData> = pendingDialogsOf(currentTrip)

  private fun pendingDialogsOf(trip: OrderStatus): List<PendingDialogData> {
    // A new Gson instance on each call; each raw dialog is turned into a JSON tree and read back
    // as PendingDialogData.
    val gson = com.google.gson.Gson()
    return trip.getPendingDialogs().mapNotNull {
      // Entries that fail to convert are dropped instead of failing the whole list.
      runCatching { gson.fromJson(gson.toJsonTree(it), PendingDialogData::class.java) }.getOrNull()
    }
  }


  fun findSpeedUpSearch(): PendingDialogData? {
    // The first pending dialog with code "SPEED_UP_SEARCH", or null when there is none.
    return pendingDialogs()
      .firstOrNull { it.code == "SPEED_UP_SEARCH" }
  }


  fun createTicketOrOpenExists() {
    launch {
      isLoading.postValue(true)
      // A null answer counts as no tickets for the trip.
      val tickets = ticketsInteractor.getTicketsForTrip(currentTrip.id) ?: emptyList()
      // One ticket is opened directly; several open the trip's ticket list.
      if (tickets.isNotEmpty()) {
        if (tickets.size == 1) {
          routeEvent.postValue(tickets.first())
          isLoading.postValue(false)
        } else {
          orderIdEvent.postValue(currentTrip.id)
          isLoading.postValue(false)
        }
      } else {
        val availableTickets = ticketsInteractor.getTickets()
        // A new ticket of type "6" is offered only when getTickets returns a non-empty list;
        // otherwise only the loader is cleared.
        if (!availableTickets.isNullOrEmpty()) {
          createTicketEvent.postValue(findTicketType("6"))
        }
        isLoading.postValue(false)
      }
    }
  }


  suspend fun getSpeedUpSearchDataset(): ResponseStruct? {
    // Null unless the trip is entered and the remote flag "speedSearchNewPanel" (default false) is
    // on.
    if (!currentTrip.isEntered() || !getBooleanFromRemoteConfigUseCase.getBoolean("speedSearchNewPanel", false)) {
      return null
    }
    val response = serverApi.getTripDetails(currentTrip.id)
    if (response != null) {
      // The response is tagged with the trip id and the category code of the trip's first tariff,
      // which is null when no category is found.
      response.setTripId(currentTrip.id)
      val tariffInfos = tariffsInteractor.getCategory(currentTrip.getTariffs()?.firstOrNull())
      response.setCategoryName(tariffInfos?.code)
    }
    return response
  }


  fun declineOffer(offerId: String) {
    launch {
      // Analytics get the offer count from before the rejection.
      tripAnalytics.onOffersCountChanged(auctionInteractor.getOffers().size)
      val response = auctionInteractor.rejectOffer(currentTrip.id, offerId)
      if (response != null && response.success) {
        offersLive.postValue(auctionInteractor.getOffers())
      }
      stringEvent.postValue(response?.message)
    }
  }


  override fun onDeeplinkResult() {
    // Re-posts the auction's current offers.
    offersLive.postValue(auctionInteractor.getOffers())
  }


  fun addHandledTag(tag: String) {
    handledKeys.add(tag)
  }


  /**
   * The job of the latest init call, also returned to its caller.
   */
  private var initJob: Job? = null
  /**
   * Set by init from the cached details' getDriverBearing, and only when the trip came from the
   * cache.
   */
  internal var lastRouteDistance: Double? = null


  /**
   * 0 until init runs; -1 means no trip could be found.
   */
  internal var tripId = 0L




  val title: LiveData<String> = MutableLiveData()

  val buttonStatesLive: LiveData<Pair<Boolean, Boolean>> = buttonStates

  private val export: LiveData<Triple<Boolean, String, Pair<String, Intent>>> = MutableLiveData()

  val pendingUpdate: LiveData<Triple<Long, String, String>> = MutableLiveData()


  fun editTrip(phone: String?, callback: Boolean) {
    launch(Dispatchers.IO) {
      // Remembered for editTripComplete, which switches back to it.
      cityBeforeEdit = authInteractor.getCity()
      val city = cityBeforeEdit
      // Same city: the edit event is posted at once without a loader.
      if (city != null && currentTrip.cityId == city.id) {
        tripRatingEvent.postValue(Triple(currentTrip.id, phone, callback))
        return@launch
      }
      isSaving.postValue(true)
      // The trip belongs to another city: switch to it before editing
      authInteractor.loadCity(currentTrip.cityId).invokeOnCompletion {
        isSaving.postValue(false)
        tripRatingEvent.postValue(Triple(currentTrip.id, phone, callback))
      }
    }
  }


  suspend fun loadTripDetails(): TrackOrder? {
    return tripRepository.loadTripDetails(currentTrip.id)
  }


  fun editTripComplete(skipCityRestore: Boolean) {
    launch {
      val selectedCity = authInteractor.getCity()
      // Skipping the restore, or a city whose id matches the one from before editing (both null
      // included), finishes at once.
      if (skipCityRestore) {
        finishEditing(true)
        return@launch
      }
      if (selectedCity?.id == cityBeforeEdit?.id) {
        finishEditing(true)
        return@launch
      }
      isSaving.postValue(true)
      // Restore the city that was selected before editing started
      authInteractor.changeCity(cityBeforeEdit).invokeOnCompletion {
        isSaving.postValue(false)
        finishEditing(true)
      }
    }
  }


  /**
   * Editing is over: the trip is reloaded so the screen shows the saved changes.
   */
  private fun finishEditing(reload: Boolean) {
    // A silent reload; false does nothing.
    if (reload) reloadTrip(true)
  }

  /** Marks the offer [offerId] (one of the current auction offers) as the chosen one. */
  fun selectOffer(offerId: String) {
    // An id not among the current offers submits nothing.
    auctionInteractor.getOffers().firstOrNull { it.id == offerId }?.let { auctionInteractor.submitOffer(it) }
  }


  fun handleServiceButtonClick(dialog: PendingDialogData, context: Context): Boolean {
    // Only the client-out dialog is handled here (code matched ignoring case) and returns
    // true; every other dialog is opened through the handler and returns false.
    if (TripAction.IamOutAction.iamOutCode.equals(dialog.code, ignoreCase = true)) {
      launch {
        isSaving.postValue(true)
        // Short pause while the saving indicator is shown before the action is sent.
        delay(500L)
        val sent = tripFieldsHandlerManager.handleAction(
          TripAction.IamOutAction(currentTrip.id, context.getString(R.string.IamAlreadyOut))
        )
        // The confirmation toast appears only when the handler reports the action as sent; the
        // trip is reloaded either way.
        if (sent) {
          toastEvent.postValue(context.getString(R.string.ClientOutSendedToDriver))
        }
        // Reloaded to refresh the service buttons; a null result leaves them unchanged.
        val tripInfo = tripRepository.loadTrip(currentTrip.id)
        if (tripInfo != null) {
          // If the loaded object is not a trip, an empty list is posted and the service list
          // is cleared.
          val loadedTrip = runCatching { tripInfo as? OrderStatus }.getOrNull()
          servicesList.postValue(if (loadedTrip != null) pendingDialogsOf(loadedTrip) else emptyList())
        }
        isSaving.postValue(false)
      }
      return true
    }
    // The trip's first service id, or null, is passed along with the dialog.
    serviceDialogHandler.openService(dialog, currentTrip.id, currentTrip.serviceIds()?.firstOrNull())
    return false
  }


  fun getParticipantName(sender: Boolean): String? {
    // true gives the client's name line, false the driver's; both are null unless the tariff is
    // isCourierNew.
    return if (sender) getClientName() else getDriverName()
  }


  fun init(intent: Intent?): Job {
    return launch {
      // A call without an intent keeps the trip id of an earlier init unless that id is -1; every
      // other call reads the id from the intent.
      tripId = if (intent == null && tripId != -1L) tripId else TripArgs.tripIdFrom(intent)

      if (tripId == -1L) {
        noActiveTripEvent.postValue(Unit)
        // Cancels this coroutine, so the returned Job ends cancelled when no trip id is available.
        cancel()
        return@launch
      }

      // Prefer the cached copy of the trip, load it otherwise
      val cachedTrips = memoryCache.get("Trips")
      // Only OrderStatus entries of the cached list are searched, by id.
      val cachedTrip = (cachedTrips as? List<*>)?.filterIsInstance<OrderStatus>()?.firstOrNull { it.id == tripId }
      val trip = cachedTrip?.let {
        val tripDetails = memoryCache.get("TripDetails") as? Map<*, *>
        lastRouteDistance = (tripDetails?.get(tripId) as? TrackOrder)?.getDriverBearing()
        // A clone of the cached trip is used, together with the cached driver bearing for this id.
        it.clone()
      } ?: withContext(Dispatchers.IO) {
        // Not cached: the trip is loaded on IO; a null or placeholder result ends init below.
        initTripLoadCoroutine(this@TripViewModel)
      }

      if (trip == null || trip.id == -1L) {
        noActiveTripEvent.postValue(Unit)
        cancel()
        return@launch
      }

      // The trip is shown first; later repository updates reload it (onTripsLoaded).
      updateCurrentTrip(trip)
      // Registered only after the first trip is shown, so onTripsLoaded reloads a real trip id.
      tripRepository.addTripsUpdatesObserver(this@TripViewModel)
    }.also { initJob = it }
  }


  private val tripActionEventLive = MutableLiveData<TripAction>()

  private val orderIdEventLive: LiveData<Long> = MutableLiveData()


  val tripInfo2: LiveData<TripAction> = MutableLiveData()


  val favoriteStatus: LiveData<Triple<Long, String, Boolean>> = MutableLiveData()


  fun getTripId(): LiveData<Long> {
    return orderIdEventLive
  }


  fun getUrls(): LiveData<Pair<String, String>> {
    return addressLive
  }


  fun removeTripFromFavorites() {
    // The pair in buttonStates is (true, true) while working and (true, false) after a missing
    // favourite, a failure or an exception caught by this handler.
    launch(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> buttonStates.postValue(true to false) }) {
      buttonStates.postValue(true to true)
      // Short pause before looking the currentTrip up among the favorites
      delay(500L)
      val favorite = favoritesInteractor.findFavorite(currentTrip)
      if (favorite == null) {
        buttonStates.postValue(true to false)
        return@launch
      }
      // A favourite without an id is sent as 0.
      val result = favoritesInteractor.removeFavorites(arrayListOf(favorite.id ?: 0L))

      if (result?.success == true) {
        // Favourites are refreshed only after a successful removal.
        favoritesInteractor.refreshFavorites(true)
      }

      if (result?.success == true) {
        // After a successful removal, the first flag is set from a fresh lookup, so it
        // stays true if the currentTrip is still found among the favorites.
        buttonStates.postValue((favoritesInteractor.findFavorite(currentTrip) != null) to false)
      } else {
        buttonStates.postValue(true to false)
        stringEvent.postValue(result?.message)
      }
    }
  }


  fun saveDestAddress(d: Address?) {
    // A null address does nothing.
    d?.let {
      launch(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> isLoading.postValue(false) }) {
        // Changes go to a clone, so the currentTrip is not touched until the save goes through.
        val modifiedOrder = currentTrip.clone()
        isLoading.postValue(true)
        // The destination is the second point of the route
        val rawRouteList = modifiedOrder.routeEx
        // A route with only a pickup point gets the destination appended as its second point; a
        // longer route has its second point replaced and keeps the rest.
        if (rawRouteList.size > 1) {
          rawRouteList[1] = it
        } else {
          rawRouteList.add(it)
        }
        saveOrder(modifiedOrder)
        // Refreshed from the server whatever saveOrder returned; currentTrip changes only when the
        // refreshed trip comes back through the usual update path.
        tripRepository.refreshOrder(modifiedOrder.id, true)
        setSaving(false)
        isLoading.postValue(false)
      }
    }
  }


  fun saveDriverLocation(driverLocation: Location) {
    // The bearing is stored before the coroutine starts, so it is recorded even when no currentTrip
    // is fetched.
    lastAmount = driverLocation.bearing.toDouble()
    launch {
      // Without tracking details nothing else happens.
      val trackOrder = fetchTrip() ?: return@launch
      trackOrder.driverLat = driverLocation.latitude
      trackOrder.driverLon = driverLocation.longitude
      trackOrder.setDriverBearing(driverLocation.bearing.toDouble())
      // Posts the details to orderLiveData, whose calcRoad updateRemainingDistanceAndTta reads.
      updateTrackOrder(trackOrder)
    }
  }


  private fun setSaving(saving: Boolean) = isSaving.postValue(saving)

  /** The current trip's tracking details (driver position, route). */
  private suspend fun fetchTrip(): TrackOrder? = tripRepository.loadTripDetails(currentTrip.id)

  private fun updateTrackOrder(trackOrder: TrackOrder) {
    (orderLiveData as MutableLiveData).postValue(trackOrder)
  }


  fun publishTrip() {
    // Re-posts the current trip to tripLive without running handleTrip.
    tripLive.postValue(currentTrip)
  }


  fun sendReceipt(email: String) {
    launch {
      val result = tripRepository.sendReceipt(currentTrip.id, email)
      // isDefault is true when the profile email is blank or there is no network state.
      val isDefault = authInteractor.getNetworkState()?.email.isNullOrBlank()
      tripPairState.postValue(result to isDefault)
    }
  }


  fun getFeedbackData(): LiveData<OrderPreview> {
    return feedbackData
  }

  companion object
}
