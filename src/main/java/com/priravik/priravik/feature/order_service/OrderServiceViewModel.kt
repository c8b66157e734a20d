/*
 * The view model behind the order form: it turns one observed order into LiveData for the screen,
 * covering route rows, option counts, the time text, the payment method and the price. Each
 * emission of that order runs loadOrder, which rebuilds all of that state and ends by starting a
 * new price calculation. init must run first: it seeds the order controller from the cached
 * dataset, subscribes to the order and deeplink flows, and starts the device-location lookup for
 * the first route point. Lifecycle events attach and detach listeners and the address-suggestion
 * collector. Creating an order goes through the check, then the identity gates, then the
 * controller's validation, posting OrderState values and one-off dialog events along the way.
 * Private extensions at the end adapt the calls made here to the app's interactors and models.
 */
package com.priravik.priravik.feature.order_service

import app.model.CalculateItem
import javax.inject.Inject
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cache.MemoryCache
import com.google.android.gms.wallet.PaymentData
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.options.additional.AdditionalOptionsActivity
import com.priravik.priravik.feature.options.extra.ExtraOptionsActivity
import com.priravik.priravik.feature.order.OrderDialog
import com.priravik.priravik.feature.order.DeniedCreateOrderDialog
import com.priravik.priravik.struct.CalculateResponse
import com.priravik.priravik.struct.IdentityRequirements
import controllers.NewOrderController
import debug.DebugManager
import app.dialog.PreOrderTimeDialog
import app.model.ConfirmationMode as AddAutoSearchAddressMode
import app.model.CalculateDataset
import app.model.CategoriesDataset
import app.model.AuthResponse
import app.model.Option
import app.model.Order2
import app.model.OrderServiceDataset
import app.model.OrderState
import app.model.RoutePoint
import app.model.DriverAddress as RoutePointExtra
import com.priravik.priravik.feature.order_service.OrderOptionsState as ScreenState
import app.model.TariffCategory
import app.model.VisibilityMode
import googlepay.PaymentDataParser as GooglePayUtils
import app.interactor.AddressesInteractor
import app.interactor.AuthInteractor
import app.interactor.ProfileApi as CalculateInteractor
import app.interactor.LocationSink as ChangeCityInteractor
import app.interactor.CheckOrderInteractor
import app.interactor.CityInteractor
import app.interactor.OrderValidation.Stage as CreateOrderMode
import app.interactor.IdentityInteractor
import app.interactor.OrderDeeplinkInteractor
import app.interactor.OrderInteractor
import app.interactor.PaymentMethodsListener
import app.interactor.PaymentsInteractor
import app.interactor.PhoneProvider as PhoneInteractor
import app.interactor.SessionEventListener
import app.interactor.SuggestAddressInteractor
import app.interactor.TariffsInteractor
import app.interactor.TripsInteractor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livedata.SingleLiveEvent
import app.location.LocationSource as FirstLocationReceiver
import app.location.LocationCenter
import app.payment.PaymentMethod
import feature.payments.sheet.PaymentMethodsSheet as PaymentMethodsDialog
import braritix.BrariTixSource as PointSource
import braritix.MeetPointsPanel as RoutePointDialog
import app.prefs.AppPreferences as Prefs
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetEnumFromRemoteConfigUseCase
import app.repository.CalculateRepository
import app.repository.PhoneAuthRepository as IdentityRepository
import app.repository.OrderDeeplinkRepository
import app.repository.CheckoutService as OrderRepository
import meta.TariffRoutePoint as RoutePointData
import app.ext.DistanceUtils
import usecases.CanCalculateOrderUseCase
import usecases.GetOrderMascotUseCase
import app.notification.DateFormats
import app.notification.UiUtils
import java.util.Calendar
import java.util.Date
import java.util.Locale
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.map
import androidx.lifecycle.MediatorLiveData
import app.interactor.LocationState
import logging.Logger
import app.model.OrderDeeplink
import app.model.Tariff
import app.ui.routelist.RoutePointItem
import app.notification.UiUtils as Helpers
import com.priravik.base.R
import com.priravik.priravik.struct.OrderCreatingResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import app.interactor.LocationSink
import app.interactor.LocationTracker
import app.interactor.OrderController
import app.interactor.SessionRepository
import app.login.LoginResponse
import app.model.Carrier
import app.model.City
import app.model.DeliveryInfo
import app.model.UserProfile
import app.route.Currency

/**
 * The view model is itself a CoroutineScope, because launch and launchIn(this) run in it. Its
 * listener overrides near the end (onLocation, onReady, onMethodsChanged) only forward to the
 * public handlers. Registration happens in onNewLifecycleEvent, so nothing arrives before
 * ON_START.
 */
