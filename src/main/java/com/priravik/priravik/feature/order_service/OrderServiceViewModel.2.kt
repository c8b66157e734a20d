/*
 * Backs the order form screen. Each emission of the current order from the repository is turned
 * into LiveData for the route, options, order time, payment method, option count and price
 * estimate. The same class runs checking and creation of the order. init must run first: it
 * restores tariffs from the memory cache, resets a new order, starts the order and deeplink
 * collectors and tries to fill the next route point from the device location. onNewLifecycleEvent
 * attaches listeners and the address-suggestion collector between start and stop. Creation runs
 * createOrder, then the check interactor, then startOrderCreating, which can stop at identity
 * steps before the order is sent.
 */
package com.priravik.priravik.feature.order_service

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
import com.priravik.priravik.struct.CalculateResponse
import com.priravik.priravik.struct.IdentityRequirements
import controllers.NewOrderController
import debug.DebugManager
import app.dialog.PreOrderTimeDialog
import entities.AddAutoSearchAddressMode
import app.model.CalculateDataset
import entities.IdentityStatus
import app.model.Option
import app.model.Order2
import entities.OrderDialogEvent
import app.model.OrderServiceDataset
import app.model.OrderState
import entities.RoutePoint
import entities.RoutePointExtra
import app.model.ScreenState
import app.model.TariffCategory
import app.model.VisibilityMode
import googlepay.GooglePayUtils
import app.interactor.AddressesInteractor
import interactors.AuthInteractor
import interactors.CalculateInteractor
import interactors.ChangeCityInteractor
import interactors.CheckOrderInteractor
import interactors.CityInteractor
import interactors.CreateOrderMode
import app.interactor.IdentityInteractor
import interactors.OrderDeeplinkInteractor
import interactors.OrderInteractor
import app.interactor.PaymentMethodsListener
import interactors.PaymentsInteractor
import interactors.PhoneInteractor
import app.interactor.SessionEventListener
import interactors.SuggestAddressInteractor
import interactors.SuggestAddressState
import interactors.TariffsInteractor
import interactors.TripsInteractor
import kotlinx.coroutines.CancellationException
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
import location.FirstLocationReceiver
import app.location.LocationCenter
import options.OptionsFilter
import payments.PaymentMethod
import paymentdialog.PaymentMethodsDialog
import pointdialog.PointSource
import pointdialog.RoutePointDialog
import preferences.Prefs
import remoteconfig.GetBooleanFromRemoteConfigUseCase
import remoteconfig.GetEnumFromRemoteConfigUseCase
import app.repository.CalculateRepository
import repositories.IdentityRepository
import app.repository.OrderDeeplinkRepository
import repositories.OrderRepository
import routeitems.RouteInfo
import routeitems.RouteItem
import routepoints.RoutePointData
import app.ext.DistanceUtils
import usecases.CanCalculateOrderUseCase
import usecases.GetOrderMascotUseCase
import app.notification.DateFormats
import app.notification.UiUtils
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The view model registers itself as a listener with the auth and payments interactors on
 * ON_START. Coroutines started by launch and launchIn(this) run in the scope that BaseViewModel
 * gives this class.
 */
