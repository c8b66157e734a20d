/*
 * Backs the order panel screen by collecting the checkout service's order flow and rebuilding the
 * panel's state on every emission. That state covers whether ordering is possible, the time and
 * phone summary, payment methods, the details counter and the service-screen event, and each
 * rebuild ends with a fresh price calculation. Each value lives in a private mutable LiveData that
 * is read through a public alias, and every write uses setValue on the main thread and postValue
 * on other threads. initialize (or init) must run first, because it starts the order and deeplink
 * collections. onStart and onStop add and remove the listeners and the address-suggestion
 * collection, and createOrder moves the panel through checking, identity, validation and the
 * active order.
 */
package com.priravik.priravik.feature.order

import app.model.CalculateItem
import javax.inject.Inject
import app.dialog.ExtraOptionsDialog
import androidx.lifecycle.map
import android.net.Uri
import app.model.RoutePoint
import app.model.DriverAddress
import app.model.TariffCategory
import app.model.Option
import app.model.ConfirmationMode
import app.model.VisibilityMode
import app.model.Order2
import app.model.CalculateDataset
import app.model.ScreenState
import app.model.OrderServiceDataset
import app.model.OrderState
import app.model.AuthResponse
import app.trip.usecase.UpdateRoutePointDeliveryTimeUseCase
import usecases.GetOrderMascotUseCase as OrderMascotUseCase
import usecases.CanCalculateOrderUseCase
import cache.MemoryCache
import app.payment.PaymentMethod
import app.ext.DistanceUtils
import meta.TariffRoutePoint as RouteItem
import app.dialog.PreOrderTimeDialog
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.remoteconfig.EnumRemoteConfigUseCase
import debug.DebugManager
import livedata.SingleLiveEvent
import app.notification.DateFormats
import app.notification.UiUtils
import app.location.LocationCenter
import app.location.LocationSource
import feature.payments.sheet.PaymentMethodsSheet
import googlepay.PaymentDataParser
import app.repository.CheckoutService
import app.repository.CalculateRepository
import app.repository.OrderDeeplinkRepository
import app.repository.PhoneAuthRepository
import app.interactor.AddressesInteractor
import app.interactor.CheckOrderInteractor
import app.interactor.IdentityInteractor
import app.interactor.LocationSink
import app.interactor.LocationTracker
import app.interactor.OrderController
import app.interactor.OrderDeeplinkInteractor
import app.interactor.OrderValidation
import app.interactor.PaymentMethodRepository
import app.interactor.ProfileApi
import app.interactor.PaymentMethodsListener
import app.interactor.Refreshable
import app.interactor.SessionEventListener
import app.interactor.SessionRepository
import app.interactor.LocationState
import app.interactor.TariffDataSource
import app.interactor.TripRepository
import com.priravik.priravik.exceptions.RegionNotAvailableException
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.options.additional.AdditionalOptionsActivity
import com.priravik.priravik.feature.options.extra.ExtraOptionsActivity
import com.priravik.priravik.struct.CalculateResponse
import com.priravik.priravik.struct.IdentityRequirements
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.fragment.app.Fragment
import com.google.android.gms.wallet.PaymentData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Acts as the location, payment-method and session listener through onLocation, onMethodsChanged,
 * onReady and onCancel. BaseViewModel serves as the CoroutineScope behind each bare launch and
 * launchIn(this) below, so that work ends with this model's scope.
 */
