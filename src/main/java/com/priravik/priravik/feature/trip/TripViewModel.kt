package com.priravik.priravik.feature.trip

import actionlist.ActionItem
import app.analytics.MainScreenAnalytics
import android.content.Intent
import android.location.Location
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.EmailResponse
import com.priravik.priravik.struct.OrderPreview
import com.priravik.priravik.struct.PenaltyInfo
import app.interactor.AuctionInteractor
import app.interactor.DeeplinkCallback
import interactor.FavoritesInteractor
import app.interactor.PaymentMethodRepository
import app.interactor.PhoneProvider
import app.interactor.ProfileApi
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import interactor.TicketsInteractor
import app.interactor.TripActionHandler
import interactor.TripContactsInteractor
import interactor.TripPenaltyInteractor
import interactor.TripsInteractor
import app.interactor.TripsListener
import app.interactor.WebSocketInteractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import links.LinkClickListener
import livedata.SingleLiveEvent
import app.location.LocationCenter
import logging.Logger
import memory.MemoryCache
import app.model.KeyValue
import model.Routing
import app.model.Ticket
import app.order.OrderStatus
import app.order.PendingDialogData
import account.storage.PictureCache
import remoteconfig.GetBooleanFromRemoteConfigUseCase
import remoteconfig.GetIntRemoteConfigUseCase
import app.repository.TagCounter
import state.CancelReasons
import state.TicketData
import state.TripStatusMessage
import app.trip.usecase.GetRemainingTripInfoUseCase
import usecase.GetOrderActionsUseCase