class OrderServiceViewModel(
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

) : BaseViewModel(), PaymentMethodsListener, FirstLocationReceiver.Listener, SessionEventListener {

    // Cancelled at the start of every calculate(), so only the newest calculation can post
    // results. Together with the delay in the job, a burst of route changes collapses into one
    // request.
    private var calculateJob: Job? = null
    // Set by changeFirstAddressViaUserLocation. It is cancelled right before a deeplink is
    // handled, so a pending location lookup no longer writes a route point after the deeplink is
    // applied.
    private var firstAddressJob: Job? = null
    // Created on each ON_START and cancelled on ON_STOP, so suggestion states are only handled
    // while the screen is started.
    private var suggestStateJob: Job? = null

    // Job of the latest order loading; deeplinks are handled once it completes
    private var orderLoadingJob: Job = Job().apply { complete() }

    // Read-only access for the options screen. The getters built by createOptionsCallbacks read
    // the repository and interactors at call time, so the values are never a snapshot taken when
    // the callbacks were made.
    interface OptionsCallbacks {
        fun getTariffs(): List<TariffCategory>?

        fun getRoutePoints(): List<RoutePointData>

        fun getCalculateResponse(): CalculateResponse?

        fun getRoutePointExtras(): Map<Int, RoutePointExtra>
    }

    // Set only in init, from the first cached tariff's currency when it is non-empty.
    // currencyCode() reads the memory cache instead of this value.
    private val mutableCurrency = MutableLiveData<String>()
    val currency: LiveData<String> = mutableCurrency

    private val mutableIsAuthorized = MutableLiveData<Boolean>()
    val isAuthorized: LiveData<Boolean> = mutableIsAuthorized

    // True when newOrderController reports that this is not a new order. init uses it to skip the
    // reset, and updateAdditionalOptionsState uses it to show no additional options.
    private val mutableIsRepeatOrder = MutableLiveData<Boolean>()
    val isRepeatOrder: LiveData<Boolean> = mutableIsRepeatOrder

    // createOrder and startOrderCreating post LoadingState, ErrorState or CreatedState here.
    // createOrder always posts NavigationState(false) last.
    private val createOrderState = MutableLiveData<OrderState>()
    val orderState: LiveData<OrderState> = createOrderState

    private val mutableIsCalculating = MutableLiveData<Boolean>()
    val isCalculating: LiveData<Boolean> = mutableIsCalculating

    private val mutableIsInitialLoading = MutableLiveData<Boolean>()
    val isInitialLoading: LiveData<Boolean> = mutableIsInitialLoading

    // Index of the route point being filled from the device location, which is the current point
    // count (the next free slot). Null when no lookup is running.
    private val mutableLocatingPointIndex = MutableLiveData<Int?>()
    val locatingPointIndex: LiveData<Int?> = mutableLocatingPointIndex

    // One-shot event carrying the address text of the user's current location, used to ask whether
    // to replace a found point.
    private val mutableRoutePointChangeConfirmation = SingleLiveEvent<String>()
    val routePointChangeConfirmation: LiveData<String> = mutableRoutePointChangeConfirmation

    // Route items and route info as built by UiUtils.buildRouteItems for the current order and
    // city.
    private val mutableRouteItems = MutableLiveData<Pair<List<RouteItem>, RouteInfo>>()
    val routeItems: LiveData<Pair<List<RouteItem>, RouteInfo>> = mutableRouteItems

    // Position of a route point whose city must be checked, posted by checkAddressCity.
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

    // First is the order date formatted in the profile time zone, second is the order's own
    // timeText.
    private val mutableOrderTime = MutableLiveData<Pair<String, String>>()
    val orderTime: LiveData<Pair<String, String>> = mutableOrderTime

    // Null when the order cannot be calculated or the calculation returned no response.
    private val mutableCalculation = MutableLiveData<CalculateDataset?>()
    val calculation: LiveData<CalculateDataset?> = mutableCalculation

    private val mutableOrderEvent = SingleLiveEvent<OrderDialogEvent>()
    val orderEvent: LiveData<OrderDialogEvent> = mutableOrderEvent

    private val mutableIsSimplifiedMode = MutableLiveData<Boolean>()
    val isSimplifiedMode: LiveData<Boolean> = mutableIsSimplifiedMode

    // Only updated while simplified mode is on, from the first built route item.
    private val mutableFirstRoutePoint = MutableLiveData<RoutePoint?>()
    val firstRoutePoint: LiveData<RoutePoint?> = mutableFirstRoutePoint

    // Number of filled, visible options, plus one for a comment and one for another phone, as
    // counted by updateFieldsCount.
    private val mutableOptionsCount = MutableLiveData<Int>()
    val optionsCount: LiveData<Int> = mutableOptionsCount

    // One-shot events that stop order creation, one before identity requirements and one before
    // identity verification.
    private val mutableIdentityRequirements = SingleLiveEvent<IdentityRequirements>()
    val identityRequirements: LiveData<IdentityRequirements> = mutableIdentityRequirements

    private val mutableIdentityVerificationRequired = SingleLiveEvent<Unit>()
    val identityVerificationRequired: LiveData<Unit> = mutableIdentityVerificationRequired

    // One-shot signal from checkOrderBro that the check passed without creating an order.
    private val mutableOrderChecked = SingleLiveEvent<Unit>()
    val orderChecked: LiveData<Unit> = mutableOrderChecked

    // Must run before the screen uses the view model. Order emissions are collected in the given
    // coroutineScope, while deeplinks are collected in the view model's own scope.
    fun init(context: Context?, coroutineScope: CoroutineScope) {
        // The cached dataset may be missing. Then null tariffs and a null carrier are passed on
        // and no currency is posted.
        val dataset = memoryCache.get("OrderServiceDataset") as? OrderServiceDataset
        // The reads of mutableIsRepeatOrder.value below see this value at once only when init runs
        // on the main thread, where postOrSet uses setValue.
        mutableIsRepeatOrder.postOrSet(!newOrderController.isNewOrder())
        dataset?.tariffs?.firstOrNull()?.currency
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                mutableCurrency.postOrSet(it)
            }
        orderInteractor.setTariffs(
            dataset?.tariffs?.toMutableList(),
            dataset?.carrier,
            false
        )
        // Mode 0 is Context.MODE_PRIVATE. The saved "tariffs" and "carrier" entries are removed
        // after the cached dataset was applied.
        context?.getSharedPreferences("priravik", 0)
            ?.edit()
            ?.remove("tariffs")
            ?.remove("carrier")
            ?.apply()

        // Only a new order clears an existing order and the address suggestions. A repeat order
        // keeps what is already filled in.
        if (mutableIsRepeatOrder.value != true) {
            if (!orderInteractor.isOrderEmpty()) {
                orderInteractor.reset()
            }
            suggestAddressInteractor.reset()
        }
        // The initial loading flag is shown only for a new order. The first order emission clears
        // it below.
        mutableIsInitialLoading.postOrSet(!(mutableIsRepeatOrder.value ?: false))
        mutableIsSimplifiedMode.postOrSet(authInteractor.settings?.simplifiedMode ?: false)

        // Every order emission rebuilds all derived screen state. An error while loading one
        // emission is skipped, so later emissions still update the state.
        repository.observeOrder()
            .onEach { order ->
                try {
                    loadOrder(context, order)
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the collection stop when the scope is
                    // cancelled, while other errors only skip one emission.
                    throw e
                } catch (e: Exception) {
                }
                // Runs even when loadOrder threw, so the loading indicator never stays on after an
                // emission.
                mutableIsInitialLoading.postOrSet(false)
            }
            .catch { }
            .launchIn(coroutineScope)

        // Each non-null deeplink waits for the latest order load. invokeOnCompletion runs the
        // handler at once when that job has already finished, as the initial completed Job has.
        // Otherwise the handler runs on the thread that completes the load.
        orderDeeplinkRepository.get()
            .filterNotNull()
            .onEach { deeplink ->
                orderLoadingJob.invokeOnCompletion {
                    // Stops a pending location lookup so it does not set a route point after the
                    // deeplink.
                    firstAddressJob?.cancel()
                    orderDeeplinkInteractor.handleDeeplink(deeplink, context)
                }
            }
            .catch { }
            .launchIn(this)

        // Starts looking up the user's location for the next free route point, with the job kept
        // in firstAddressJob.
        changeFirstAddressViaUserLocation(context)
    }

    // ON_START and ON_STOP pair up the suggestion collector and the first-location listener.
    // ON_START and ON_DESTROY pair up the auth and payments listeners. Other events are ignored.
    fun onNewLifecycleEvent(context: Context?, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                authInteractor.addListener(this, false)
                paymentsInteractor.addListener(this)
                // A new collector is made on every start. ON_STOP cancels it, so at most one runs
                // between a start and the next stop.
                suggestStateJob = suggestAddressInteractor.getState()
                    .onEach { state ->
                        when (state) {
                            is SuggestAddressState.Searching -> {
                                // While searching, the route is rebuilt and the next free slot,
                                // the current point count, is marked as locating.
                                mutableLocatingPointIndex.postOrSet(orderInteractor.getPointCount())
                                updateRoute(context, repository.observeOrder().value)
                            }
                            is SuggestAddressState.LocationUnavailable -> {
                                mutableLocatingPointIndex.postOrSet(null)
                                updateRoute(context, repository.observeOrder().value)
                                // On a location error the view model waits for the first location
                                // fix, which onFirstLocationReceived uses to change the city.
                                if (state.error != null) {
                                    firstLocationReceiver.addListener(this@OrderServiceViewModel)
                                }
                            }
                            is SuggestAddressState.Found -> {
                                mutableLocatingPointIndex.postOrSet(null)
                                val foundPoint = state.point
                                if (foundPoint != null) {
                                    // Mode defaults to AUTO. A remote config string is upper-cased
                                    // with Locale.ROOT and matched to the enum, so "with_dialog"
                                    // gives WITH_DIALOG, while a missing or unknown name keeps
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
                                    // In WITH_DIALOG mode the found point is never written. At
                                    // most a confirmation with the current location's address is
                                    // posted, and the rest of this emission is skipped.
                                    if (mode == AddAutoSearchAddressMode.WITH_DIALOG) {
                                        tryToShowFromRoutePointChangeConfirmationDialog(foundPoint)
                                        return@onEach
                                    }
                                }
                                // Reached in AUTO mode or when the state has no point. The address
                                // is resolved from the state's location, and a null address ends
                                // handling without changes.
                                val point = addressesInteractor.getAddressByLocation(state.location)
                                    ?: return@onEach
                                updateRoute(context, repository.observeOrder().value)
                                // The point is written at the current point count. With no points
                                // set that is index 0, so checkAddressCity also changes the city.
                                val index = orderInteractor.getPointCount()
                                orderInteractor.setPoint(index, point)
                                // suggested is true, so only a delivery tariff triggers the
                                // city-check event here.
                                checkAddressCity(index, point, true)
                            }
                            else -> {
                            }
                        }
                    }
                    .catch { }
                    .launchIn(this)
            }
            // The auth and payments listeners stay registered until ON_DESTROY.
            Lifecycle.Event.ON_STOP -> {
                suggestStateJob?.cancel()
                firstLocationReceiver.removeListener(this)
            }
            Lifecycle.Event.ON_DESTROY -> {
                authInteractor.removeListener(this)
                paymentsInteractor.removeListener(this)
                // Clears any locating indicator left by a lookup that did not finish.
                mutableLocatingPointIndex.postOrSet(null)
            }
            else -> {
            }
        }
    }

    // Puts a clone of the current order into the memory cache under "ORDER_OBJECT" before building
    // the intent. The remote config flag picks which options activity gets the same arguments.
    fun createOrderOptionsIntent(fragment: Fragment): Intent {
        val newDesignOrderOptionsEnabled =
            getBooleanFromRemoteConfigUseCase.getBoolean("newDesignOrderOptions", false)
        val order = repository.observeOrder().value.clone()
        memoryCache.put("ORDER_OBJECT", order)
        return if (newDesignOrderOptionsEnabled) {
            ExtraOptionsActivity.newIntent(fragment, true, canCalculateOrderUseCase(order), ArrayList(), false)
        } else {
            AdditionalOptionsActivity.newIntent(fragment, true, canCalculateOrderUseCase(order), ArrayList(), false)
        }
    }

    // Each call returns a new object, and every getter reads live state when it is invoked.
    fun createOptionsCallbacks(): OptionsCallbacks = object : OptionsCallbacks {

        override fun getTariffs(): List<TariffCategory>? = tariffsInteractor.getTariffs(-1)

        override fun getRoutePoints(): List<RoutePointData> =
            DistanceUtils.buildRoutePoints(repository.observeOrder().value, currencyCode())

        override fun getCalculateResponse(): CalculateResponse? = calculateRepository.get().value.response

        override fun getRoutePointExtras(): Map<Int, RoutePointExtra> =
            repository.observeOrder().value.routePointExtras
    }

    // Runs the order check for the current create mode and branches on the result. Every path ends
    // with NavigationState(false), including the path through startOrderCreating. A null event
    // posts nothing but that final state.
    suspend fun createOrder(
        context: Context,
        skipIdentityRequirements: Boolean = false,
        skipIdentity: Boolean = false
    ) {
        val event = checkOrderInteractor.check(
            orderInteractor.getCreateOrderMode(repository.observeOrder().value)
        )
        when (event) {
            is OrderDialogEvent.Success -> {
                startOrderCreating(context, skipIdentityRequirements, skipIdentity)
            }
            is OrderDialogEvent.ConfirmationRequired -> {
                // Confirmation keeps the form in the loading state and hands the event to the
                // screen to ask the user.
                createOrderState.postOrSet(OrderState.LoadingState)
                mutableOrderEvent.postOrSet(event)
            }
            is OrderDialogEvent.Denied -> {
                createOrderState.postOrSet(OrderState.ErrorState)
                mutableOrderEvent.postOrSet(event)
            }
            else -> {
                // Any other non-null event is passed to the screen without changing the order
                // state first.
                if (event != null) {
                    mutableOrderEvent.postOrSet(event)
                }
            }
        }
        createOrderState.postOrSet(OrderState.NavigationState(false))
    }

    // Only a non-empty Google Pay token from the payment data goes on to createOrder with default
    // flags. A null payment data or an empty token posts ErrorState, then NavigationState(false).
    suspend fun createOrderWithGooglePay(context: Context, paymentData: PaymentData?) {
        val token = paymentData?.let { GooglePayUtils.getToken(it) }
        if (!token.isNullOrEmpty()) {
            orderInteractor.setGooglePayToken(token)
            createOrder(context)
            return
        }
        createOrderState.postOrSet(OrderState.ErrorState)
        createOrderState.postOrSet(OrderState.NavigationState(false))
    }

    // Runs the same check as createOrder but never creates an order. Success is reported as
    // orderChecked and any other non-null event as an order event, both through postValue.
    fun checkOrderBro() {
        launch {
            val event = checkOrderInteractor.check(
                orderInteractor.getCreateOrderMode(repository.observeOrder().value)
            )
            if (event is OrderDialogEvent.Success) {
                mutableOrderChecked.postValue(Unit)
            } else if (event != null) {
                mutableOrderEvent.postValue(event)
            }
        }
    }

    // Marks the next free slot as locating and resolves the device location to an address. A null
    // address clears the mark and stops. Otherwise the route is rebuilt from the order value read
    // before the point is set. Then the point is written at the point count and checked as a
    // suggested point.
    suspend fun tryToChangeFirstAddressViaUserLocation(context: Context?) {
        mutableLocatingPointIndex.postValue(orderInteractor.getPointCount())
        val location = locationCenter.getLocation()
        val address = addressesInteractor.getAddressByLocation(location)
        if (address == null) {
            mutableLocatingPointIndex.postValue(null)
            return
        }
        updateRoute(context, repository.observeOrder().value)
        val index = orderInteractor.getPointCount()
        orderInteractor.setPoint(index, address)
        checkAddressCity(index, address, true)
        mutableLocatingPointIndex.postValue(null)
    }

    // The job is kept so that deeplink handling in init can cancel the lookup.
    fun changeFirstAddressViaUserLocation(context: Context?) {
        firstAddressJob = launch {
            tryToChangeFirstAddressViaUserLocation(context)
        }
    }

    // The methods list is not used. The order's current payment method is posted again.
    override fun onPaymentMethodsChanged(methods: List<PaymentMethod>?) {
        mutablePaymentMethod.postOrSet(repository.observeOrder().value.paymentMethod)
    }

    // Called once a location fix arrives after a suggestion error. The listener is registered only
    // in that case.
    override fun onFirstLocationReceived(location: Location) {
        launch {
            changeCityInteractor.changeCityByLocation(location)
        }
    }

    // calculate() reads this flag and does not start a calculation while simplified mode is on.
    override fun onSettingsChanged() {
        mutableIsSimplifiedMode.postOrSet(authInteractor.settings?.simplifiedMode ?: false)
    }

    // With a context, the method id (0 when null) and type are stored under "method" and
    // "method_type" in the "priravik" preferences. Without one, only the order and the LiveData
    // are updated.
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

    // Waits for the job returned by the interactor when there is one, so callers resume after the
    // price is applied.
    suspend fun setPrice(price: String) {
        orderInteractor.setPrice(price)?.join()
    }

    // Does nothing unless the cache flag "NEED_READ_OPTIONS" equals true. The flag is removed
    // first, so a result is read once. "COMMENT" and "OTHER_PHONE" must hold a String or nothing,
    // else the cast throws. They are applied even when null.
    @Suppress("UNCHECKED_CAST")
    suspend fun updateAdditionalOptions() {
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
        orderInteractor.sendComment(comment)?.join()
    }

    suspend fun setOtherPhone(phone: String?) {
        orderInteractor.setOtherPhone(phone)
    }

    fun changeOption(option: Option) {
        orderInteractor.toggleOption(option)
    }

    // Clears the order and the address suggestions together, as a new order does in init.
    fun clearOrder() {
        orderInteractor.clear()
        suggestAddressInteractor.reset()
    }

    suspend fun setAgreementAccepted(accepted: Boolean) {
        orderInteractor.setAgreementAccepted(accepted)
    }

    suspend fun setRulesAccepted(accepted: Boolean) {
        orderInteractor.setRulesAccepted(accepted)
    }

    // The date is formatted in the server format using the time zone of start, and a null date
    // clears the time. Then a new calculation starts, because the time is part of the order.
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

    // Returns true when the order has no tariff, matching the default in
    // updateAdditionalOptionsState.
    suspend fun isOptionsAllowed(): Boolean {
        return repository.observeOrder().value.tariffs?.firstOrNull()?.optionsAllowed ?: true
    }

    // Reruns the full load for the order value held now, the same as when a new emission arrives.
    suspend fun reloadOrder(context: Context?) {
        loadOrder(context, repository.observeOrder().value)
    }

    // Position 0 always changes the city. The check event fires for any delivery tariff, or for a
    // set point chosen by the user whose city check is required. For example, a suggested point at
    // position 0 on a non-delivery tariff posts nothing.
    suspend fun checkAddressCity(position: Int, point: RoutePoint, suggested: Boolean) {
        if (position == 0) {
            changeCityInteractor.changeCity(point)
        }
        val isPointSet = orderInteractor.isPointSet(position)
        if (isDelivery() || (!suggested && isPointSet && isCityCheckRequired(position))) {
            mutableCheckCityEvent.postOrSet(position)
        }
    }

    // Starts from the order's current payment method and its payment types.
    suspend fun createPaymentMethodsDialog(callbacks: PaymentMethodsDialog.Callbacks?): PaymentMethodsDialog {
        val order = repository.observeOrder().value
        return PaymentMethodsDialog.newInstance(callbacks, null, order.paymentMethod, order.paymentTypes)
    }

    // The dialog gets the order date, time zone and language from the profile and the city name
    // from the session.
    suspend fun createPreOrderTimeDialog(callbacks: PreOrderTimeDialog.Callbacks?): PreOrderTimeDialog {
        val date = orderInteractor.getOrderDate(authInteractor.profile?.timeZone)
        return PreOrderTimeDialog.newInstance(
            callbacks,
            null,
            date,
            true,
            authInteractor.profile?.timeZone,
            authInteractor.session.city?.name,
            authInteractor.profile?.language
        )
    }

    suspend fun createOrderDialog(callbacks: OrderDialog.Callbacks): OrderDialog {
        return OrderDialog.newInstance(authInteractor.profile?.id, callbacks)
    }

    // Point data comes from the built route points at the index, and an index past the end gives a
    // null point. The meet hint falls back to defaultMeetHint. Contact names exist only for
    // delivery: sender for index 0, receiver otherwise. The address stays editable unless the
    // tariff's settings for that point say otherwise.
    suspend fun createRoutePointDialog(
        index: Int,
        defaultMeetHint: String,
        callbacks: RoutePointDialog.Callbacks
    ): RoutePointDialog {
        val order = repository.observeOrder().value
        val names = getContactNames(index == 0)
        val pointData = DistanceUtils.buildRoutePoints(order, currencyCode()).getOrNull(index)
        val point = pointData?.point
        val meetHint = pointData?.settings?.meetHint ?: defaultMeetHint
        val delivery = isDelivery()
        val showBrariTix = !isBrariTixHidden()
        val name = names?.first
        val phone = names?.second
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

    // The remote config check returns before the previous job is cancelled. In simplified mode the
    // previous job is cancelled but no new one starts. A cancel during the delay stops the job
    // before any request is sent.
    suspend fun calculate() {
        if (UiUtils.isCalculationDisabled(getBooleanFromRemoteConfigUseCase)) return
        calculateJob?.cancel()
        if (mutableIsSimplifiedMode.value == true) return
        calculateJob = launch {
            // The order and tariff are read before the delay. A change during the delay leads to a
            // new calculate() that cancels this job.
            val order = repository.observeOrder().value
            // An order that cannot be calculated clears the loading flag and the previous result
            // instead of keeping an old price.
            if (!canCalculateOrderUseCase(order)) {
                mutableIsCalculating.postOrSet(false)
                mutableCalculation.postOrSet(null)
                return@launch
            }
            mutableIsCalculating.postOrSet(true)
            val tariff = order.tariffs?.firstOrNull()
            // Debounce frequent route changes
            delay(500L)
            val response = calculateInteractor.calculate(null, order.calculateParams)
            // A null response posts a null dataset. The flag is true when the response has a
            // non-empty message, and the lambda pairs the tariff read earlier with the response.
            val dataset = response?.let {
                CalculateDataset(
                    { tariff to it },
                    it.title,
                    it.price,
                    !it.message.isNullOrEmpty(),
                    it.tariffName,
                    it.details
                )
            }
            mutableCalculation.postOrSet(dataset)
            mutableIsCalculating.postOrSet(false)
        }
    }

    // Runs on Dispatchers.IO and stores its own job in orderLoadingJob, so deeplinks wait for this
    // load. calculate() launches in the view model's scope, so this job completes without waiting
    // for the price.
    private suspend fun loadOrder(context: Context?, order: Order2) {
        withContext(Dispatchers.IO) {
            orderLoadingJob = coroutineContext[Job] ?: Job().apply { complete() }
            mutableIsAuthorized.postOrSet(authInteractor.isAuthorized())
            updateRoute(context, order)
            updateOrderInfo(order)
            updateAdditionalOptionsState(order)
            updateOrderTime(context, order)
            updatePaymentMethods()
            updateFieldsCount(order)
            // For a valid order the city follows the first route point and repeat-order field
            // availability is turned off.
            if (orderInteractor.isOrderValid()) {
                changeCityInteractor.changeCity(order.routePoints.firstOrNull())
                orderInteractor.setRepeatOrderFieldsAvailability(false)
            }
            calculate()
        }
    }

    // Posts LoadingState first. The identity-requirements check runs when it is not skipped and
    // settings require identity. Only when that branch is not taken is the verification status
    // checked, unless skipIdentity is set. Either identity stop returns with the state still
    // loading.
    private suspend fun startOrderCreating(
        context: Context,
        skipIdentityRequirements: Boolean,
        skipIdentity: Boolean
    ) {
        createOrderState.postOrSet(OrderState.LoadingState)
        if (!skipIdentityRequirements && authInteractor.settings?.identityRequired == true) {
            val requirements =
                authInteractor.getIdentityRequirements(IdentityRequirements.Reason.CreateOrder)
            if (requirements != null && requirements.isRequired) {
                mutableIdentityRequirements.postOrSet(requirements)
                return
            }
        } else if (!skipIdentity) {
            val status = identityRepository.getStatus()
            if (status != null && status.isRequired(IdentityStatus.Requirement.Target.ORDER)) {
                // Verification is only requested when verify fails for an authorized user. A
                // failed check for an unauthorized user goes on to create the order.
                if (!identityInteractor.verify(context) && authInteractor.isAuthorized()) {
                    mutableIdentityVerificationRequired.postOrSet(Unit)
                    return
                }
            }
        }

        // Uses the same remote config switch as calculate() to choose creation with or without
        // calculation.
        val result = if (!UiUtils.isCalculationDisabled(getBooleanFromRemoteConfigUseCase)) {
            orderInteractor.createOrder(repository.observeOrder().value, CreateOrderMode.Default)
        } else {
            orderInteractor.createOrderWithoutCalculation(repository.observeOrder().value, CreateOrderMode.Default)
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

        // The trip is fetched only when the result has an order id. The clone gets the id, or -1
        // without one.
        val trip = result.orderId?.let { tripsInteractor.getTrip(it, true) }
        val createdOrder = repository.observeOrder().value.clone()
        createdOrder.setOrderId(result.orderId ?: -1L)
        val state = OrderState.CreatedState(createdOrder, trip, getOrderMascotUseCase())
        createOrderState.postOrSet(state)
        // Clearing runs in its own scope on Dispatchers.Default, apart from the view model's
        // scope, with a handler that drops any exception.
        CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }).launch {
            orderInteractor.clear()
            suggestAddressInteractor.reset()
        }
    }

    // Posts the address of the current location only when it resolves and its text for the session
    // city differs from the found point's text.
    private suspend fun tryToShowFromRoutePointChangeConfirmationDialog(point: RoutePoint) {
        val cityId = authInteractor.session.city?.id
        val location = locationCenter.getLocation()
        val address = addressesInteractor.getAddressByLocation(location)
        if (address != null && address.getAddress(cityId) != point.getAddress(cityId)) {
            mutableRoutePointChangeConfirmation.postValue(address.getAddress(cityId))
        }
    }

    // Loads methods only when none are cached, the order has tariff ids, the user is authorized
    // and no load is marked running. After a load, the method matching the current id and type is
    // selected again. The loading flag is cleared and the order's method posted on every path.
    private suspend fun updatePaymentMethods() {
        if (paymentsInteractor.getPaymentMethods().isEmpty()) {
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
        mutableIsLoadingPaymentMethods.postOrSet(false)
        mutablePaymentMethod.postOrSet(repository.observeOrder().value.paymentMethod)
    }

    // For example, two options with values, one visible and one hidden, plus a comment and no
    // other phone, give 2.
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

    // Both the order date and the formatting use the profile time zone, which may be null.
    private suspend fun updateOrderTime(context: Context?, order: Order2) {
        val timeZone = authInteractor.profile?.timeZone
        val time = UiUtils.formatOrderDate(context, orderInteractor.getOrderDate(timeZone), timeZone)
        mutableOrderTime.postOrSet(Pair(time, order.timeText))
    }

    // Only options that OptionsFilter.filterMain keeps are shown on the main form.
    private suspend fun updateOrderInfo(order: Order2) {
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

    // Route items are built for the current city and contacts, and the currency code is read
    // lazily through the lambda.
    private suspend fun updateRoute(context: Context?, order: Order2) {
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
        if (mutableIsSimplifiedMode.value == true) {
            mutableFirstRoutePoint.postOrSet(route.first.firstOrNull()?.data?.point)
        }
    }

    // Returns an empty code when the cache holds no String under "CURRENCY".
    private fun currencyCode(): String {
        return memoryCache.get("CURRENCY") as String? ?: ""
    }

    private fun isBrariTixHidden(): Boolean {
        return repository.observeOrder().value.tariffs?.firstOrNull()?.brariTixHidden ?: false
    }

    private fun isDelivery(): Boolean {
        return repository.observeOrder().value.tariffs?.firstOrNull()?.isDelivery ?: false
    }

    // Requirements in the tariff's point settings win. Without them only position 0 is checked,
    // and only when the auth interactor enables city checks.
    private fun isCityCheckRequired(position: Int): Boolean {
        val requirements = repository.observeOrder().value.tariffs?.firstOrNull()
            ?.getPointSettings(position)
            ?.requirements
        if (requirements != null) {
            return requirements.cityCheckRequired
        }
        return position == 0 && authInteractor.isCityCheckEnabled()
    }

    // Returns null for non-delivery tariffs or when no contacts are set.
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
        // On the main thread the new value is visible to .value reads at once. From other threads
        // it arrives later, and consecutive posts may be merged so observers see only the last
        // one.
        if (UiUtils.isMainThread()) {
            setValue(value)
        } else {
            postValue(value)
        }
    }
}