class OrderPanelViewModel @Inject constructor(
    private val memoryCache: MemoryCache,
    private val locationCenter: LocationCenter,
    private val firstLocationReceiver: LocationSource,
    private val repository: CheckoutService,
    private val identityRepository: PhoneAuthRepository,
    private val authInteractor: SessionRepository,
    private val calculateInteractor: ProfileApi,
    private val calculateRepository: CalculateRepository,
    private val orderDeeplinkRepository: OrderDeeplinkRepository,
    private val addressesInteractor: AddressesInteractor,
    private val orderInteractor: OrderController,
    private val checkOrderInteractor: CheckOrderInteractor,
    private val tariffsInteractor: TariffDataSource,
    private val paymentsInteractor: PaymentMethodRepository,
    private val suggestAddressInteractor: LocationTracker,
    private val changeCityInteractor: LocationSink,
    private val tripsInteractor: TripRepository,
    private val identityInteractor: IdentityInteractor,
    private val orderDeeplinkInteractor: OrderDeeplinkInteractor,
    private val getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
    private val getEnumFromRemoteConfigUseCase: EnumRemoteConfigUseCase,
    private val debugManager: DebugManager,
    private val updateRoutePointDeliveryTimeUseCase: UpdateRoutePointDeliveryTimeUseCase,
    private val getOrderMascotUseCase: OrderMascotUseCase,
    private val canCalculateOrderUseCase: CanCalculateOrderUseCase
) : BaseViewModel(),
    LocationSource.LocationListener,
    PaymentMethodsListener,
    SessionEventListener,
    Refreshable {

    // The newest price calculation. Every calculate() cancels it before doing anything else, so
    // only the latest request can publish a price.
    private var calculateJob: Job? = null
    // Set inside updatePaymentMethods to the job of its main-thread loading block. While that job
    // is active, later calls return at once, so two loads never run together.
    private var paymentsJob: Job? = null
    // The collection of the address-suggestion state started by onStart. onStop cancels it.
    private var startJob: Job? = null

    // Job of the latest order loading; starts out already completed
    private var scopeJob: Job = Job().apply { complete() }

    // True when the session interactor reports no connection at the moment an order is loaded.
    private val loadingMutable = MutableLiveData<Boolean>()
    val loadingLive: LiveData<Boolean> = loadingMutable

    // True while the client's location is being looked up to fill the pickup point.
    private val searchingMutable = MutableLiveData<Boolean>()
    val searchingLive: LiveData<Boolean> = searchingMutable

    // One-shot address title, posted only when the located address differs from the point the
    // suggestion gave.
    private val addressMutable: SingleLiveEvent<String> = SingleLiveEvent<String>()
    val addressLive: LiveData<String> = addressMutable

    // True while payment methods are being fetched in updatePaymentMethods.
    private val progressMutable = MutableLiveData<Boolean>()
    val progressLive: LiveData<Boolean> = progressMutable

    private val methodMutable = MutableLiveData<PaymentMethod>()
    val methodLive: LiveData<PaymentMethod> = methodMutable

    // Always holds the same value as optionsMutable: whether the route allows ordering.
    private val suggestionMutable = MutableLiveData<Boolean>()
    val suggestionLive: LiveData<Boolean> = suggestionMutable

    // First the formatted order time, then the other phone. Either part is an empty string when
    // absent.
    private val summaryMutable = MutableLiveData<Pair<String, String>>()
    val summaryLive: LiveData<Pair<String, String>> = summaryMutable

    private val counterMutable = MutableLiveData<Int>()
    val counterLive: LiveData<Int> = counterMutable

    // Whether the route is complete enough to order. calculate() also requires it to be true
    // before it requests a price.
    private val optionsMutable = MutableLiveData<Boolean>()
    val optionsLive: LiveData<Boolean> = optionsMutable

    // The price shown on the panel. It is null whenever no calculation result exists.
    private val mascotMutable = MutableLiveData<CalculateDataset?>()
    val mascotLive: LiveData<CalculateDataset?> = mascotMutable

    // True only while a calculation job is running, between its start and the publishing of its
    // result.
    private val priceVisibleMutable = MutableLiveData<Boolean>()
    val priceVisibleLive: LiveData<Boolean> = priceVisibleMutable

    private val orderStateMutable = MutableLiveData<OrderState>()
    val orderStateLive: LiveData<OrderState> = orderStateMutable

    private val screenStateMutable = SingleLiveEvent<ScreenState>()
    val screenStateLive: LiveData<ScreenState> = screenStateMutable

    private val tariffsEventMutable = SingleLiveEvent<Unit>()
    val tariffsEventLive: LiveData<Unit> = tariffsEventMutable

    // The network state's active flag. While it is true, calculate() does nothing and
    // checkDeliveryOptions publishes OtherDeniedReason.
    private val legalMutable = MutableLiveData<Boolean>()
    val legalLive: LiveData<Boolean> = legalMutable

    private val deniedReasonMutable: SingleLiveEvent<DeniedOrderReason> = SingleLiveEvent<DeniedOrderReason>()
    val deniedReasonLive: LiveData<DeniedOrderReason> = deniedReasonMutable

    private val identityMutable: SingleLiveEvent<IdentityRequirements> = SingleLiveEvent<IdentityRequirements>()
    val identityLive: LiveData<IdentityRequirements> = identityMutable

    private val orderCreateMutable = SingleLiveEvent<Unit>()
    val orderCreateLive: LiveData<Unit> = orderCreateMutable

    // Builds the pre-order time picker. Its current time comes from the order interactor's local
    // date for the tracking phone, and it also receives the tracking time zone and the account's
    // city name.
    fun createDateTimeDialog(callbacks: PreOrderTimeDialog.TimeSelectListener?): PreOrderTimeDialog {
        val now = orderInteractor.getLocalDate(authInteractor.getTrackingData()?.phone)
        val trackingData = authInteractor.getTrackingData()
        val phone = trackingData?.phone
        val cityName = authInteractor.getAccount().location?.name
        val timeZoneId = authInteractor.getTrackingData()?.timeZoneId
        return PreOrderTimeDialog.newInstance(callbacks, null, now, true, timeZoneId, cityName, null)
    }

    // Each getter reads the order, the calculation and the tariffs at call time, so an options
    // screen holding this object always sees current values.
    fun createOptionsCallbacks(): OptionsProvider {
        return object : OptionsProvider {
            override fun getTariffCategories(): List<TariffCategory>? {
                return tariffsInteractor.getCategoriesByCarrier(-1)
            }

            override fun getRoutes(): List<RouteItem> {
                val order = repository.observeOrder().value
                // Routes are built with the currency code from the memory cache, which is an empty
                // string when none is stored.
                return DistanceUtils.buildRoutes(order, currencyCode)
            }

            override fun getCalculateResponse(): CalculateResponse? {
                return calculateRepository.get().value.response
            }

            override fun getAddresses(): Map<Int, DriverAddress?> {
                return repository.observeOrder().value.serviceRoutePoints
            }
        }
    }

    // Lets option screens pull tariff categories, routes, the last calculation and service
    // addresses from this model.
    interface OptionsProvider {
        fun getTariffCategories(): List<TariffCategory>?
        fun getRoutes(): List<RouteItem>
        fun getCalculateResponse(): CalculateResponse?
        fun getAddresses(): Map<Int, DriverAddress?>
    }

    /** A ready session carries the profile, so the legal flag is read again. */
    override fun onReady() = onCancel()

    // Reads the network state's active flag, treating a missing state as false, and publishes it,
    // exactly as init does.
    override fun onCancel() {
        val isActive = authInteractor.getNetworkState()?.active ?: false
        if (UiUtils.isMainThread()) {
            legalMutable.value = isActive
        } else {
            legalMutable.postValue(isActive)
        }
    }

    // A null throwable is handled like a RegionNotAvailableException. For example,
    // onMapError(null) publishes RegionDeniedReason, while any other exception type publishes
    // nothing.
    fun handleRegionNotAvailable(t: Throwable?) {
        if (t == null || t is RegionNotAvailableException) {
            if (UiUtils.isMainThread()) {
                deniedReasonMutable.value = DeniedOrderReason.RegionDeniedReason
            } else {
                deniedReasonMutable.postValue(DeniedOrderReason.RegionDeniedReason)
            }
        }
    }

    // Publishes the active flag first. It then collects the order in the caller's scope and the
    // deeplinks in this model's scope, so each stops with the scope it was launched in.
    fun init(context: Context?, coroutineScope: CoroutineScope) {
        val isActive = authInteractor.getNetworkState()?.active ?: false
        if (UiUtils.isMainThread()) {
            legalMutable.value = isActive
        } else {
            legalMutable.postValue(isActive)
        }

        repository.observeOrder()
            .onEach {
                // Each emitted order is fully loaded before the flow delivers the next one.
                try {
                    loadOrder(context, it)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the collection can stop. Other exceptions are
                    // swallowed, so one failed load does not end the collection.
                    throw e
                } catch (e: Exception) {
                }
            }.catch {
            }.launchIn(coroutineScope)

        // Null deeplinks are dropped, so only a real deeplink is handed on.
        orderDeeplinkRepository.get()
            .filterNotNull()
            .onEach { deeplink ->
                // the deeplink is applied once the current order loading has finished
                scopeJob.invokeOnCompletion {
                    // The completion handler cannot suspend, so the handling is launched in this
                    // model's scope. When scopeJob has already completed, the handler runs at
                    // once.
                    launch { orderDeeplinkInteractor.handle(context, deeplink) }
                }
            }.catch {
            }.launchIn(this)
    }

    // Returns as soon as any work is started: the calculation itself runs in a launched job. A
    // suspend caller therefore does not wait for the price.
    suspend fun calculate() {
        calculateJob?.cancel()
        // While the active flag is set, no price is requested, and the previous job stays
        // cancelled.
        if (legalLive.value == true) {
            return
        }
        // With no calculable order, or a route that cannot be ordered, the price area is hidden
        // and cleared instead of recalculated.
        if (!canCalculateOrderUseCase.invoke(repository.observeOrder().value) || optionsMutable.value != true) {
            // The map and the joint trips drop the last calculation's route.
            calculateRepository.reset()
            if (UiUtils.isMainThread()) {
                priceVisibleMutable.value = false
            } else {
                priceVisibleMutable.postValue(false)
            }
            if (UiUtils.isMainThread()) {
                mascotMutable.value = null
            } else {
                mascotMutable.postValue(null)
            }
        } else {
            // Runs in this model's scope and keeps the job, so the next calculate() call can
            // cancel it.
            calculateJob = launch {
                if (UiUtils.isMainThread()) {
                    priceVisibleMutable.value = true
                } else {
                    priceVisibleMutable.postValue(true)
                }
                val order = repository.observeOrder().value
                val tariff = order.tariffs?.firstOrNull()
                // The order is read again inside the job, so the price matches the order at run
                // time and not at call time.
                val response = if (canCalculateOrderUseCase.invoke(order)) {
                    // Acts as a debounce. Three calls made 200 ms apart each cancel the previous
                    // job during its delay, so only the third sends a request.
                    delay(500)
                    calculateInteractor.calculate(null, order.calculateParams)
                } else {
                    null
                }
                // A request may still return after a newer calculate() cancelled this job: its result is dropped.
                ensureActive()
                // The order's calculation (under no id) for the map, the joint trips and the price details.
                calculateRepository.emitItem(CalculateItem(null, response))
                // The price text ignores the lambda's argument. The fourth flag is false when
                // priceString is null or empty; for example, a null priceString gives "" and
                // false.
                val dataset = response?.let {
                    CalculateDataset(
                        { _ -> it.priceString.orEmpty() },
                        it.priceSubtitle,
                        it.priceDetails,
                        !it.priceString.isNullOrEmpty(),
                        it.timeToArrival,
                        it.orderDistance
                    )
                }
                if (UiUtils.isMainThread()) {
                    mascotMutable.value = dataset
                } else {
                    mascotMutable.postValue(dataset)
                }
                // Price loading ends after the result is published, whether or not a response
                // arrived.
                if (UiUtils.isMainThread()) {
                    priceVisibleMutable.value = false
                } else {
                    priceVisibleMutable.postValue(false)
                }
            }
        }
    }

    fun isRentAgreeVisible(): Boolean {
        // Reads the first tariff's rent-agree flag. It is true when the order has no tariffs.
        return repository.observeOrder().value.tariffs?.firstOrNull()?.isRentAgree() ?: true
    }

    fun setOptions(options: List<Option>) {
        orderInteractor.setOptions(options)
    }

    // Runs the same full load as a flow emission, using the order currently held by the checkout
    // service.
    suspend fun reloadOrder(context: Context?) {
        loadOrder(context, repository.observeOrder().value)
    }

    // Only a change to point 0 is passed to the city interactor. Changes to other positions have
    // no effect here.
    suspend fun onRoutePointChanged(position: Int, point: RoutePoint) {
        if (position == 0) {
            changeCityInteractor.onPointSelected(point)
        }
    }

    // Must be paired with onStop, which removes the same listeners and cancels this collection.
    fun onStart() {
        authInteractor.subscribe(this, false)
        paymentsInteractor.addListener(this)
        startJob = suggestAddressInteractor.state
            .onEach { state ->
                when (state) {
                    is LocationState.Searching -> {
                        // While a search runs, the first-location listener is removed, so
                        // onLocation does not fire during it.
                        if (UiUtils.isMainThread()) {
                            searchingMutable.value = true
                        } else {
                            searchingMutable.postValue(true)
                        }
                        firstLocationReceiver.removeListener(this)
                        return@onEach
                    }
                    is LocationState.Error -> {
                        if (UiUtils.isMainThread()) {
                            searchingMutable.value = false
                        } else {
                            searchingMutable.postValue(false)
                        }
                        // After a failed search, a non-null error registers this model for the
                        // first location fix, which onLocation then hands to the city interactor.
                        if (state.error != null) {
                            firstLocationReceiver.addListener(this)
                        }
                        // Returns before the shared reset at the end, because the searching flag
                        // was already cleared above.
                        return@onEach
                    }
                    is LocationState.LocationReceived -> {
                        firstLocationReceiver.removeListener(this)
                        val suggested = state.point
                        var askUser = false
                        if (suggested != null) {
                            var mode = ConfirmationMode.AUTO
                            // Mode defaults to AUTO. A raw remote value is upper-cased with
                            // Locale.ROOT, so "with_dialog" becomes WITH_DIALOG, and an unknown
                            // name leaves AUTO in place.
                            val raw = getEnumFromRemoteConfigUseCase.getRawValue("addAutoSearchAddressMode")
                            if (raw != null) {
                                val upper = raw.uppercase(Locale.ROOT)
                                val parsed = runCatching { ConfirmationMode.valueOf(upper) }.getOrNull()
                                if (parsed != null) {
                                    mode = parsed
                                }
                            }
                            // In dialog mode the route is left unchanged; the user may only be
                            // shown the located address through addressMutable.
                            if (mode == ConfirmationMode.WITH_DIALOG) {
                                tryToShowFromRoutePointChangeConfirmationDialog(suggested)
                                askUser = true
                            }
                        }
                        // In AUTO mode, or when no point was suggested, the address found for the
                        // location is stored at the index getPointCount() returns and reported as
                        // a route change.
                        if (!askUser) {
                            val point = addressesInteractor.findPointByLocation(state.location)
                            if (point != null) {
                                val index = orderInteractor.getPointCount()
                                orderInteractor.setPoint(index, point)
                                onRoutePointChanged(index, point)
                            }
                        }
                    }
                    else -> return@onEach
                }
                // Reached only after LocationReceived. The other states returned earlier.
                if (UiUtils.isMainThread()) {
                    searchingMutable.value = false
                } else {
                    searchingMutable.postValue(false)
                }
            }.catch {
            }.launchIn(this)
    }

    // Also clears the searching flag, so the spinner does not outlive the screen.
    fun onStop() {
        authInteractor.removeListener(this)
        paymentsInteractor.removeListener(this)
        startJob?.cancel()
        firstLocationReceiver.removeListener(this)
        if (UiUtils.isMainThread()) {
            searchingMutable.value = false
        } else {
            searchingMutable.postValue(false)
        }
    }

    fun setAccepted(accepted: Boolean) {
        orderInteractor.setOfferAccepted(accepted)
    }

    // Runs the order check, maps its result to a screen state and reacts to that state. Only a
    // Hidden state goes on to create the order.
    suspend fun createOrder(
        context: Context,
        skipIdentityRequirements: Boolean = false,
        skipIdentity: Boolean = false
    ) {
        val result = orderInteractor.checkOrder(repository.observeOrder().value)
        val screenState = checkOrderInteractor.check(result)
        when {
            screenState is ScreenState.Hidden -> {
                startOrderCreating(context, skipIdentityRequirements, skipIdentity)
            }
            // Country selection shows loading under the selection screen.
            screenState is ScreenState.CountrySelection -> {
                if (UiUtils.isMainThread()) {
                    orderStateMutable.value = OrderState.LoadingState
                } else {
                    orderStateMutable.postValue(OrderState.LoadingState)
                }
                if (UiUtils.isMainThread()) {
                    screenStateMutable.value = screenState
                } else {
                    screenStateMutable.postValue(screenState)
                }
            }
            // A Closed screen sets the panel back to idle.
            screenState is ScreenState.Closed -> {
                if (UiUtils.isMainThread()) {
                    orderStateMutable.value = OrderState.IdleState
                } else {
                    orderStateMutable.postValue(OrderState.IdleState)
                }
                if (UiUtils.isMainThread()) {
                    screenStateMutable.value = screenState
                } else {
                    screenStateMutable.postValue(screenState)
                }
            }
            else -> {
                // Any other non-null screen state is shown as it is. A null state shows nothing.
                screenState?.let {
                    if (UiUtils.isMainThread()) {
                        screenStateMutable.value = it
                    } else {
                        screenStateMutable.postValue(it)
                    }
                }
            }
        }
        // Runs after every branch, so the last state written is NavigationState(true), even when
        // startOrderCreating has just written a loading, idle or active state.
        if (UiUtils.isMainThread()) {
            orderStateMutable.value = OrderState.NavigationState(true)
        } else {
            orderStateMutable.postValue(OrderState.NavigationState(true))
        }
    }

    fun setOrderDisclaimerAccepted(accepted: Boolean) {
        orderInteractor.setLegalAccepted(accepted)
    }

    // A date is formatted in the server format using the time zone of start. A null date clears
    // the scheduled time. Either way the price is recalculated afterwards.
    suspend fun setScheduledTime(start: Calendar, date: Date?) {
        if (date != null) {
            val format = DateFormats.serverFormat()
            format.setTimeZone(start.getTimeZone())
            orderInteractor.setDate(format.format(date))
        } else {
            orderInteractor.setDate(null)
        }
        calculate()
    }

    // A missing or empty token resets the panel to idle and then to navigation without ordering. A
    // real token is stored on the order, and createOrder runs with both skip flags false.
    suspend fun handlePaymentData(context: Context, paymentData: PaymentData?) {
        val token = paymentData?.let { PaymentDataParser.extractToken(it) }
        if (token == null || token.isEmpty()) {
            if (UiUtils.isMainThread()) {
                orderStateMutable.value = OrderState.IdleState
            } else {
                orderStateMutable.postValue(OrderState.IdleState)
            }
            if (UiUtils.isMainThread()) {
                orderStateMutable.value = OrderState.NavigationState(true)
            } else {
                orderStateMutable.postValue(OrderState.NavigationState(true))
            }
            return
        }
        orderInteractor.setPaymentData(token)
        createOrder(context)
    }

    suspend fun awaitTextProcessing(text: String?) {
        // Waits for the comment job when sendComment returns one. When it returns null, this
        // returns at once.
        orderInteractor.sendComment(text)?.join()
    }

    private fun sendOtherPhone(phone: String?) {
        orderInteractor.setPhone(phone)
    }

    // Stores the method's id, or 0 when the method is null, together with its type in shared
    // preferences when a context is given. The order and the LiveData are updated in every case.
    fun saveMethod(context: Context?, method: PaymentMethod?) {
        if (context != null) {
            val prefs = context.getSharedPreferences("priravik", 0)
            val editor = prefs.edit()
            editor.putInt("method", method?.id ?: 0)
            editor.putString("method_type", method?.type)
            editor.apply()
        }
        orderInteractor.setPaymentMethod(method)
        if (UiUtils.isMainThread()) {
            methodMutable.value = method
        } else {
            methodMutable.postValue(method)
        }
    }

    fun updateSelectionRestriction(value: Boolean) {
        val order = repository.observeOrder().value
        // Only counts non-null route points. For example, value true with a single filled point
        // gives NotEnoughPointsState; value false always gives NavigationState(true).
        val state = if (value && order.routePoints.filterNotNull().size < 2) {
            OrderState.NotEnoughPointsState
        } else {
            OrderState.NavigationState(true)
        }
        if (UiUtils.isMainThread()) {
            orderStateMutable.value = state
        } else {
            orderStateMutable.postValue(state)
        }
    }

    suspend fun changeFirstAddressViaUserLocation() = tryToChangeFirstAddressViaUserLocation()

    suspend fun tryToChangeFirstAddressViaUserLocation() {
        // Posts the searching flag whatever thread it runs on, and clears it when done, even if no
        // point was found.
        searchingMutable.postValue(true)
        val location = locationCenter.requestLocation()
        val point = addressesInteractor.findPointByLocation(location)
        if (point != null) {
            // The point is stored at the index getPointCount() returns, the same step the AUTO
            // suggestion mode uses.
            val index = orderInteractor.getPointCount()
            orderInteractor.setPoint(index, point)
            onRoutePointChanged(index, point)
        }
        searchingMutable.postValue(false)
    }

    private suspend fun tryToUpdatePointDeliveryTime(order: Order2) {
        val startPoint = order.routePoints.firstOrNull()
        val classId = order.tariffs?.firstOrNull()?.classId
        // The value passed as the delivery time is the categoryId of the category matching the
        // first tariff's classId. It is null when either lookup fails.
        val deliveryTime = tariffsInteractor.getCategory(classId)?.categoryId
        // Point 0 is rewritten only when the use case reports a change, and only while it is
        // still the order's first point: the server answers later, maybe after a city change
        // cleared the order, and the old city's pickup must not come back.
        val updated = updateRoutePointDeliveryTimeUseCase.invoke(startPoint, deliveryTime)
        // Uses ===, so only the exact same point object counts. An equal but replaced point is
        // left alone.
        if (updated && orderInteractor.getOrder().routePoints.firstOrNull() === startPoint) {
            orderInteractor.setPoint(0, startPoint, true)
        }
    }

    // Counts the filled details. For example, two options with values, one of them visible, plus
    // non-empty delivery info and no comment, gives 2.
    private fun updateCounters(order: Order2?) {
        var count = 0
        val options = order?.options
        if (options != null) {
            for (option in options) {
                val c = option.value
                if (!c.isNullOrEmpty() && option.resolveVisibility(order) == VisibilityMode.VISIBLE) {
                    count++
                }
            }
        }
        val deliveryInfo = order?.deliveryInfo
        if (deliveryInfo != null && deliveryInfo.isNotEmpty()) {
            count++
        }
        val comment = order?.orderComment
        if (!comment.isNullOrEmpty()) {
            count++
        }
        if (UiUtils.isMainThread()) {
            counterMutable.value = count
        } else {
            counterMutable.postValue(count)
        }
    }

    private suspend fun updatePaymentMethods() {
        // An active paymentsJob makes this return before anything else, without touching the
        // progress flag or the method LiveData.
        paymentsJob?.let { job ->
            if (job.isActive) return
        }
        val methods = paymentsInteractor.getMethods()
        // Fetches only when no methods are cached, the order has service route points and the
        // session is connected.
        if (methods.isEmpty()) {
            val order = repository.observeOrder().value
            val points = order.serviceRoutePoints
            if (!points.isNullOrEmpty() && authInteractor.isConnected()) {
                if (UiUtils.isMainThread()) {
                    progressMutable.value = true
                } else {
                    progressMutable.postValue(true)
                }
                withContext(Dispatchers.Main) {
                    // Inside withContext, coroutineContext[Job] is the job of this block, so the
                    // check above sees it as active until loading ends.
                    paymentsJob = coroutineContext[Job]
                    val loaded = paymentsInteractor.loadPaymentMethods(
                        tariffIds = repository.observeOrder().value.tariffTypes
                    )
                    // After a load, the order's saved method is looked up again by id and type,
                    // which can also replace it with null.
                    if (loaded != null) {
                        val saved = orderInteractor.getOrder().paymentMethod
                        val method = paymentsInteractor.getPaymentMethodById(saved?.id, saved?.type)
                        orderInteractor.setPaymentMethod(method)
                    }
                }
            }
        }
        // Progress is cleared and the order's method published on every path that reaches here,
        // including when nothing was fetched.
        if (UiUtils.isMainThread()) {
            progressMutable.value = false
        } else {
            progressMutable.postValue(false)
        }
        if (UiUtils.isMainThread()) {
            methodMutable.value = repository.observeOrder().value.paymentMethod
        } else {
            methodMutable.postValue(repository.observeOrder().value.paymentMethod)
        }
    }

    // Decides whether the route allows ordering, publishes the denial when the active flag is set,
    // and then either starts location tracking or updates the pickup delivery time.
    private suspend fun checkDeliveryOptions(context: Context?, order: Order2) {
        val routes = DistanceUtils.buildRoutes(order, currencyCode)
        val firstRoute = routes.firstOrNull()

        // subList(1, 0) throws on an empty route list, so otherRoutes is null in that case.
        val otherRoutes = runCatching { routes.subList(1, routes.size) }.getOrNull()

        var visible = true
        if (firstRoute?.point != null) {
            val otherPoints = otherRoutes?.mapNotNull { it.point }
            // For example, a first point with no other points and no service point under key 1 is
            // visible only when the network state allows single-point orders.
            if (otherPoints.isNullOrEmpty() && order.serviceRoutePoints[1] == null) {
                if (authInteractor.getNetworkState()?.allowSinglePointOrder != true) {
                    visible = false
                }
            }
        } else {
            // With no first point, ordering is never possible.
            visible = false
        }

        if (UiUtils.isMainThread()) {
            suggestionMutable.value = visible
        } else {
            suggestionMutable.postValue(visible)
        }
        if (UiUtils.isMainThread()) {
            optionsMutable.value = visible
        } else {
            optionsMutable.postValue(visible)
        }

        if (legalMutable.value == true) {
            if (UiUtils.isMainThread()) {
                deniedReasonMutable.value = DeniedOrderReason.OtherDeniedReason
            } else {
                deniedReasonMutable.postValue(DeniedOrderReason.OtherDeniedReason)
            }
        }

        // Without a pickup, the location tracker is started. A single-point route instead asks for
        // a new delivery time for its pickup.
        if (firstRoute?.point == null) {
            updateLocationTracker(context)
        } else {
            val pts = otherRoutes?.mapNotNull { it.point }
            if (pts.isNullOrEmpty()) {
                tryToUpdatePointDeliveryTime(order)
            }
        }
    }

    // Read from the memory cache on every access, and an empty string when nothing is stored.
    private val currencyCode: String
        get() = memoryCache.get("CURRENCY") as String? ?: ""

    fun createDeniedOrderDialog(
        deniedOrderReason: DeniedOrderReason,
        callbacks: DeniedCreateOrderDialog.CallCenterCallback
    ): DeniedCreateOrderDialog {
        // Only the region reason looks up the remote-config number. A blank or missing one falls
        // back to the tracking data's call centre.
        val callCenter = if (deniedOrderReason is DeniedOrderReason.RegionDeniedReason) {
            getStringFromRemoteConfigUseCase.invoke("crimeaCallcenterNumber")
        } else {
            null
        }
        return DeniedCreateOrderDialog.newInstance(
            callCenter?.takeIf { it.isNotBlank() } ?: authInteractor.getTrackingData()?.callCenter,
            callbacks
        )
    }

    override fun onLocation(location: Location) {
        // The callback is not suspend, so the city update is launched in this model's scope.
        launch {
            changeCityInteractor.onLocationChanged(location)
        }
    }

    sealed class DeniedOrderReason {
        object RegionDeniedReason : DeniedOrderReason()
        object OtherDeniedReason : DeniedOrderReason()
    }

    // Ignores the list it is given and republishes the order's current method.
    override fun onMethodsChanged(methods: List<PaymentMethod>?) {
        val method = repository.observeOrder().value.paymentMethod
        if (UiUtils.isMainThread()) {
            methodMutable.value = method
        } else {
            methodMutable.postValue(method)
        }
    }

    /** Starts looking for the client's address again (or stops, when it is not wanted now). */
    fun refreshSuggestedAddress(context: Context?) = updateLocationTracker(context)

    fun updateLocationTracker(context: Context?) {
        // Tracking runs only when the app is in the foreground, location is on, no city lookup is
        // active, the user is not authorized and the order is ready. Any other case cancels
        // tracking.
        if (UiUtils.isAppInForeground(context) && UiUtils.isLocationEnabled(context, debugManager)) {
            val cityDataSource = authInteractor.getCityDeferred()
            if ((cityDataSource == null || !cityDataSource.isActive) && !authInteractor.isAuthorized() && orderInteractor.isReady()) {
                // getOrNull gives null when the index is outside the route, and the tracker is
                // then updated with null.
                val point = repository.observeOrder().value.routePoints.getOrNull(orderInteractor.getPointCount())
                suggestAddressInteractor.updateLocation(point)
                return
            }
        }

        suggestAddressInteractor.cancel()
        if (UiUtils.isMainThread()) {
            searchingMutable.value = false
        } else {
            searchingMutable.postValue(false)
        }
    }

    private suspend fun loadOrder(context: Context?, order: Order2) {
        withContext(Dispatchers.Main) {
            // Records this load's job, so deeplinks wait for it and isPanelLoaded stays false
            // until it finishes.
            scopeJob = coroutineContext[Job] ?: Job().apply { complete() }
            val processing = !authInteractor.isConnected()
            if (UiUtils.isMainThread()) {
                loadingMutable.value = processing
            } else {
                loadingMutable.postValue(processing)
            }
            checkDeliveryOptions(context, order)
            updatePickupAddressLabel(context, order)
            updatePaymentMethods()
            updateCounters(order)
            // Once the order is ready, the first point is sent to the city interactor and the flag
            // is reset, so this happens once per readiness.
            if (orderInteractor.isOrderReady()) {
                val point = order.routePoints.firstOrNull()
                changeCityInteractor.onPointSelected(point)
                orderInteractor.setNeeded(false)
            }
            val tariff = order.tariffs?.firstOrNull()
            // Only when the first tariff has routeMeta are the tariffs cached for the service
            // screen and the navigation event fired.
            if (tariff?.routeMeta != null) {
                memoryCache.put("OrderServiceDataset", OrderServiceDataset(order.tariffs, null))
                if (UiUtils.isMainThread()) {
                    tariffsEventMutable.value = Unit
                } else {
                    tariffsEventMutable.postValue(Unit)
                }
            }
            // The price comes last, after the options visibility it depends on has been published.
            calculate()
        }
    }

    private fun updatePickupAddressLabel(context: Context?, order: Order2) {
        val phone = authInteractor.getTrackingData()?.phone
        // Formats the same local date that the time picker starts from, for the tracking phone.
        val time = UiUtils.formatOrderTime(context, orderInteractor.getLocalDate(phone), phone)
        val pair = Pair(time.orEmpty(), order.otherPhone.orEmpty())
        if (UiUtils.isMainThread()) {
            summaryMutable.value = pair
        } else {
            summaryMutable.postValue(pair)
        }
    }

    // Shows loading, runs the identity steps, then validates the order. Success publishes the
    // active order; failure returns the panel to idle and shows an error screen.
    private suspend fun startOrderCreating(
        context: Context,
        skipIdentityRequirements: Boolean,
        skipIdentity: Boolean
    ) {
        if (UiUtils.isMainThread()) {
            orderStateMutable.value = OrderState.LoadingState
        } else {
            orderStateMutable.postValue(OrderState.LoadingState)
        }
        // The requirements are resolved only when they are not skipped and the network state asks
        // for identity. When they are required, the panel stays loading and creation stops.
        if (!skipIdentityRequirements && authInteractor.getNetworkState()?.requiresIdentity == true) {
            val identityRequirements = authInteractor.resolvePlace(IdentityRequirements.PlaceRequest.Place)
            if (identityRequirements?.required == true) {
                if (UiUtils.isMainThread()) {
                    identityMutable.value = identityRequirements
                } else {
                    identityMutable.postValue(identityRequirements)
                }
                return
            }
        } else if (!skipIdentity) {
            val user = identityRepository.getCurrentUser()
            if (user?.hasStatus(AuthResponse.Verification.Status.Required) == true) {
                val passed = identityInteractor.checkIdentity(context)
                // A failed identity check stops creation only while connected. Offline, creation
                // continues.
                if (!passed && authInteractor.isConnected()) {
                    if (UiUtils.isMainThread()) {
                        orderCreateMutable.value = Unit
                    } else {
                        orderCreateMutable.postValue(Unit)
                    }
                    return
                }
            }
        }

        val response = orderInteractor.validateOrder(
            repository.observeOrder().value,
            OrderValidation.Stage.Create
        )
        if (response == null || !response.success) {
            if (UiUtils.isMainThread()) {
                orderStateMutable.value = OrderState.IdleState
            } else {
                orderStateMutable.postValue(OrderState.IdleState)
            }
            // Only the "NoBrariTix" error code gets an indexed text with the tariff id. Every
            // other failure, including a null response, shows a caption whose message may be null.
            if (response != null && response.error?.code == "NoBrariTix") {
                val state = ScreenState.IndexedText(response.message, orderInteractor.getTariffId())
                if (UiUtils.isMainThread()) {
                    screenStateMutable.value = state
                } else {
                    screenStateMutable.postValue(state)
                }
            } else {
                val state = ScreenState.Caption { response?.message.orEmpty() }
                if (UiUtils.isMainThread()) {
                    screenStateMutable.value = state
                } else {
                    screenStateMutable.postValue(state)
                }
            }
        } else {
            // The trip is fetched only when an order id came back. The published order is a clone
            // with that id, or -1 when none came back.
            val tripData = response.orderId?.let { tripsInteractor.getTrip(it, true) }
            val order = repository.observeOrder().value.clone()
            order.orderId = response.orderId ?: -1L
            val active = OrderState.ActiveState(order, tripData, getOrderMascotUseCase.invoke())
            if (UiUtils.isMainThread()) {
                orderStateMutable.value = active
            } else {
                orderStateMutable.postValue(active)
            }
            // Runs in a new scope on the default dispatcher, not tied to this model's scope, with
            // a handler that drops any error.
            val handler = CoroutineExceptionHandler { _, _ -> }
            CoroutineScope(Dispatchers.Default + handler).launch {
                orderInteractor.onOrderCreated(active)
            }
        }
    }

    private suspend fun tryToShowFromRoutePointChangeConfirmationDialog(point: RoutePoint) {
        val placeId = authInteractor.getAccount().location?.placeId
        val location = locationCenter.requestLocation()
        val found = addressesInteractor.findPointByLocation(location)
        // Both titles are taken for the account's place id. Only a differing found address is
        // posted, and the route itself is never changed here.
        if (found != null && found.getTitleForCity(placeId) != point.getTitleForCity(placeId)) {
            addressMutable.postValue(found.getTitleForCity(placeId))
        }
    }

    // Puts a clone of the published order into the memory cache for the options screen and builds
    // the new or old screen's intent, as remote config says.
    fun createOptionsIntent(fragment: Fragment): Intent {
        val useNewOptions = getBooleanFromRemoteConfigUseCase.invoke("newDesignOrderOptions", false)
        val order = repository.observeOrder().value.clone()
        memoryCache.put("ORDER_OBJECT", order)
        return if (useNewOptions) {
            ExtraOptionsActivity.buildFragmentIntent(fragment, true, canCalculateOrderUseCase.invoke(order), ArrayList(), false)
        } else {
            AdditionalOptionsActivity.buildFragmentIntent(fragment, true, canCalculateOrderUseCase.invoke(order), ArrayList(), false)
        }
    }

    suspend fun updateAdditionalOptions() {
        // The flag is removed before use, so cached options, comment and phone are applied only
        // once per flag.
        val hasFlag = memoryCache.get("NEED_READ_OPTIONS") == true
        if (hasFlag) {
            memoryCache.remove("NEED_READ_OPTIONS")
            val options = memoryCache.get("OPTIONS")
            if (options != null) {
                (options as? MutableList<Option>)?.let { setOptions(it) }
            }
            awaitTextProcessing(memoryCache.get("COMMENT") as String?)
            sendOtherPhone(memoryCache.get("OTHER_PHONE") as String?)
        }
    }

    fun buildPaymentMethodsSheet(callbacks: PaymentMethodsSheet.PaymentMethodSelectionListener?): PaymentMethodsSheet {
        val order = repository.observeOrder().value
        // Tariffs without a classId are left out of the list.
        val tariffIds = ArrayList(order.tariffs?.mapNotNull { it.classId } ?: emptyList())
        return PaymentMethodsSheet.newInstance(callbacks, null, order.paymentMethod, tariffIds)
    }

    // The order panel screen reads this model through the names below.

    /** Signed in: the order button creates the order, else it opens the login. */
    private val authorizedMutable = MutableLiveData<Boolean>()
    val authorized: LiveData<Boolean> = authorizedMutable

    // These names share the underlying LiveData. For example, loading and loadingVisible are the
    // same loadingLive.
    val paymentMethod: LiveData<PaymentMethod> get() = methodLive
    val paymentLoading: LiveData<Boolean> get() = progressLive
    val operatorOnly: LiveData<Boolean> get() = legalLive
    val loading: LiveData<Boolean> get() = loadingLive
    val loadingVisible: LiveData<Boolean> get() = loadingLive
    val priceLoading: LiveData<Boolean> get() = priceVisibleLive
    val calculateDataset: LiveData<CalculateDataset?> get() = mascotLive
    val detailsCount: LiveData<Int> get() = counterLive
    val orderButtonVisible: LiveData<Boolean> get() = optionsLive
    val panelState: LiveData<OrderState> get() = orderStateLive
    val screenState: LiveData<ScreenState> get() = screenStateLive
    val locationDetecting: LiveData<Boolean> get() = searchingLive
    val locationChanged: LiveData<String> get() = addressLive
    val deniedCreateOrder: LiveData<DeniedOrderReason> get() = deniedReasonLive
    val cpfRequired: LiveData<IdentityRequirements> get() = identityLive
    val identityRequired: LiveData<Unit> get() = orderCreateLive

    /** The routeMeta tariffs were stored for the service screen, which opens next. */
    val navigateNext: LiveData<Unit> get() = tariffsEventLive

    /** The scheduled time as shown on the time button, and the raw date (null for "now"). */
    val orderDate: LiveData<Pair<String, String?>> = summaryLive.map { Pair(it.first, repository.observeOrder().value.date) }

    /** The order as it stands. */
    val route: Order2 get() = repository.observeOrder().value

    // Set by the first completed loadPanel and never reset.
    private var panelLoaded = false

    // Sets the login flag synchronously, then starts the collections through init.
    fun initialize(context: Context?, coroutineScope: CoroutineScope) {
        authorizedMutable.value = authInteractor.isLoggedIn()
        init(context, coroutineScope)
    }

    fun start() = onStart()

    fun stop() = onStop()

    // False while any order load is still running. For example, after loadPanel a new emission
    // makes this false until its load ends.
    fun isPanelLoaded(): Boolean = panelLoaded && scopeJob.isCompleted

    suspend fun loadPanel(context: Context?) {
        reloadOrder(context)
        panelLoaded = true
    }

    suspend fun reloadRoute(context: Context?) = reloadOrder(context)

    // The login flag is posted, options from the memory cache are applied, and then the panel is
    // reloaded with them.
    suspend fun refresh(context: Context?) {
        authorizedMutable.postValue(authInteractor.isLoggedIn())
        updateAdditionalOptions()
        loadPanel(context)
    }

    /** The map settles on a new centre: the price is worked out again for it. */
    fun setMapIdle(idle: Boolean) {
        // Only the idle signal triggers a calculation. Moving the map does nothing.
        if (idle) launch { calculate() }
    }

    fun onMapError(error: Throwable) = handleRegionNotAvailable(error)

    fun createDeniedDialog(reason: DeniedOrderReason, onCallCenter: () -> Unit): DeniedCreateOrderDialog =
        createDeniedOrderDialog(reason, object : DeniedCreateOrderDialog.CallCenterCallback {
            // The dialog's number is ignored, and the caller's lambda runs instead.
            override fun onCallCenterSelected(callCenterNumber: String) = onCallCenter()
        })

    /** Dials the call centre: the region's number from remote config, else the tracking data's. */
    fun callOperator(context: Context) {
        // Uses the same number choice as createDeniedOrderDialog, but for any reason.
        val number = getStringFromRemoteConfigUseCase.invoke("crimeaCallcenterNumber")?.takeIf { it.isNotBlank() }
            ?: authInteractor.getTrackingData()?.callCenter
        // With no number, nothing is dialled.
        if (number.isNullOrBlank()) return
        // A failure to start the dialler is swallowed. The new-task flag lets a non-activity
        // context start it.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    suspend fun setAdditionalInfo(text: String?) = awaitTextProcessing(text)

    suspend fun onExtraOptionsConfirmed(dialog: ExtraOptionsDialog) {
        // Confirming and resetting do the same thing: the dialog's current options are stored and
        // the price is recalculated.
        setOptions(dialog.options)
        calculate()
    }

    suspend fun onExtraOptionsReset(dialog: ExtraOptionsDialog) {
        setOptions(dialog.options)
        calculate()
    }

    suspend fun onTariffsUpdated() = calculate()

    fun acceptNewLocation() {
        // Launched in this model's scope, so the caller does not wait for the location.
        launch { tryToChangeFirstAddressViaUserLocation() }
    }

    suspend fun onGooglePayResult(context: Context, paymentData: PaymentData?) = handlePaymentData(context, paymentData)

    // The returned intent is ignored, and the payment methods are loaded again.
    suspend fun onPaymentAccountResult(data: Intent?) = updatePaymentMethods()

    /** Opens the order options (the new or the old screen, as remote config says). */
    fun onDetailsClick(context: Context) {
        val useNewOptions = getBooleanFromRemoteConfigUseCase.invoke("newDesignOrderOptions", false)
        // The order as it is now: the published copy may still lack the options of a tariff just chosen.
        val order = orderInteractor.getOrder().clone()
        memoryCache.put("ORDER_OBJECT", order)
        // Both intents get the same calculable flag, computed from this fresh clone.
        val canCalculate = canCalculateOrderUseCase.invoke(order)
        val intent = if (useNewOptions) {
            ExtraOptionsActivity.buildOrderIntent(context, true, canCalculate, ArrayList(), false)
        } else {
            AdditionalOptionsActivity.buildOrderIntent(context, true, canCalculate, ArrayList(), false)
        }
        context.startActivity(intent)
    }
}