class TripViewModel(
  private val serverApi: PriravikApi,
  private val tripAnalytics: MainScreenAnalytics,
  private val showDialogsRepository: TagCounter,
  private val calculateInteractor: ProfileApi,
  private val webSocketInteractor: WebSocketInteractor,
  private val tripsInteractor: TripsInteractor,
  private val tripPenaltyInteractor: TripPenaltyInteractor,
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
  private val getOrderActionsUseCase: GetOrderActionsUseCase
) :
  BaseViewModel(),
  DeeplinkCallback,
  LinkClickListener,
  TripsListener {
  /**
   * This keeps keys in insertion order and holds each key once.
   */
  private val handledKeys: MutableSet<String> = LinkedHashSet()
  /**
   * This stays null until the first trip update has been handled.
   */
  private var lastElapsedRealtime: Long? = null

  // Placeholder trip until the first real one arrives
  private var currentTrip: OrderStatus = OrderStatus(-1L)

  /**
   * Each job reference lets a running task be checked or replaced instead of started twice.
   */
  private var firstDialogJob: Job? = null
  private var cancelJob: Job? = null
  private var statusJob: Job? = null
  private var updateJob: Job? = null
  private var refreshJob: Job? = null
  private var remainingDistanceJob: Job? = null
  /**
   * The clock is read once, when the view model is built.
   */
  private val clock = authInteractor.getState().getClock()
  private var lastUpdateTime = -1L

  /**
   * This can be read and written from different threads, and volatile makes each write visible to
   * them.
   */
  @Volatile
  private var lastAmount: Double? = null

  @Volatile
  private var isUpdating = false

  private val isLoading = MutableLiveData<Boolean>()
  val isLoadingLive: LiveData<Boolean> = isLoading
  private val isCallEnabled = MutableLiveData<Boolean>()
  val isCallEnabledLive: LiveData<Boolean> = isCallEnabled
  private val isRefreshing = MutableLiveData<Boolean>()
  val isRefreshingLive: LiveData<Boolean> = isRefreshing
  private val dismissEvent = MutableLiveData<Unit>()
  val dismissLive: LiveData<Unit> = dismissEvent
  private val tripStatusMessageLiveData = MutableLiveData<TripStatusMessage>()
  val tripStatusMessage: LiveData<TripStatusMessage> = tripStatusMessageLiveData
  private val cancelTripDialogEvent = SingleLiveEvent<Boolean>()
  val cancelTripDialog: LiveData<Boolean> = cancelTripDialogEvent
  private val tripRatingEvent = SingleLiveEvent<Triple<Long, String, Boolean>>()
  val clientCallEvent: LiveData<Triple<Long, String, Boolean>> = tripRatingEvent
  private val toastEvent = SingleLiveEvent<String>()
  val statusText: LiveData<String> = toastEvent
  private val refreshEvent = SingleLiveEvent<Unit>()
  val finishLiveData: LiveData<Unit> = refreshEvent
  private val closeEvent = SingleLiveEvent<Unit>()
  val closeEvent2: LiveData<Unit> = closeEvent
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
  private val dialogs = SingleLiveEvent<List<PendingDialogData>>()
  val dialogsLive: LiveData<List<PendingDialogData>> = dialogs
  private val routeUpdateEvent = SingleLiveEvent<Unit>()
  val offersUpdatedLive: LiveData<Unit> = routeUpdateEvent
  private val _tripActionEvent = SingleLiveEvent<Ticket>()
  val tripAction: LiveData<Ticket> = _tripActionEvent
  private val loadingEvent = SingleLiveEvent<Pair<Long, KeyValue>>()
  val loadingLive: LiveData<Pair<Long, KeyValue>> = loadingEvent
  private val busy = SingleLiveEvent<Long>()
  val busyLive: LiveData<Long> = busy
  private val errorEvent = SingleLiveEvent<Exception>()
  val error: LiveData<Exception> = errorEvent
  private val tripActionEvent = MutableLiveData<Routing>()
  val routing: LiveData<Routing> = tripActionEvent
  val addressEvent = SingleLiveEvent<Pair<String, String>>()
  val address: LiveData<Pair<String, String>> = addressEvent
  private val currentTripLiveData = MutableLiveData<OrderStatus>()
  val currentTripLive: LiveData<OrderStatus> = currentTripLiveData
  private val actionsState = MutableLiveData<List<ActionItem>>(emptyList())
  val actions: LiveData<List<ActionItem>> = actionsState
  private val feedbackData = MutableLiveData<OrderPreview>()
  val feedback: LiveData<OrderPreview> = feedbackData
  private val stringState = MutableLiveData<String>()
  val stringStateLive: LiveData<String> = stringState
  private val cancelReasonState = MutableLiveData<String>()
  val cancelReason: LiveData<String> = cancelReasonState
  private val cancelEvent = SingleLiveEvent<Triple<Long, Boolean, Boolean>>()
  val cancel: LiveData<Triple<Long, Boolean, Boolean>> = cancelEvent
  private val cancelDoneEvent = SingleLiveEvent<Unit>()
  val cancelDone: LiveData<Unit> = cancelDoneEvent
  private val buttonStates = MutableLiveData<Pair<Boolean, Boolean>>()
  val buttons: LiveData<Pair<Boolean, Boolean>> = buttonStates
  private val addressPairLive = SingleLiveEvent<Pair<String, String>>()
  val addressPair: LiveData<Pair<String, String>> = addressPairLive
  val ticketEvent = SingleLiveEvent<TicketData>()
  val ticket: LiveData<TicketData> = ticketEvent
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
   * Observers receive a location only when it differs, by equals, from the one before.
   */
  val driverLocationLiveData: LiveData<Location> = Transformations.distinctUntilChanged(driverLocation)
  private val etaStateLiveData = MutableLiveData<Pair<Int, Float>>()
  val etaState: LiveData<Pair<Int, Float>> = etaStateLiveData
  private val isSaving = MutableLiveData<Boolean>()
  val isSavingLive: LiveData<Boolean> = isSaving

  private fun updateCurrentTrip(value: OrderStatus) {
    val prev = currentTrip
    currentTrip = value
    // handleTrip always runs when either side is the -1 placeholder, so the first real trip and a
    // reset to the placeholder are never dropped as duplicates. An equal trip still passes if
    // isTripChanged reports a change since the previous update.
    if (prev.getTripId() == -1L || value.getTripId() == -1L || prev != value || value.isTripChanged(prev, lastElapsedRealtime)) {
      // This flag is true only when a real previous trip flips its closed state. Coming from the
      // placeholder, it is false even if the new trip is already closed.
      handleTrip(prev, value, prev.getTripId() != -1L && prev.getClosed() != value.getClosed())
    }
    // This is recorded on every call, not only when handleTrip ran. The next isTripChanged check
    // therefore measures from the latest update.
    lastElapsedRealtime = SystemClock.elapsedRealtime()
  }

  private fun startUpdateRemainingDistanceAndTtaIfNeeded(trip: OrderStatus) {
    // The early return needs both conditions. A trip with an arrival estimate keeps going even
    // when the remote flag is off, and true is passed to the flag lookup alongside the key.
    if (!trip.hasArrivalEstimate() && !getBooleanFromRemoteConfigUseCase.getBoolean("showTripRemainingDistanceAndTta", true)) {
      return
    }

    if (trip.isInProgress2()) {
      // Only one poller runs at a time. A call made while it is active changes nothing, and a
      // finished or cancelled job is replaced.
      if (remainingDistanceJob?.isActive != true) {
        // Polls remaining distance and time to arrival every 20 seconds while active
        remainingDistanceJob =
          launch(Dispatchers.Default) {
            // The delay sits outside the try, so cancellation while waiting ends the loop. A
            // CancellationException swallowed inside the try also ends it, because isActive is
            // then false.
            while (isActive) {
              try {
                // The first update runs at once, and later ones follow every 20 seconds after the
                // previous attempt ends. A throwing attempt is only logged and the loop keeps
                // going.
                updateRemainingDistanceAndTta()
              } catch (t: Throwable) {
                Logger.logError(t)
              }
              delay(20000L)
            }
          }
      }
    } else if (!trip.isFinished()) {
      // This is skipped while the poller is active, so the trip's static figures never overwrite
      // live values.
      if (remainingDistanceJob?.isActive != true) {
        // This uses setValue, so the caller must be on the main thread. A missing time or distance
        // becomes zero, e.g. null and null give 0 to 0f.
        etaStateLiveData.value = (trip.getTimeToArrival() ?: 0) to (trip.getOrderDistance() ?: 0F)
      }
    }
  }

  companion object
}