class OrderServiceViewModel @Inject constructor(
    private val prefs: Prefs,
    private val locationCenter: LocationCenter,
    private val firstLocationReceiver: FirstLocationReceiver,
    private val authInteractor: AuthInteractor,
    private val repository: OrderRepository,
    private val orderDeeplinkRepository: OrderDeeplinkRepository,
    private val orderDeeplinkInteractor: OrderDeeplinkInteractor,
    private val addressesInteractor: AddressesInteractor,
    private val identityRepository: IdentityRepository,
    private val orderInteractor: OrderInteractor,
    private val checkOrderInteractor: CheckOrderInteractor,

    private val calculateInteractor: CalculateInteractor,
    private val calculateRepository: CalculateRepository,
    private val paymentsInteractor: PaymentsInteractor,
    private val tripsInteractor: TripsInteractor,
    private val tariffsInteractor: TariffsInteractor,
    private val suggestAddressInteractor: SuggestAddressInteractor,
    private val cityInteractor: CityInteractor,
    private val changeCityInteractor: ChangeCityInteractor,
    private val phoneInteractor: PhoneInteractor,
    private val identityInteractor: IdentityInteractor,
    private val newOrderController: NewOrderController,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
    private val getEnumFromRemoteConfigUseCase: GetEnumFromRemoteConfigUseCase,
    private val getOrderMascotUseCase: GetOrderMascotUseCase,

    private val canCalculateOrderUseCase: CanCalculateOrderUseCase,
    private val memoryCache: MemoryCache,
    private val debugManager: DebugManager

) : BaseViewModel(), PaymentMethodsListener, FirstLocationReceiver.LocationListener, SessionEventListener {

    // The pending price calculation. calculate() cancels it before launching a new one, so only
    // the most recent call can publish a price.
    private var calculateJob: Job? = null
    // The running device-location lookup for the first point. A deeplink cancels it before it is
    // handled, so the lookup cannot overwrite the deeplink's route. RootJob and cityCheckJob read
    // this field as well.
    private var firstAddressJob: Job? = null
    // Set on ON_START and cancelled on ON_STOP, so suggestion states are only collected while the
    // screen is started.
    private var suggestStateJob: Job? = null

    // Job of the latest order loading; deeplinks are handled once it completes
    private var orderLoadingJob: Job = Job().apply { complete() }

    // Gives the options screens a read-only view of the order. Each getter reads the live order or
    // repository at the moment it is called, not when the callbacks object was made.
    interface OptionsCallbacks {
        fun getTariffs(): List<TariffCategory>?

        fun getRoutePoints(): List<RoutePointData>

        fun getCalculateResponse(): CalculateResponse?

        fun getRoutePointExtras(): Map<Int, RoutePointExtra>
    }

    private val mutableCurrency = MutableLiveData<String>()
    val currency: LiveData<String> = mutableCurrency

    private val mutableIsAuthorized = MutableLiveData<Boolean>()
    val isAuthorized: LiveData<Boolean> = mutableIsAuthorized

    private val mutableIsRepeatOrder = MutableLiveData<Boolean>()
    val isRepeatOrder: LiveData<Boolean> = mutableIsRepeatOrder

    // Internal and mutable so that module code can post creation states. orderState is the
    // read-only face the screen observes.
    internal val createOrderState = MutableLiveData<OrderState>()
    val orderState: LiveData<OrderState> = createOrderState

    private val mutableIsCalculating = MutableLiveData<Boolean>()
    val isCalculating: LiveData<Boolean> = mutableIsCalculating

    private val mutableIsInitialLoading = MutableLiveData<Boolean>()
    val isInitialLoading: LiveData<Boolean> = mutableIsInitialLoading

    // The route point whose address is being resolved from the device location, or null when no
    // lookup runs. It is 0 during the first-address lookup and the controller's point count during
    // a suggestion search.
    private val mutableLocatingPointIndex = MutableLiveData<Int?>()
    val locatingPointIndex: LiveData<Int?> = mutableLocatingPointIndex

    // Carries the device's current address text when it differs from a point the suggestion search
    // found. As a one-shot event it is not replayed to a new observer.
    private val mutableRoutePointChangeConfirmation = SingleLiveEvent<String>()
    val routePointChangeConfirmation: LiveData<String> = mutableRoutePointChangeConfirmation

    // The pair returned by UiUtils.buildRouteItems. updateRoute replaces it whole on every redraw.
    private val mutableRouteItems = MutableLiveData<Pair<List<RouteItem>, RouteInfo>>()
    val routeItems: LiveData<Pair<List<RouteItem>, RouteInfo>> = mutableRouteItems

    private val mutableCheckCityEvent = SingleLiveEvent<Int>()
    val checkCityEvent: LiveData<Int> = mutableCheckCityEvent

    private val mutableOrderInfo = MutableLiveData<ScreenState>()
    val orderInfo: LiveData<ScreenState> = mutableOrderInfo

    private val mutableAdditionalOptions = MutableLiveData<ScreenState>()
    val additionalOptions: LiveData<ScreenState> = mutableAdditionalOptions

    private val mutableIsLoadingPaymentMethods = MutableLiveData<Boolean>()
    val isLoadingPaymentMethods: LiveData<Boolean> = mutableIsLoadingPaymentMethods

    private val mutablePaymentMethod = MutableLiveData<PaymentMethod?>()
    val paymentMethod: LiveData<PaymentMethod?> = mutablePaymentMethod

    // First is the formatted order date, second is the order's own time text. Each is an empty
    // string when missing.
    private val mutableOrderTime = MutableLiveData<Pair<String, String>>()
    val orderTime: LiveData<Pair<String, String>> = mutableOrderTime

    // Null when the order cannot be priced yet or the server gave no response.
    private val mutableCalculation = MutableLiveData<CalculateDataset?>()
    val calculation: LiveData<CalculateDataset?> = mutableCalculation

    private val mutableOrderEvent = SingleLiveEvent<OrderDialogEvent>()
    val orderEvent: LiveData<OrderDialogEvent> = mutableOrderEvent

    private val mutableIsSimplifiedMode = MutableLiveData<Boolean>()
    val isSimplifiedMode: LiveData<Boolean> = mutableIsSimplifiedMode

    private val mutableFirstRoutePoint = MutableLiveData<RoutePoint?>()
    val firstRoutePoint: LiveData<RoutePoint?> = mutableFirstRoutePoint

    // The number of filled form fields shown on the options button, as counted by
    // updateFieldsCount.
    private val mutableOptionsCount = MutableLiveData<Int>()
    val optionsCount: LiveData<Int> = mutableOptionsCount

    private val mutableIdentityRequirements = SingleLiveEvent<IdentityRequirements>()
    val identityRequirements: LiveData<IdentityRequirements> = mutableIdentityRequirements

    private val mutableIdentityVerificationRequired = SingleLiveEvent<Unit>()
    val identityVerificationRequired: LiveData<Unit> = mutableIdentityVerificationRequired

    private val mutableOrderChecked = SingleLiveEvent<Unit>()
    val orderChecked: LiveData<Unit> = mutableOrderChecked

    // Must be called once before the other members are used. The order collection runs in the
    // caller's scope, so it ends with that scope. The deeplink collection runs in the view model's
    // own scope.
    fun init(context: Context?, coroutineScope: CoroutineScope) {
        // The dataset may be missing from the cache. The controller then receives null tariffs and
        // a null carrier.
        val dataset = memoryCache.get("OrderServiceDataset") as? OrderServiceDataset
        // A repeat order keeps whatever the controller already holds. A new order clears it in the
        // branch below.
        mutableIsRepeatOrder.postOrSet(!newOrderController.isNewOrder())
        dataset?.tariffs?.firstOrNull()?.currency
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                mutableCurrency.postOrSet(it)
            }
        // A copy of the cached tariff list goes to the controller, so changes made there do not
        // touch the cached dataset's list. The third argument, initOptions, is false.
        orderInteractor.setTariffs(
            dataset?.tariffs?.toMutableList(),
            dataset?.carrier,
            false
        )
        // Removes the tariff and carrier entries from the private "priravik" preferences. apply
        // writes in the background. With a null context nothing is removed.
        context?.getSharedPreferences("priravik", 0)
            ?.edit()
            ?.remove("tariffs")
            ?.remove("carrier")
            ?.apply()

        // For a new order the controller is reset only when it still holds a chosen point, and the
        // address suggestions always start over.
        if (mutableIsRepeatOrder.value != true) {
            if (!orderInteractor.isOrderEmpty()) {
                orderInteractor.reset()
            }
            suggestAddressInteractor.reset()
        }
        // The loader is shown only for a new order. The first order emission turns it off.
        mutableIsInitialLoading.postOrSet(!(mutableIsRepeatOrder.value ?: false))
        mutableIsSimplifiedMode.postOrSet(authInteractor.settings?.simplifiedMode ?: false)

        // Every order emission rebuilds all derived screen state. An error drops that emission
        // only, as in OrderPanelViewModel.
        repository.observeOrder()
            .onEach { order ->
                try {
                    // A failure while rebuilding the screen state drops only this emission. The
                    // collection keeps running for the next order.
                    loadOrder(context, order)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Rethrown so that cancelling the scope stops the collection instead of being
                    // swallowed as an ordinary error.
                    throw e
                } catch (e: Exception) {
                }
                // Runs after every emission, failed ones included, so the loader cannot stay on.
                mutableIsInitialLoading.postOrSet(false)
            }
            .catch { }
            .launchIn(coroutineScope)

        // Each non-null deeplink waits for the order load in progress. orderLoadingJob starts out
        // completed, so invokeOnCompletion calls the handler at once when no load runs. Example: a
        // deeplink arriving mid-load is handled only after loadOrder's block finishes.
        orderDeeplinkRepository.get()
            .filterNotNull()
            .onEach { deeplink ->
                orderLoadingJob.invokeOnCompletion {
                    // Stops the device-location lookup so it cannot replace the first point the
                    // deeplink sets.
                    firstAddressJob?.cancel()
                    // The completion handler is not a coroutine, so handling is launched in the
                    // view model's scope.
                    launch { orderDeeplinkInteractor.handleDeeplink(deeplink, context) }
                }
            }
            .catch { }
            .launchIn(this)

        // Starts looking up the device's address for the first point as soon as the screen is set
        // up.
        changeFirstAddressViaUserLocation(context)
    }

    fun onNewLifecycleEvent(context: Context?, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                authInteractor.addListener(this, false)
                paymentsInteractor.addListener(this)
                // Collected in the view model's scope between ON_START and ON_STOP. Each state
                // redraws the route with the loader placed or removed.
                suggestStateJob = suggestAddressInteractor.getState()
                    .onEach { state ->
                        when (state) {
                            is LocationState.Searching -> {
                                // Puts the loader on the slot at the controller's current point
                                // count, which is where a found address will be stored.
                                mutableLocatingPointIndex.postOrSet(orderInteractor.getPointCount())
                                updateRoute(context, repository.observeOrder().value)
                            }
                            is LocationState.Error -> {
                                // Clears the loader. On a real error, the first-location receiver
                                // is asked instead, and its onLocation callback changes the city.
                                mutableLocatingPointIndex.postOrSet(null)
                                updateRoute(context, repository.observeOrder().value)
                                if (state.error != null) {
                                    firstLocationReceiver.addListener(this@OrderServiceViewModel)
                                }
                            }
                            is LocationState.LocationReceived -> {
                                mutableLocatingPointIndex.postOrSet(null)
                                val foundPoint = state.point
                                if (foundPoint != null) {
                                    // AUTO unless remote config names another mode. The name is
                                    // uppercased with the root locale before matching, so
                                    // "with_dialog" selects WITH_DIALOG, and an unknown name keeps
                                    // AUTO.
                                    var mode = AddAutoSearchAddressMode.AUTO
                                    val modeName = getEnumFromRemoteConfigUseCase
                                        .getString("addAutoSearchAddressMode")
                                        ?.uppercase(Locale.ROOT)
                                    if (modeName != null) {
                                        runCatching { enumValueOf<AddAutoSearchAddressMode>(modeName) }
                                            .getOrNull()
                                            ?.let { mode = it }
                                    }
                                    // In dialog mode the found point is not stored. Only the
                                    // confirmation is offered, and only when the device's address
                                    // differs from the point.
                                    if (mode == AddAutoSearchAddressMode.WITH_DIALOG) {
                                        tryToShowFromRoutePointChangeConfirmationDialog(foundPoint)
                                        return@onEach
                                    }
                                }
                                // A location with no address ends the handling, leaving the route
                                // as it was.
                                val point = addressesInteractor.getAddressByLocation(state.location)
                                    ?: return@onEach
                                updateRoute(context, repository.observeOrder().value)
                                // The point goes into the slot the loader marked. checkAddressCity
                                // receives suggested = true, so a city-check event follows only
                                // for a delivery tariff.
                                val index = orderInteractor.getPointCount()
                                orderInteractor.setPoint(index, point)
                                checkAddressCity(index, point, true)
                            }
                            else -> {
                            }
                        }
                    }
                    .catch { }
                    .launchIn(this)
            }
            Lifecycle.Event.ON_STOP -> {
                // Stops suggestion updates and location callbacks while the screen is not visible.
                // The auth and payments listeners stay until ON_DESTROY.
                suggestStateJob?.cancel()
                firstLocationReceiver.removeListener(this)
            }
            Lifecycle.Event.ON_DESTROY -> {
                authInteractor.removeListener(this)
                paymentsInteractor.removeListener(this)
                // Clears any leftover loader so a recreated screen does not show one.
                mutableLocatingPointIndex.postOrSet(null)
            }
            else -> {
            }
        }
    }

    // Puts a clone of the order into the memory cache under ORDER_OBJECT for the options screen to
    // read. The remote flag chooses between the new and the old options screen; both receive the
    // same arguments.
    fun createOrderOptionsIntent(fragment: Fragment): Intent {
        val newDesignOrderOptionsEnabled =
            getBooleanFromRemoteConfigUseCase.getBoolean("newDesignOrderOptions", false)
        val order = repository.observeOrder().value.clone()
        memoryCache.put("ORDER_OBJECT", order)
        return if (newDesignOrderOptionsEnabled) {
            // The third argument tells the options screen whether the order can be priced yet.
            ExtraOptionsActivity.buildFragmentIntent(fragment, true, canCalculateOrderUseCase(order), ArrayList(), false)
        } else {
            AdditionalOptionsActivity.buildFragmentIntent(fragment, true, canCalculateOrderUseCase(order), ArrayList(), false)
        }
    }

    // Each call returns a fresh object that reads the order and repositories on demand. No order
    // data is captured when it is created.
    fun createOptionsCallbacks(): OptionsCallbacks = object : OptionsCallbacks {

        override fun getTariffs(): List<TariffCategory>? = tariffsInteractor.getTariffs(-1)

        override fun getRoutePoints(): List<RoutePointData> =
            DistanceUtils.buildRoutePoints(repository.observeOrder().value, currencyCode())

        override fun getCalculateResponse(): CalculateResponse? = calculateRepository.get().value.response

        override fun getRoutePointExtras(): Map<Int, RoutePointExtra> =
            repository.observeOrder().value.routePointExtras
    }

    // The check decides the branch. Success goes on to creation. ConfirmationRequired keeps the
    // button loading and raises the dialog. Denied marks the error and raises the dialog. Any
    // other non-null event is only raised.
    suspend fun createOrder(
        context: Context,
        skipIdentityRequirements: Boolean = false,
        skipIdentity: Boolean = false
    ) {
        val event = OrderDialogEvent.of(checkOrderInteractor.check(
            orderInteractor.getCreateOrderMode(repository.observeOrder().value)
        ))
        when (event) {
            is OrderDialogEvent.Success -> {
                startOrderCreating(context, skipIdentityRequirements, skipIdentity)
            }
            is OrderDialogEvent.ConfirmationRequired -> {
                createOrderState.postOrSet(OrderState.LoadingState)
                mutableOrderEvent.postOrSet(event)
            }
            is OrderDialogEvent.Denied -> {
                createOrderState.postOrSet(OrderState.ErrorState)
                mutableOrderEvent.postOrSet(event)
            }
            else -> {
                if (event != null) {
                    mutableOrderEvent.postOrSet(event)
                }
            }
        }
        // Posted on every path, after the state that branch set.
        createOrderState.postOrSet(OrderState.NavigationState(false))
    }

    // Without a non-empty token from Google Pay, no order is attempted: the error state and the
    // navigation reset are posted instead.
    suspend fun createOrderWithGooglePay(context: Context, paymentData: PaymentData?) {
        val token = paymentData?.let { GooglePayUtils.getToken(it) }
        if (!token.isNullOrEmpty()) {
            // The token is stored on the controller before createOrder, so the creation request is
            // made with it.
            orderInteractor.setGooglePayToken(token)
            createOrder(context)
            return
        }
        createOrderState.postOrSet(OrderState.ErrorState)
        createOrderState.postOrSet(OrderState.NavigationState(false))
    }

    // Runs only the check, not creation. A pass raises orderChecked, and any other non-null result
    // is raised as a dialog event.
    fun checkOrderBro() {
        launch {
            val event = OrderDialogEvent.of(checkOrderInteractor.check(
                orderInteractor.getCreateOrderMode(repository.observeOrder().value)
            ))
            if (event is OrderDialogEvent.Success) {
                mutableOrderChecked.postValue(Unit)
            } else if (event != null) {
                mutableOrderEvent.postValue(event)
            }
        }
    }

    suspend fun tryToChangeFirstAddressViaUserLocation(context: Context?) {
        // The loader goes on the first row while the device location and its address are awaited.
        mutableLocatingPointIndex.postValue(0)
        val location = locationCenter.getLocation()
        val address = addressesInteractor.getAddressByLocation(location)
        updateRoute(context, repository.observeOrder().value)
        // The device's place is the start: once a start is set (meanwhile, too, as the lookup and the route's city were awaited), it would be taken as the destination.
        if (address == null || orderInteractor.isPointSet(0)) {
            mutableLocatingPointIndex.postValue(null)
            return
        }
        // The device location only ever fills the first point. Because position is 0,
        // checkAddressCity also switches the session city to that address.
        val index = 0
        orderInteractor.setPoint(index, address)
        checkAddressCity(index, address, true)
        mutableLocatingPointIndex.postValue(null)
    }

    fun changeFirstAddressViaUserLocation(context: Context?) {
        // Kept in firstAddressJob so an arriving deeplink can cancel this lookup.
        firstAddressJob = launch {
            tryToChangeFirstAddressViaUserLocation(context)
        }
    }

    fun onPaymentMethodsChanged(methods: List<PaymentMethod>?) {
        // Republishes the payment method stored on the order, not an entry from the list passed
        // in.
        mutablePaymentMethod.postOrSet(repository.observeOrder().value.paymentMethod)
    }

    fun onFirstLocationReceived(location: Location) {
        launch {
            // Runs in the view model's scope, so the city change stops if that scope is cancelled.
            changeCityInteractor.changeCityByLocation(location)
        }
    }

    fun onSettingsChanged() {
        mutableIsSimplifiedMode.postOrSet(authInteractor.settings?.simplifiedMode ?: false)
    }

    // With a context, the chosen method's id (0 when none) and type are saved to the private
    // preferences before the order and the screen are updated. Without a context only the order
    // and the screen change.
    suspend fun saveSelectedPaymentMethod(context: Context?, paymentMethod: PaymentMethod?) {
        if (context != null) {
            val editor = context.getSharedPreferences("priravik", 0).edit()
            editor.putInt("method", paymentMethod?.id ?: 0)
            editor.putString("method_type", paymentMethod?.type)
            editor.apply()
        }
        orderInteractor.setPaymentMethod(paymentMethod)
        mutablePaymentMethod.postOrSet(paymentMethod)
    }

    suspend fun setPrice(price: String) {
        // Waits for the job the controller returns, so a caller can rely on the price being
        // applied. A null job means nothing to wait for.
        orderInteractor.setPrice(price)?.join()
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun updateAdditionalOptions() {
        // The options screen sets NEED_READ_OPTIONS. Removing it before reading means a second
        // call does nothing until the flag is set again.
        if (memoryCache.get("NEED_READ_OPTIONS") != true) return
        memoryCache.remove("NEED_READ_OPTIONS")
        (memoryCache.get("OPTIONS") as? MutableList<Option>)?.let {
            setAdditionalOptions(it)
        }
        setComment(memoryCache.get("COMMENT") as String?)
        setOtherPhone(memoryCache.get("OTHER_PHONE") as String?)
    }

    suspend fun setAdditionalOptions(options: List<Option>) {
        orderInteractor.setOptions(options)
    }

    suspend fun setComment(comment: String?) {
        // Joins the controller's job when one is returned, as setPrice does.
        orderInteractor.sendComment(comment)?.join()
    }

    suspend fun setOtherPhone(phone: String?) {
        orderInteractor.setOtherPhone(phone)
    }

    fun changeOption(option: Option) {
        orderInteractor.toggleOption(option)
    }

    fun clearOrder() {
        orderInteractor.clear()
        // Back from the form leaves a taxi order: the saved tariffs, else the server's default ones, as a new order starts with.
        orderInteractor.setTariffs(tariffsInteractor.getTariffsByIds(null).ifEmpty { null }, null)
        suggestAddressInteractor.reset()
    }

    suspend fun setAgreementAccepted(accepted: Boolean) {
        orderInteractor.setAgreementAccepted(accepted)
    }

    suspend fun setRulesAccepted(accepted: Boolean) {
        orderInteractor.setRulesAccepted(accepted)
    }

    // A chosen date is written in the server format in the picker's time zone. A null date clears
    // the time. Either way the price is calculated again.
    suspend fun setPreOrderTime(start: Calendar, date: Date?) {
        if (date != null) {
            val format = DateFormats.serverFormat()
            format.timeZone = start.timeZone
            orderInteractor.setTime(format.format(date))
        } else {
            orderInteractor.setTime(null)
        }
        calculate()
    }

    suspend fun isOptionsAllowed(): Boolean {
        // With no tariff on the order, options count as allowed.
        return repository.observeOrder().value.tariffs?.firstOrNull()?.optionsAllowed ?: true
    }

    suspend fun reloadOrder(context: Context?) {
        loadOrder(context, repository.observeOrder().value)
    }

    // Position 0 also changes the session city. The check event fires for every delivery tariff.
    // Otherwise it fires only for a point the user typed (suggested = false) that is already set
    // and whose city check is required. Example: a typed first point on a non-delivery tariff
    // whose point settings have no validation raises the event only when automatic city change is
    // off.
    suspend fun checkAddressCity(position: Int, point: RoutePoint, suggested: Boolean) {
        if (position == 0) {
            changeCityInteractor.changeCity(point)
        }
        val isPointSet = orderInteractor.isPointSet(position)
        if (isDelivery() || (!suggested && isPointSet && isCityCheckRequired(position))) {
            mutableCheckCityEvent.postOrSet(position)
        }
    }

    suspend fun createPaymentMethodsDialog(callbacks: PaymentMethodsDialog.PaymentMethodSelectionListener?): PaymentMethodsDialog {
        val order = repository.observeOrder().value
        // Offers the order's payment types with its current method preselected.
        return PaymentMethodsDialog.newInstance(callbacks, null, order.paymentMethod, order.paymentTypes)
    }

    suspend fun createPreOrderTimeDialog(callbacks: PreOrderTimeDialog.TimeSelectListener?): PreOrderTimeDialog {
        // The date is read in the profile's time zone, and the same zone and the session city's
        // name are passed to the picker.
        val date = orderInteractor.getOrderDate(authInteractor.profile?.timeZone)
        return PreOrderTimeDialog.newInstance(
            callbacks,
            null,
            date,
            true,
            authInteractor.profile?.timeZone,
            authInteractor.session.city?.name,
            null
        )
    }

    suspend fun createOrderDialog(callbacks: OrderDialog.Callbacks): OrderDialog {
        return OrderDialog.newInstance(authInteractor.profile?.id, callbacks)
    }

    // All values come from the point at index. An index past the route gives a null point and the
    // caller's default meet hint.
    suspend fun createRoutePointDialog(
        index: Int,
        defaultMeetHint: String,
        callbacks: RoutePointDialog.BrariTixSelectionListener
    ): RoutePointDialog {
        val order = repository.observeOrder().value
        // Contact names come only for delivery: the sender's for the first point, the receiver's
        // for any other.
        val names = getContactNames(index == 0)
        val pointData = DistanceUtils.buildRoutePoints(order, currencyCode()).getOrNull(index)
        val point = pointData?.point
        val meetHint = pointData?.settings?.meetHint ?: defaultMeetHint
        val delivery = isDelivery()
        val showBrariTix = !isBrariTixHidden()
        val name = names?.first
        val phone = names?.second
        // Without a tariff or per-point settings the address counts as editable.
        val canEditAddress = order.tariffs?.firstOrNull()
            ?.pointsSettings
            ?.points
            ?.getOrNull(index)
            ?.requirements
            ?.isEditable ?: true
        return RoutePointDialog.newInstance(
            callbacks,
            PointSource.Order,
            index,
            point,
            meetHint,
            delivery,
            showBrariTix,
            name,
            phone,
            canEditAddress = canEditAddress
        )
    }

    // Returns before cancelling when calculation is disabled by config, and after cancelling in
    // simplified mode.
    suspend fun calculate() {
        if (UiUtils.isCalculationDisabled(getBooleanFromRemoteConfigUseCase)) return
        calculateJob?.cancel()
        if (mutableIsSimplifiedMode.value == true) return
        // The order is read and checked in the new job. Only the last of several quick calls gets
        // past the delay, because each call cancels the one before.
        calculateJob = launch {
            val order = repository.observeOrder().value
            // An order that cannot be priced yet clears the loader and the price, and pushes an
            // empty item to the calculate repository so readers of it see no response.
            if (!canCalculateOrderUseCase(order)) {
                mutableIsCalculating.postOrSet(false)
                mutableCalculation.postOrSet(null)
                calculateRepository.emitItem(CalculateItem.create())
                return@launch
            }
            mutableIsCalculating.postOrSet(true)
            val tariff = order.tariffs?.firstOrNull()
            // Debounce frequent route changes
            delay(500L)
            // The order was read before the delay, so the request carries the state from when this
            // job started. Example: three route edits within 500 ms send only the third order's
            // parameters.
            val response = calculateInteractor.calculate(null, order.calculateParams)
            calculateRepository.emitItem(CalculateItem(null, response))
            // The price text is built later, with the screen's context. The fourth value is true
            // only when the server sent a price string. A null response publishes a null dataset.
            val dataset = response?.let {
                CalculateDataset(
                    { context -> PriceTextProvider(tariff, it)(context) ?: "" },
                    it.priceSubtitle,
                    it.priceDetails,
                    !it.priceString.isNullOrEmpty(),
                    it.timeToArrival,
                    it.orderDistance
                )
            }
            mutableCalculation.postOrSet(dataset)
            mutableIsCalculating.postOrSet(false)
        }
    }

    // Runs on the IO dispatcher. The steps run in order, so the route and fields are published
    // before the price calculation begins.
    private suspend fun loadOrder(context: Context?, order: Order2) {
        withContext(Dispatchers.IO) {
            // Records the Job of this block so deeplinks arriving meanwhile wait for it. A
            // completed placeholder is used if there is none.
            orderLoadingJob = coroutineContext[Job] ?: Job().apply { complete() }
            mutableIsAuthorized.postOrSet(authInteractor.isLoggedIn())
            updateRoute(context, order)
            updateOrderInfo(order)
            updateAdditionalOptionsState(order)
            updateOrderTime(context, order)
            updatePaymentMethods()
            updateFieldsCount(order)
            // For a valid order the city follows its first point, and the controller receives
            // false for the repeat-order fields.
            if (orderInteractor.isOrderValid()) {
                changeCityInteractor.changeCity(order.routePoints.firstOrNull())
                orderInteractor.setRepeatOrderFieldsAvailability(false)
            }
            calculate()
        }
    }

    // Posts the loading state first. It then stops at the first gate that applies: identity
    // requirements, then agent verification, then the server's answer.
    private suspend fun startOrderCreating(
        context: Context,
        skipIdentityRequirements: Boolean,
        skipIdentity: Boolean
    ) {
        createOrderState.postOrSet(OrderState.LoadingState)
        // The requirements gate applies unless the caller skips it or the settings do not demand
        // identity. When it applies and finds nothing required, verification is not run, because
        // the two gates are alternatives.
        if (!skipIdentityRequirements && authInteractor.settings?.identityRequired == true) {
            val requirements =
                authInteractor.resolvePlace(IdentityRequirements.PlaceRequest.Place)
            if (requirements != null && requirements.required == true) {
                mutableIdentityRequirements.postOrSet(requirements)
                return
            }
        } else if (!skipIdentity) {
            val status = identityRepository.getCurrentUser()
            if (status != null && status.hasStatus(AuthResponse.Verification.Status.Required)) {
                if (!identityInteractor.verify(context) && authInteractor.isAuthorized()) {
                    mutableIdentityVerificationRequired.postOrSet(Unit)
                    return
                }
            }
        }

        val result = if (!UiUtils.isCalculationDisabled(getBooleanFromRemoteConfigUseCase)) {
            orderInteractor.createOrder(repository.observeOrder().value, CreateOrderMode.Create)
        } else {
            orderInteractor.createOrderWithoutCalculation(repository.observeOrder().value, CreateOrderMode.Create)
        }

        // A null result counts as a failure. The "NoBrariTix" code gets its own event carrying
        // the meet point index. Every other failure gets a generic Error with the server message.
        if (result == null || !result.success) {
            createOrderState.postOrSet(OrderState.ErrorState)
            if (result?.error?.code == "NoBrariTix") {
                mutableOrderEvent.postOrSet(
                    OrderDialogEvent.NoBrariTix(result?.message, orderInteractor.getBrariTixIndex())
                )
                return
            }
            mutableOrderEvent.postOrSet(OrderDialogEvent.Error { result?.message })
            return
        }

        // The trip is fetched only when the server returned an order id. The active state carries
        // a clone of the order with that id, or -1 when absent.
        val trip = result.orderId?.let { tripsInteractor.getTrip(it, true) }
        val createdOrder = repository.observeOrder().value.clone()
        createdOrder.setOrderId(result.orderId ?: -1L)
        val state = OrderState.ActiveState(createdOrder, trip, getOrderMascotUseCase())
        createOrderState.postOrSet(state)
        // Clearing runs in its own scope on the Default dispatcher, so it is not cancelled with
        // the view model's scope. The empty handler drops any error.
        CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }).launch {
            orderInteractor.clear()
            suggestAddressInteractor.reset()
        }
    }

    // Compares the two address texts for the session city. The device's address is offered only
    // when it differs, and nothing is offered when it cannot be resolved.
    private suspend fun tryToShowFromRoutePointChangeConfirmationDialog(point: RoutePoint) {
        val cityId = authInteractor.session.city?.id
        val location = locationCenter.getLocation()
        val address = addressesInteractor.getAddressByLocation(location)
        if (address != null && address.getAddress(cityId) != point.getAddress(cityId)) {
            mutableRoutePointChangeConfirmation.postValue(address.getAddress(cityId))
        }
    }

    private suspend fun updatePaymentMethods() {
        // Loads methods only when none are cached, the order has tariff ids, the user is
        // authorized and no load is already marked as running. After a load the order's current
        // method is looked up again by id and type among the new methods.
        if (paymentsInteractor.getPaymentMethods().isNullOrEmpty()) {
            val tariffIds = repository.observeOrder().value.tariffIds
            if (!tariffIds.isNullOrEmpty() && authInteractor.isAuthorized() &&
                mutableIsLoadingPaymentMethods.value != true
            ) {
                mutableIsLoadingPaymentMethods.postOrSet(true)
                val methods = paymentsInteractor.loadPaymentMethods(
                    tariffIds = repository.observeOrder().value.tariffIds
                )
                if (methods != null) {
                    val current = orderInteractor.getOrder().paymentMethod
                    orderInteractor.setPaymentMethod(
                        paymentsInteractor.findPaymentMethod(current?.id, current?.type)
                    )
                }
            }
        }
        // Always runs, so the loading flag clears and the screen gets the order's method whether
        // or not a load happened.
        mutableIsLoadingPaymentMethods.postOrSet(false)
        mutablePaymentMethod.postOrSet(repository.observeOrder().value.paymentMethod)
    }

    // Counts filled options that are visible for the order, plus one each for a comment and
    // another phone number. Example: two filled visible options, a comment and no other phone give
    // 3.
    private suspend fun updateFieldsCount(order: Order2?) {
        var count = 0
        if (order != null) {
            count = order.options?.count {
                !it.value.isNullOrEmpty() && it.getVisibility(order) == VisibilityMode.VISIBLE
            } ?: 0
        }
        if (!order?.comment.isNullOrEmpty()) {
            count++
        }
        val fieldsCount = if (!order?.otherPhone.isNullOrEmpty()) count + 1 else count
        mutableOptionsCount.postOrSet(fieldsCount)
    }

    private suspend fun updateOrderTime(context: Context?, order: Order2) {
        val timeZone = authInteractor.profile?.timeZone
        // Formats the controller's order date in the profile's time zone. A null result becomes an
        // empty string.
        val time = UiUtils.formatOrderDate(context, orderInteractor.getOrderDate(timeZone), timeZone)
        mutableOrderTime.postOrSet(Pair(time.orEmpty(), order.timeText.orEmpty()))
    }

    private suspend fun updateOrderInfo(order: Order2) {
        // The main screen shows only the options the filter marks as main. The screen state
        // carries no extras here.
        mutableOrderInfo.postOrSet(ScreenState(OptionsFilter.filterMain(order.options), null, order))
    }

    private suspend fun updateAdditionalOptionsState(order: Order2) {
        // A repeat order shows no additional options and no extras.
        if (mutableIsRepeatOrder.value == true) {
            mutableAdditionalOptions.postOrSet(ScreenState(ArrayList(), null, order))
        } else {
            val options = OptionsFilter.filterAdditional(order.options)
            val optionsAllowed = order.tariffs?.firstOrNull()?.optionsAllowed ?: true
            val otherPhoneEnabled = authInteractor.settings?.otherPhoneEnabled ?: false
            val extras = ScreenState.Extras(
                optionsAllowed,
                otherPhoneEnabled,
                phoneInteractor.getPhoneFormatter(),
                order.comment,
                order.formattedOtherPhone
            )
            mutableAdditionalOptions.postOrSet(ScreenState(options, extras, order))
        }
    }

    private suspend fun updateRoute(context: Context?, order: Order2) {
        // Rebuilds the rows from the order's route points with the cached currency, labelled
        // against the current city and the delivery contacts.
        val routePoints = DistanceUtils.buildRoutePoints(order, currencyCode())
        val city = cityInteractor.getCurrentCity()
        val route = UiUtils.buildRouteItems(
            context,
            null,
            routePoints,
            city?.id,
            orderInteractor.getContacts(),
            { currencyCode() }
        )
        mutableRouteItems.postOrSet(route)
        // In simplified mode the form also publishes the first row's point separately.
        if (mutableIsSimplifiedMode.value == true) {
            mutableFirstRoutePoint.postOrSet(route.first.firstOrNull()?.data?.point)
        }
    }

    private fun currencyCode(): String {
        // Falls back to an empty string when the cache holds no currency.
        return memoryCache.get("CURRENCY") as String? ?: ""
    }

    private fun isBrariTixHidden(): Boolean {
        return repository.observeOrder().value.tariffs?.firstOrNull()?.brariTixHidden ?: false
    }

    private fun isDelivery(): Boolean {
        return repository.observeOrder().value.tariffs?.firstOrNull()?.isDelivery ?: false
    }

    // Per-point requirements from the first tariff decide when present. Without them only the
    // first point is checked, and only when the session enables the city check.
    private fun isCityCheckRequired(position: Int): Boolean {
        val requirements = repository.observeOrder().value.tariffs?.firstOrNull()
            ?.getPointSettings(position)
            ?.requirements
        if (requirements != null) {
            return requirements.cityCheckRequired
        }
        return position == 0 && authInteractor.isCityCheckEnabled()
    }

    // Null for non-delivery tariffs or when the controller has no contacts. true selects the
    // sender, false the receiver.
    private fun getContactNames(sender: Boolean): Pair<String, String>? {
        if (!isDelivery()) {
            return null
        }
        val contacts = orderInteractor.getContacts() ?: return null
        return if (sender) {
            Pair(contacts.senderName, contacts.senderPhone)
        } else {
            Pair(contacts.receiverName, contacts.receiverPhone)
        }
    }

    // setValue on the main thread, postValue otherwise
    private fun <T> MutableLiveData<T>.postOrSet(value: T) {
        // setValue updates .value at once, so a read right after sees it. postValue only updates
        // it once the main thread runs the posted task.
        if (UiUtils.isMainThread()) {
            setValue(value)
        } else {
            postValue(value)
        }
    }




    // ---- The names the order service screen (OrderServiceFragment and the coroutines beside it)
    // reads, mapped onto the state above. ----

    val hasFirstPointLiveData: LiveData<Boolean> = orderInfo.map { it.order.routePoints.firstOrNull() != null }

    val hasFistPoint: LiveData<Boolean> get() = hasFirstPointLiveData

    // An order with no route points at all also counts as empty.
    val isOrderEmptyLiveData: LiveData<Boolean> = orderInfo.map { state -> state.order.routePoints.all { it == null } }

    fun getIsOrderEmptyLiveData(): LiveData<Boolean> = isOrderEmptyLiveData

    // Counts only the chosen points. Empty slots are skipped.
    val routePointsCount: LiveData<Int?> = orderInfo.map { state -> state.order.routePoints.count { it != null } }

    // Proceeding (payment choice, creation) needs a signed-in user.
    val canProceedLiveData: LiveData<Boolean> get() = isAuthorized

    val canProceed: LiveData<Boolean> get() = isAuthorized

    // The JVM name keeps this function from clashing with the getter generated for
    // canProceedLiveData, which has the same signature.
    @JvmName("canProceedLiveDataOf")
    fun getCanProceedLiveData(): LiveData<Boolean> = isAuthorized

    // True only while the last creation state is LoadingState.
    val createOrderLoading: LiveData<Boolean> = orderState.map { it is OrderState.LoadingState }

    val selectedPaymentMethod: LiveData<PaymentMethod?> get() = paymentMethod

    val currentOrder: LiveData<Order2> = orderInfo.map { it.order }

    // False when the order has no tariff.
    val rentCarMode: LiveData<Boolean> = orderInfo.map { it.order.tariffs?.firstOrNull()?.isRentAgree() == true }

    val changedLocation: LiveData<String> get() = routePointChangeConfirmation

    val identityRequired: LiveData<IdentityRequirements> get() = identityRequirements

    val agentIdentityRequired: LiveData<Unit> get() = identityVerificationRequired

    // A failed creation carries the server's message; the screen shows it.
    val messageRes: LiveData<String> = MediatorLiveData<String>().apply {
        // Only Error events with a non-empty message reach the screen here. The message lambda is
        // invoked when the event arrives.
        addSource(orderEvent) { event ->
            val text = (event as? OrderDialogEvent.Error)?.message?.invoke()
            if (!text.isNullOrEmpty()) value = text
        }
    }

    // Every other answer of the check or of a creation attempt is handled by the screen itself.
    val createOrderError: LiveData<OrderDialogEvent> = MediatorLiveData<OrderDialogEvent>().apply {
        // Forwards every event that is not an Error, so each event goes to exactly one of the two
        // outputs.
        addSource(orderEvent) { event -> if (event !is OrderDialogEvent.Error) value = event }
    }

    // The tariff categories with the order's tariffs marked, rebuilt with every order change.
    val categories: LiveData<CategoriesDataset?> = orderInfo.map { state ->
        val all = tariffsInteractor.getTariffs(-1) ?: return@map null
        // The class ids of the order's tariffs. With no tariffs this is empty, and no category is
        // selected.
        val ids = ArrayList(state.order.tariffs?.map { it.getClassId() } ?: emptyList())
        // The selected category is the first whose tariffs include any of those ids. Example: ids
        // [5] and categories A (tariffs 1 and 2) and B (tariffs 5 and 6) select B.
        CategoriesDataset(all, all.firstOrNull { category -> category.tariffs?.any { it.getClassId() in ids } == true }, ids)
    }

    val priceData: LiveData<CalculateDataset?> get() = calculation

    // The promo code typed on the form is sent to the server: its answer is shown with the price,
    // a refusal is shown as a toast.
    private val mutablePromoMessage = MutableLiveData<String?>()
    val promoMessageId: LiveData<String?> = mutablePromoMessage

    private val mutableToastMessage = SingleLiveEvent<String?>()
    val toastMessage: LiveData<String?> = mutableToastMessage

    // Blank input clears the promo message without a request. The code is trimmed before it is
    // sent.
    suspend fun checkPromoCode(code: String?) {
        if (code.isNullOrBlank()) {
            mutablePromoMessage.postValue(null)
            return
        }
        try {
            val response = authInteractor.checkCode(code.trim())
            // Falls back to the error's message when the response has no message of its own.
            val text = response.message ?: response.error?.message
            // Accepted codes show their text and trigger a new price calculation, since the price
            // may change.
            if (response.success) {
                mutablePromoMessage.postValue(text)
                calculate()
            } else {
                mutablePromoMessage.postValue(null)
                if (!text.isNullOrEmpty()) mutableToastMessage.postValue(text)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so that cancelling the caller is not turned into a toast.
            throw e
        } catch (e: Exception) {
            // Any other failure clears the message and shows the exception's text when it has one.
            mutablePromoMessage.postValue(null)
            e.message?.let { mutableToastMessage.postValue(it) }
        }
    }

    // A failed order request; the screen marks the order button.
    val errorStatus: LiveData<Boolean> = orderState.map { it is OrderState.ErrorState }

    // The services (tariffs) of the chosen category are listed only when there are some.
    val serviceListVisible: LiveData<Boolean> = categories.map { !it?.selected?.tariffs.isNullOrEmpty() }

    // The category row is shown only when there is a choice of categories.
    val servicesVisibility: LiveData<Boolean> = categories.map { (it?.categories?.size ?: 0) > 1 }

    // The route point whose address is being looked up, with its loading flag.
    val loadingState: LiveData<Pair<Int, Boolean>?> = locatingPointIndex.map { index -> index?.let { it to true } }

    private val mutablePriceInfoRequested = SingleLiveEvent<Unit>()
    val priceInfoRequested: LiveData<Unit> = mutablePriceInfoRequested

    // Asks the screen for the price information sheet of an order that has no price details.
    fun requestPriceInfo() = mutablePriceInfoRequested.postValue(Unit)

    // Set once the user has gone on past the delivery notice.
    var isDeliveryClicked = false

    // Whether the "creating order" dialog is on screen.
    private val mutableCreateOrderDialogShown = MutableLiveData<Boolean>()

    // Uses postValue, so the flag changes only after the main thread runs the posted task.
    fun createOrderDialogShow(shown: Boolean) = mutableCreateOrderDialogShown.postValue(shown)

    // The error of the last order check, cleared before the order is checked again.
    internal val orderError = MutableLiveData<OrderDialogEvent?>()

    // The first-address lookup: none is started while one runs or once the screen's scope is over.
    internal inner class RootJob {
        val jobOrNull: Job? get() = firstAddressJob
        // True once the view model's own Job is no longer active. When the scope has no Job, the
        // result is false.
        val isRootStopped: Boolean get() = coroutineContext[Job]?.isActive == false
    }

    internal val rootJob = RootJob()

    // Checks [order]; a refusal is kept as the order error and shown, a pass lets the order go on.
    internal fun checkOrderAndStart(context: Context?, order: Order2) {
        // A failed check is stored in orderError as well as raised, so PointSelectionPredicate can
        // read it later.
        launch {
            val event = OrderDialogEvent.of(checkOrderInteractor.check(orderInteractor.getCreateOrderMode(order)))
            if (event is OrderDialogEvent.Success) {
                mutableOrderChecked.postValue(Unit)
            } else if (event != null) {
                orderError.postValue(event)
                mutableOrderEvent.postValue(event)
            }
        }
    }

    // In simplified mode the form shows only the first point.
    val changedRoutePoint: LiveData<RoutePoint?> get() = firstRoutePoint

    // The first load of a new order shows the bottom panel's loader.
    val createOrderPreloading: LiveData<Boolean> get() = isInitialLoading

    // The dialog offers the call centre from the profile, which may be null.
    fun createDeniedDialog(callbacks: DeniedCreateOrderDialog.CallCenterCallback): DeniedCreateOrderDialog =
        DeniedCreateOrderDialog.newInstance(authInteractor.profile?.callCentre, callbacks)

    // A snapshot of the route for map and price views: the points, the service points by index and
    // the calculation parameters.
    class RouteState(
        val points: List<RoutePointData>,
        val routeExtras: Map<Int, RoutePointExtra>,
        val routeParams: Any?
    )

    // Built fresh from the current order on every read, so two reads can differ.
    val routeState: RouteState
        get() {
            val order = repository.observeOrder().value
            return RouteState(DistanceUtils.buildRoutePoints(order, currencyCode()), order.routePointExtras, order.calculateParams)
        }

    fun getOrder(): Order2 = repository.observeOrder().value

    // A service point picked in the address search; an address that came with it becomes the point too.
    suspend fun setServicePoint(index: Int, servicePoint: RoutePointExtra, address: RoutePoint?) {
        // The service point is always stored. The address becomes the route point only for a
        // non-negative index.
        repository.setPointAt(index, servicePoint)
        if (address != null && index >= 0) orderInteractor.setPoint(index, address)
    }

    suspend fun getOptionsForPoint(index: Int, defaultMeetHint: String, callbacks: RoutePointDialog.BrariTixSelectionListener) =
        createRoutePointDialog(index, defaultMeetHint, callbacks)

    // Additional information about the order, typed by the client.
    fun saveAdditionalInfo(info: String?) = orderInteractor.setOrderInfo(info)

    // Ordering is available where the session knows its city.
    fun isCityAvailable(): Boolean = authInteractor.getCity() != null

    // After signing in the order is loaded again for the new account.
    suspend fun orderQueryCoroutine() = reloadOrder(null)

    fun onLifecycleEvent(context: Context?, event: Lifecycle.Event) = onNewLifecycleEvent(context, event)

    fun startObservingOrder(context: Context?) {
        // Loads the current order once in the view model's scope. The ongoing subscription is the
        // one init starts.
        launch { reloadOrder(context) }
    }

    // The user agreed to take the device location as the address.
    fun useNewLocation() = changeFirstAddressViaUserLocation(null)

    // Runs the lookup in the caller's coroutine without storing it in firstAddressJob, so a
    // deeplink does not cancel this run.
    suspend fun onDialogNegative(context: Context?) = tryToChangeFirstAddressViaUserLocation(context)

    fun selectOption(option: Option) = changeOption(option)

    // Fire-and-forget version of setAdditionalOptions for callers outside a coroutine.
    fun setCallOptions(options: List<Option>) {
        launch { setAdditionalOptions(options) }
    }

    suspend fun setOptions(options: List<Option>) = setAdditionalOptions(options)

    // The context is not used. Methods are loaded only under the conditions updatePaymentMethods
    // checks.
    fun reloadPaymentMethods(context: Context?) {
        launch { updatePaymentMethods() }
    }

    fun onAgreementAccepted() {
        launch { setAgreementAccepted(true) }
    }

    suspend fun setAccepted(accepted: Boolean) = setAgreementAccepted(accepted)

    suspend fun setConfirmed(confirmed: Boolean) = setRulesAccepted(confirmed)

    // Both context overloads ignore the context and run the same calculation.
    suspend fun calculateOrder(context: Context?) = calculate()

    suspend fun calculate(context: Context?) = calculate()

    suspend fun onPaymentDataReceived(context: Context, paymentData: PaymentData?) =
        createOrderWithGooglePay(context, paymentData)

    // Options come back from the options screens through the memory cache.
    suspend fun loadOptions(context: Context?) = updateAdditionalOptions()

    suspend fun updateOrder(context: Context?) = reloadOrder(context)

    suspend fun selectDate(start: Calendar, date: Date?) = setPreOrderTime(start, date)

    suspend fun buildPreOrderTimeDialog(callbacks: PreOrderTimeDialog.TimeSelectListener?) = createPreOrderTimeDialog(callbacks)

    suspend fun createPaymentMethodsSheet(callbacks: PaymentMethodsDialog.PaymentMethodSelectionListener?) =
        createPaymentMethodsDialog(callbacks)

    suspend fun onRoutePointChanged(index: Int, point: RoutePoint, suggested: Boolean) =
        checkAddressCity(index, point, suggested)

    override fun onLocation(location: Location) = onFirstLocationReceived(location)

    override fun onReady() = onSettingsChanged()

    // The pending city check is the one the first-address lookup ends with.
    private val cityCheckJob: Job? get() = firstAddressJob

    override fun onMethodsChanged(methods: List<PaymentMethod>?) = onPaymentMethodsChanged(methods)

    // Has the shape of a catch lambda for an Order2? flow. Its body is empty, so the error is
    // dropped and the flow simply ends.
    class StateFlowErrorHandler(){
        suspend operator fun invoke( collector: FlowCollector<Order2?>, throwable:Throwable) {
        }
    }

    // Passes on only deeplinks that are not finished yet
    class FilteredFlow(val flow: Flow<OrderDeeplink?>) : Flow<OrderDeeplink?> {
        /**
         * Drops deeplinks that report being finished. A null value passes through, because
         * null?.isFinished() is not true.
         */
        class FilteringCollector(val downstream: FlowCollector<OrderDeeplink?>) :
            FlowCollector<OrderDeeplink?> {
            override suspend fun emit(value: OrderDeeplink?) {
                if (value?.isFinished() != true) {
                    downstream.emit(value)
                }
            }
        }

        /**
         * Each collection of this flow collects the wrapped flow once through the filter.
         */
        override suspend fun collect(collector: FlowCollector<OrderDeeplink?>) {
            flow.collect(FilteringCollector(collector))
        }
    }


    // Checks the deeplink order again and recalculates when the check succeeds
    class ExceptionLaunchHandler(
            private val viewModel: OrderServiceViewModel,
            private val application : Context,
            private val deeplink: OrderDeeplink
        ) {

        /**
         * The throwable is not used. The first-address lookup and the suggestion search are
         * cancelled before the deeplink is handled again. A price calculation follows only when
         * handling returns true.
         */
        operator fun invoke(throwable: Throwable?){
            viewModel.launch {
                viewModel.cityCheckJob?.cancel()
                viewModel.suggestAddressInteractor.cancel()
                if (viewModel.orderDeeplinkInteractor.handle(application, deeplink)) {
                    viewModel.calculate()
                }
            }
        }
    }
    // Another catch-shaped handler with an empty body, for deeplink flows.
    class OrderFlowErrorHandler{
        suspend operator fun invoke(collector: FlowCollector<OrderDeeplink?>, throwable: Throwable){}
    }

    class StartOrderDelayCoroutine(
        val orderState: OrderState.ActiveState,
        val model : OrderServiceViewModel
    ) {

        suspend operator fun invoke() {

            // A positive poll delay gets one extra second. Example: 2000 ms waits 3000 ms. Zero or
            // a negative value is passed to delay unchanged, which then returns at once.
            var delay: Long = orderState.pollDelay
            if (delay > 0) {
                delay += 1000
            }
            delay(delay)

            model.getOrder().tariffTypes
            // After the wait the address suggestions start over.
            model.suggestAddressInteractor.reset()
        }
    }

    class PointSelectionPredicate(
        val model : OrderServiceViewModel
    ) {
        /**
         * A row is enabled only when it is the first empty route point and the last order check
         * left an error. Example: points [A, null, null] with an error enable only position 1.
         */
        fun updatePointState(position: Int, addressItem: RoutePointItem) {
            addressItem.isEnabled = (model.mutableOrderInfo.firstPointIndex == position)
                    && (model.orderError.getValue() != null);
        }
    }

    // Starts the location lookup for the first empty point when it can. Otherwise it checks the
    // order as it stands.
    class FirstAddressCoroutine(
        val appContext: Context,
        val model: OrderServiceViewModel
    ) {
        suspend operator fun invoke() {
            var cancel = true;
            // Both location permission and enabled location services are required before any
            // lookup starts.
            if (   Helpers.hasLocationPermission(appContext)
                && Helpers.isLocationEnabled(appContext, model.debugManager)
            ) {
                // No lookup is started while one runs, after the view model's scope has stopped,
                // or when every point is already chosen.
                val cond = model.rootJob.jobOrNull?.isActive == true
                    || model.rootJob.isRootStopped
                    || !model.mutableOrderInfo.findFirstEmptyRoutePoint()
                if (!cond) {
                    // The lookup starts from the value in the first empty slot. getOrNull passes
                    // null when the index is out of range.
                    model.suggestAddressInteractor.start(
                        model.orderInfo.state.value.routePoints.getOrNull(model.mutableOrderInfo.firstPointIndex)
                    )
                    cancel = false;
                }
            }
            // Without a lookup the previous order error is cleared before the order is checked
            // again, so the check sets a fresh one.
            if (cancel) {
                model.suggestAddressInteractor.cancel()
                if (Helpers.isMainThread()) {
                    model.orderError.value = null
                } else {
                    model.orderError.postValue(null)
                }
                // The state extension wraps the current order, or an empty Order2 when the screen
                // has none, in a new StateFlow.
                model.checkOrderAndStart(appContext, model.orderInfo.state.value)
            }
        }
    }

    // Builds the price line for a tariff. A non-empty tariff prefix is joined with the price
    // through the R.string.price format. Otherwise the server's price string is used as sent.
    class  PriceTextProvider (
        private val tariff: Tariff?,
        private val calculate: CalculateResponse
    ){
        /**
         * With a prefix but a null context the result is null, and the calculate block turns that
         * into an empty string.
         */
        operator fun invoke(appCtx: Context?) : CharSequence? {

            val priceText : CharSequence?
            if (tariff?.pricePrefix?.isNotEmpty() == true) {
                priceText = appCtx?.getString(
                    R.string.price,
                    tariff.pricePrefix,
                    calculate.priceString
                )
            } else {
                priceText = calculate.priceString
            }

            return priceText
        }
    }

    // Returns the creation response's message, or null when there is no response.
    class SuccessMessageTextProvider(
        val last: OrderCreatingResponse?,
    ) {
        operator fun invoke(appCtx: Context?) : CharSequence?  = last?.message
    }
    // Catch-shaped handler with an empty body for location-state flows.
    class LifecycleEventErrorHandler() {
        suspend operator fun invoke(collector: FlowCollector<LocationState?>, throwable: Throwable) {
        }
    }
    // The key is passed in by the caller, and it is the key this element is stored under in a
    // coroutine context.
    class LoggingExceptionHandler(key : CoroutineExceptionHandler.Key)
        : CoroutineExceptionHandler,
          AbstractCoroutineContextElement(key)
    {
        /**
         * Logs every uncaught exception and does nothing else, so the failed coroutine is not
         * retried.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.error(exception)
        }
    }
}

// ---- Joins: the names this view model was written against, mapped onto the app's interactors and
// models (the same mapping OrderPanelViewModel uses). ----

private fun OrderController.setTariffs(newTariffs: List<Tariff>?, newCarrier: Carrier?, initOptions: Boolean) =
    setTariff(newTariffs, newCarrier, initOptions)

/**
 * Also true for an order with no route points at all.
 */
private fun OrderController.isOrderEmpty(): Boolean = getOrder().routePoints.all { it == null }

/**
 * Creating an order is the controller's validation at the given stage. Its result is what
 * startOrderCreating inspects.
 */
private suspend fun OrderController.createOrder(order: Order2, stage: CreateOrderMode) =
    validateOrder(order, stage)

// The controller has a single creation path; with calculation disabled the server prices the order itself.
private suspend fun OrderController.createOrderWithoutCalculation(order: Order2, stage: CreateOrderMode) =
    validateOrder(order, stage)

/**
 * The index sent with a NoBrariTix event is the controller's tariff id.
 */
private fun OrderController.getBrariTixIndex(): Int? = getTariffId()

/**
 * Delivery contacts are read from the controller's order status.
 */
private fun OrderController.getContacts(): DeliveryInfo? = getOrderStatus()

private val SessionRepository.settings: UserProfile? get() = getNetworkState()

private val SessionRepository.profile: LoginResponse? get() = getTrackingData()

private class SessionCity(val city: City?)

/**
 * Built anew from the account's location on every read, so it always reflects the current city.
 */
private val SessionRepository.session: SessionCity get() = SessionCity(getAccount().location)

// The account carries no separate city-check switch: without automatic city change the user is
// asked about a first point in another city.
private fun SessionRepository.isCityCheckEnabled(): Boolean = getNetworkState()?.autoChangeCity == false

/**
 * The settings' identity switch is the profile's requiresIdentity flag.
 */
private val UserProfile.identityRequired: Boolean get() = requiresIdentity

// The profile has no simplified-form or other-phone switches, so the full form is always shown.
private val UserProfile.simplifiedMode: Boolean get() = false

private val UserProfile.otherPhoneEnabled: Boolean get() = true

private val LoginResponse.timeZone: String? get() = timeZoneId

private val LoginResponse.id: Long? get() = profileId

private fun LocationTracker.getState() = state

/**
 * Choosing a point reports it to the location sink, which handles the city change.
 */
private suspend fun LocationSink.changeCity(point: RoutePoint?) = onPointSelected(point)

private suspend fun LocationSink.changeCityByLocation(location: Location) = onLocationChanged(location)

/**
 * The token is whatever the parser extracts from the payment data. It may be null.
 */
private fun GooglePayUtils.getToken(paymentData: PaymentData): String? = extractToken(paymentData)

/**
 * Keeps only service points that are set, under their original indexes. Example: {0: a, 1: null,
 * 2: b} becomes {0: a, 2: b}.
 */
private val Order2.routePointExtras: Map<Int, RoutePointExtra>
    get() = serviceRoutePoints.filterValues { it != null }.mapValues { it.value!! }

/**
 * The payment types offered are the order's tariff types.
 */
private val Order2.paymentTypes: ArrayList<Int> get() = tariffTypes

private val Order2.formattedOtherPhone: String? get() = otherPhone

private fun Option.getVisibility(order: Order2): VisibilityMode = resolveVisibility(order)

// Tariffs carry no currency of their own; the screen keeps the one from the memory cache.
private val Tariff.currency: String? get() = null

/**
 * A tariff allows options only when it lists at least one service.
 */
private val Tariff.optionsAllowed: Boolean get() = !getServices().isNullOrEmpty()

/**
 * Courier and purchase tariffs count as delivery.
 */
private val Tariff.isDelivery: Boolean get() = isCourierOrPurchase()

// Meet points (BrariTix) are offered for every tariff: the tariff model has no switch to hide them.
private val Tariff.brariTixHidden: Boolean get() = false

// Per-point settings of a tariff live in its route meta, one entry per route point.
private class PointsSettings(val points: List<Currency>?)

/**
 * The points list is null when the tariff has no route meta, so per-point lookups fall back to
 * their defaults.
 */
private val Tariff.pointsSettings: PointsSettings get() = PointsSettings(routeMeta?.getCurrencies())

/**
 * Settings for one route point come from the tariff's route meta entry at that index.
 */
private fun Tariff.getPointSettings(index: Int): Currency? = getRouteMetaItem(index)

/**
 * A point's requirements are its settings entry itself.
 */
private val Currency.requirements: Currency get() = this

/**
 * False when the entry has no validation.
 */
private val Currency.cityCheckRequired: Boolean get() = validation?.isRequired == true

/**
 * A point's address text depends on the city it is shown for.
 */
private fun RoutePoint.getAddress(cityId: Int?): String? = getTitleForCity(cityId)

// A route point's settings from the tariff (its meet hint among them).
private val RoutePointData.settings: Currency? get() = meta

/**
 * The point's panel: meet points to choose from and, for delivery, the contact at the point.
 * Meet hints are offered only for a point whose address may be changed.
 */
private fun RoutePointDialog.Companion.newInstance(
    callbacks: RoutePointDialog.BrariTixSelectionListener,
    source: PointSource,
    index: Int,
    point: RoutePoint?,
    meetHint: String?,
    delivery: Boolean,
    showBrariTix: Boolean,
    name: String?,
    phone: String?,
    canEditAddress: Boolean
): RoutePointDialog = create(
    callbacks,
    source,
    index,
    point,
    hint = meetHint,
    extended = delivery,
    contactName = name,
    contactPhone = phone,
    showMeta = showBrariTix,
    requestDefaultMeetHints = canEditAddress
)

// The location lookup of a route point starts from that point.
private fun LocationTracker.start(point: RoutePoint?) = updateLocation(point)

// The index of the first route point still to be chosen, -1 when all are chosen.
private val LiveData<ScreenState>.firstPointIndex: Int get() = value?.order?.routePoints?.indexOfFirst { it == null } ?: -1

/**
 * True when at least one route point is still unset.
 */
private fun LiveData<ScreenState>.findFirstEmptyRoutePoint(): Boolean = firstPointIndex >= 0

// The order the screen shows now.
private val LiveData<ScreenState>.state: kotlinx.coroutines.flow.StateFlow<Order2>
    get() = kotlinx.coroutines.flow.MutableStateFlow(value?.order ?: Order2())
