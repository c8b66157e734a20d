/*
 * Backs a screen that edits either an existing trip or a favourite template built from a trip.
 * init reads the mode and ids from the intent, loads the trip, stores a clone of it in the
 * editable-trip store and then, on the main thread, handleTrip publishes the title, favourite
 * section, route, details, payment method and allowed changes before starting a price calculation.
 * Most editing methods take a fresh clone from the store through getCurrentTripCopy, change it and
 * write it back through saveTrip, which prepares the route and recalculates. currentTrip keeps the
 * loaded original for validation, and currentFavorite decides whether saving edits the trip or the
 * favourite.
 */
package com.priravik.priravik.feature.edittrip

import app.model.CalculateItem
import app.analytics.TemplateAnalytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cache.MemoryCache
import com.google.android.gms.wallet.PaymentData
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.options.additional.AdditionalOptionsActivity
import com.priravik.priravik.feature.options.extra.ExtraOptionsActivity
import com.priravik.priravik.struct.SuccessMessageResponse
import app.dialog.PreOrderTimeDialog as DatePickerDialog
import googlepay.PaymentDataParser
import app.interactor.CityInteractor
import app.interactor.FavoritesInteractor
import app.interactor.PaymentMethodRepository
import app.interactor.ProfileApi
import app.interactor.SessionRepository
import app.interactor.TripInteractor
import app.interactor.TripsInteractor
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livedata.SingleLiveEvent
import logging.ErrorLogger
import app.model.CalculateDataset
import app.model.City
import model.FavoriteSection
import app.model.ObjectWithType
import app.model.Option
import app.model.RoutePoint as RouteAddress
import app.model.OrderTrackingInfo
import models.OptionsDataset
import app.model.ScreenText
import app.model.Template
import app.model.VisibilityMode
import app.order.AllowedChanges
import app.order.OrderStatus
import app.payment.PaymentMethod
import feature.payments.sheet.PaymentMethodsSheet
import app.pricedetails.PriceDetailsDialog
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.repository.CalculateRepository
import app.repository.ValueStore
import app.ui.routelist.RoutePointItem
import app.ui.routelist.RoutePointOptions
import app.notification.DateFormats
import app.notification.UiUtils

/**
 * calculateInteractor is used only for price calculation. editableTripRepository holds the trip
 * being edited and is cleared in onCleared.
 */
class EditTripViewModel(
    private val authInteractor: SessionRepository,
    private val editableTripRepository: ValueStore,
    private val calculateRepository: CalculateRepository,
    private val favoritesInteractor: FavoritesInteractor,
    private val calculateInteractor: ProfileApi,
    private val editableTripInteractor: TripInteractor,
    private val cityInteractor: CityInteractor,
    private val tripsInteractor: TripsInteractor,
    private val paymentsInteractor: PaymentMethodRepository,
    private val memoryCache: MemoryCache,
    private val favoritesAnalytics: TemplateAnalytics,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase
) : BaseViewModel() {

    /**
     * Read-only view of the edited trip handed out by getTripDataSource; each call reads the store
     * again.
     */
    interface TripDataSource {
        suspend fun getTrips(): List<RouteAddress>?
        suspend fun getTripId(): Long?
    }

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading
    /**
     * One-shot busy flag used only by changeCity: true while the city changes, false once it has
     * finished or failed.
     */
    private val _favoriteRemoved = SingleLiveEvent<Boolean>()
    val favoriteRemoved: LiveData<Boolean> = _favoriteRemoved
    private val _close = SingleLiveEvent<Unit>()
    val close: LiveData<Unit> = _close
    private val _title = MutableLiveData<String?>()
    val title: LiveData<String?> = _title
    private val _favoriteSection = MutableLiveData<FavoriteSection?>()
    val favoriteSection: LiveData<FavoriteSection?> = _favoriteSection
    /**
     * Holds the route point items together with their comment settings, built by updateRoute.
     */
    private val _priceOptions = MutableLiveData<Pair<List<RoutePointItem>, RoutePointOptions>>()
    val priceOptions: LiveData<Pair<List<RoutePointItem>, RoutePointOptions>> = _priceOptions
    private val _tripDetails = MutableLiveData<OptionsDataset>()
    val tripDetails: LiveData<OptionsDataset> = _tripDetails
    /**
     * Number of filled, visible options plus one each for a non-empty comment and remark.
     */
    private val _stopsCount = MutableLiveData<Int>()
    val stopsCount: LiveData<Int> = _stopsCount
    /**
     * First is the date formatted for display, second the raw server date string it came from.
     */
    private val _routeAddress = MutableLiveData<Pair<String, String>>()
    val routeAddress: LiveData<Pair<String, String>> = _routeAddress
    private val _paymentLoading = MutableLiveData<Boolean>()
    val paymentLoading: LiveData<Boolean> = _paymentLoading
    private val _paymentMethod = MutableLiveData<PaymentMethod?>()
    val paymentMethod: LiveData<PaymentMethod?> = _paymentMethod
    private val _tripInfo = MutableLiveData<AllowedChanges?>()
    val tripInfo: LiveData<AllowedChanges?> = _tripInfo
    /**
     * Price data from the latest calculation; null when the calculation returned no response.
     */
    private val _route = MutableLiveData<CalculateDataset?>()
    val route: LiveData<CalculateDataset?> = _route
    private val _saveEnabled = MutableLiveData<Boolean>()
    val saveEnabled: LiveData<Boolean> = _saveEnabled
    private val _calculating = MutableLiveData<Boolean>()
    val calculating: LiveData<Boolean> = _calculating
    private val _submitting = MutableLiveData<Boolean>()
    val submitting: LiveData<Boolean> = _submitting
    /**
     * Receives the validation message when saving is refused.
     */
    private val _calculation = MutableLiveData<ScreenText>()
    val calculation: LiveData<ScreenText> = _calculation
    private val _saveResult = MutableLiveData<SuccessMessageResponse?>()
    val saveResult: LiveData<SuccessMessageResponse?> = _saveResult
    /**
     * True only in editFavorite mode.
     */
    private val _titleLoading = MutableLiveData<Boolean>()
    val titleLoading: LiveData<Boolean> = _titleLoading
    private val _removeResult = SingleLiveEvent<SuccessMessageResponse?>()
    val removeResult: LiveData<SuccessMessageResponse?> = _removeResult

    /**
     * The trip as loaded in init and never replaced afterwards; validateTrip compares the edited
     * copy against it.
     */
    private var currentTrip: ObjectWithType? = null
    /**
     * Non-null only in the favourite modes; it routes saveCurrentTrip to favourite saving and
     * forces the options screens to non-cancelable.
     */
    private var currentFavorite: Template? = null
    /** The application, for the texts formatted after init (the time button's). */
    private var appContext: Context? = null
    /**
     * Only the latest calculation may run; calculate cancels the previous job before starting
     * another.
     */
    private var calculateJob: Job? = null

    /**
     * A null or unknown mode, editTrip included, gets the editing-order title; a null context
     * posts a null title.
     */
    private fun updateTitle(context: Context?, mode: String?) {
        when (mode) {
            "editFavorite" -> {
                _title.postValue(context?.getString(R.string.EditRide))
                _titleLoading.postValue(true)
            }
            "addFavorite" -> {
                _title.postValue(context?.getString(R.string.AddRide))
                _titleLoading.postValue(false)
            }
            else -> {
                _title.postValue(context?.getString(R.string.editing_order))
                _titleLoading.postValue(false)
            }
        }
    }

    /**
     * editFavorite shows the existing name and colour, addFavorite shows only the colour palette,
     * and any other mode posts null. A null palette becomes an empty list.
     */
    private suspend fun updateFavoriteSection(mode: String?, favorite: Template?) {
        when (mode) {
            "editFavorite" -> {
                _favoriteSection.postValue(
                    FavoriteSection(
                        true,
                        favorite?.name,
                        favoritesInteractor.getMarkerColors() ?: emptyList(),
                        favorite?.markerColor
                    )
                )
            }
            "addFavorite" -> {
                _favoriteSection.postValue(
                    FavoriteSection(true, colors = favoritesInteractor.getMarkerColors() ?: emptyList())
                )
            }
            else -> _favoriteSection.postValue(null)
        }
    }

    /**
     * Counts options with a non-empty value that are VISIBLE for this trip; the cast yields null
     * when the trip is not an OrderTrackingInfo. Example: two filled visible options, a comment
     * and no remark give 3.
     */
    private fun updateStopsCount(trip: OrderStatus) {
        var count = trip.getOptions()?.count {
            !it.getValue().isNullOrEmpty() && it.resolveVisibility(trip as? OrderTrackingInfo) == VisibilityMode.VISIBLE
        } ?: 0
        if (!trip.getComment().isNullOrEmpty()) count++
        if (!trip.getRemark().isNullOrEmpty()) count++
        _stopsCount.postValue(count)
    }

    /**
     * In editTrip mode the methods are loaded once, for the trip's tariff classes, while no method
     * is published yet. Other modes skip loading and resolve against whatever the repository
     * already holds.
     */
    private suspend fun updatePaymentMethods(trip: OrderStatus, mode: String?) {
        // Payment methods are loaded only once, when editing an existing trip
        if (mode == "editTrip" && _paymentMethod.value == null) {
            _paymentLoading.postValue(true)
            paymentsInteractor.loadPaymentMethods(
                trip.id,
                editableTripInteractor.getTripTariffs(trip).map { it.getClassId() }
            )
            _paymentLoading.postValue(false)
        }
        // Published even when no method matches the trip's id and type.
        _paymentMethod.postValue(paymentsInteractor.getPaymentMethodById(trip.getPaymentMethodId(), trip.getPaymentMethodType()))
    }

    private fun publishTripInfo(trip: OrderStatus) {
        _tripInfo.postValue(trip.getAllowedChangesResponse())
    }

    private fun publishTripDetails(trip: OrderStatus) {
        // Assigns value directly, so it must run on the main thread; its only caller, handleTrip,
        // runs inside withContext(Dispatchers.Main).
        _tripDetails.value = OptionsDataset(trip.getServices(true), null, trip)
    }

    /**
     * Parses the server date in the account's time zone and formats it for display in that same
     * zone. Called from handleTrip and again from updateDate after the date changes.
     */
    private fun publishRouteAddress(context: Context, trip: OrderStatus) {
        val utcOffset = authInteractor.getTrackingData()?.timeZoneId
        val date = UiUtils.parseDate(trip.getDateEx(), utcOffset)
            .let { UiUtils.formatDate(context, it, utcOffset) }
        _routeAddress.postValue(Pair(date, trip.getDateEx()))
    }

    /**
     * Saving starts disabled in the two favourite modes and enabled otherwise.
     */
    private fun updateSaveEnabled(mode: String?) {
        if (mode == "editFavorite" || mode == "addFavorite") {
            _saveEnabled.postValue(false)
        } else {
            _saveEnabled.postValue(true)
        }
    }

    /**
     * Missing allowed changes mean everything is permitted. When point changes are not allowed,
     * points can be neither removed nor added. Both comment settings take canChangeComment.
     * Assigns value directly, so it needs the main thread.
     */
    private suspend fun updateRoute(trip: ObjectWithType) {
        if (trip !is OrderStatus) return
        val allowed = trip.getAllowedChangesResponse()
        val waypoints = editableTripInteractor.getTripWaypoints(trip)
        val canEdit = allowed?.isPointsChangeAllowed ?: true
        val items = waypoints.map { point ->
            RoutePointItem(null, point, removable = canEdit, addable = canEdit && (allowed?.canAddAfter ?: true))
        }
        val commentSettings = RoutePointOptions.CommentSettings(allowed?.canChangeComment, allowed?.canChangeComment)
        val routePoints = Pair(items, RoutePointOptions(commentSettings = commentSettings))
        _priceOptions.value = routePoints
    }

    /**
     * Ignores anything that is not an OrderStatus. The steps run in this order on the main thread.
     * updatePaymentMethods may suspend on a network load, so the later publications wait for it.
     * The final calculate replaces the one started by saveTrip in init.
     */
    private suspend fun handleTrip(context: Context, mode: String?, favorite: Template?, trip: ObjectWithType?) {
        if (trip !is OrderStatus) return
        updateFavoriteSection(mode, favorite)
        updateRoute(trip)
        publishTripDetails(trip)
        updateStopsCount(trip)
        publishRouteAddress(context, trip)
        updatePaymentMethods(trip, mode)
        publishTripInfo(trip)
        updateSaveEnabled(mode)
        calculate()
    }

    /**
     * Runs on the IO dispatcher. It waits for the city change job, then reloads payment methods
     * for the edited trip's tariff classes, passing null id and classes when there is no trip.
     * Errors are reported rather than rethrown, and finally always lowers the flag.
     */
    fun changeCity(newCity: City) {
        launch(Dispatchers.IO) {
            _favoriteRemoved.postValue(true)
            try {
                authInteractor.changeCity(newCity)?.join()
                val trip = getCurrentTripCopy()?.let { runCatching { it as? OrderStatus }.getOrNull() }
                paymentsInteractor.loadPaymentMethods(trip?.id, trip?.getTariffClassIds()?.toList())
            } catch (e: Exception) {
                ErrorLogger.report(e)
            } finally {
                _favoriteRemoved.postValue(false)
            }
        }
    }

    /**
     * Returns silently when there is no favourite or it has no id. Submitting is raised around the
     * delete, and the result is posted as a one-shot event, even when null.
     */
    suspend fun removeFavorite() {
        val favorite = this.currentFavorite ?: return
        val id = favorite.id ?: return
        _submitting.postValue(true)
        _removeResult.postValue(favoritesInteractor.deleteFavorites(arrayListOf(id)))
        _submitting.postValue(false)
    }

    /**
     * Builds a template from the edited trip, taking the id, name and colour from currentFavorite;
     * an empty name is replaced by buildName. A non-empty validation text is posted to calculation
     * and nothing is saved. After a successful save, analytics fire and favourites reload, with
     * reload failures ignored. saveResult is posted whether the save succeeded, failed or returned
     * null.
     */
    private suspend fun tryToSaveFavorite(trip: OrderStatus, favorite: Template) {
        var tryToSave = false
        val current = trip.toTemplate().apply {
            this.id = favorite.id
            this.name = favorite.name
            if (this.name.isNullOrEmpty()) this.buildName()
            this.markerColor = favorite.markerColor
        }
        when (val res = editableTripInteractor.validateTrip(currentTrip, trip)) {
            is ScreenText.EmptyText -> tryToSave = true
            else -> _calculation.postValue(res)
        }
        if (tryToSave) {
            _submitting.postValue(true)
            val result = favoritesInteractor.saveFavorite(current.extras)
            if (result != null && result.success) {
                favoritesAnalytics.onAddTemplateReady()
                runCatching { favoritesInteractor.loadFavorites(true) }
            }
            _submitting.postValue(false)
            _saveResult.postValue(result)
        }
    }

    /**
     * Validated the same way as favourites. A valid trip is sent with request params that include
     * its resolved payment method; the result is posted even when null.
     */
    private suspend fun tryToSaveTrip(trip: OrderStatus) {
        when (val res = editableTripInteractor.validateTrip(this.currentTrip, trip)) {
            is ScreenText.EmptyText -> {
                _submitting.postValue(true)
                val result = tripsInteractor.editTrip(
                    trip.id,
                    trip.toRequestParams(paymentsInteractor.getPaymentMethodById(trip.getPaymentMethodId(), trip.getPaymentMethodType()))
                )
                _submitting.postValue(false)
                _saveResult.postValue(result)
            }
            else -> _calculation.postValue(res)
        }
    }

    /**
     * Anything other than an OrderStatus in the store is not saved.
     */
    suspend fun saveCurrentTrip() {
        val trip = getCurrentTripCopy()
        val favorite = this.currentFavorite
        if (trip !is OrderStatus) return
        when {
            favorite != null -> tryToSaveFavorite(trip, favorite)
            else -> tryToSaveTrip(trip)
        }
    }

    /**
     * A missing or non-cancelable trip clears the calculating flag without a request. The 500 ms
     * delay lets rapid edits cancel the pending job, so only the last one reaches the server. The
     * tariff is read before the delay.
     */
    fun calculate() {
        calculateJob?.cancel()
        calculateJob = launch {
            val trip = getCurrentTripCopy()
            if (trip !is OrderStatus) {
                _calculating.value = false
                return@launch
            }
            if (!editableTripInteractor.isTripCancelable(trip)) {
                _calculating.value = false
                return@launch
            }
            _calculating.value = true
            val tariff = editableTripInteractor.getTripTariffs(trip).firstOrNull()
            delay(500L)
            val response = calculateInteractor.calculate(
                trip.id,
                trip.toRequestParams(paymentsInteractor.getPaymentMethodById(trip.getPaymentMethodId(), trip.getPaymentMethodType()))
            )
            // Under the trip's id: its price details (getBonusPanel) are this calculation's.
            calculateRepository.emitItem(CalculateItem(trip.id, response))
            // The price label falls back from priceString to price to the first tariff's name to
            // an empty string. Example: priceString null and price "12" give "12". The fourth
            // argument is true only when price is non-empty.
            val priceData = if (response != null) {
                CalculateDataset(
                    { response.priceString ?: response.price ?: tariff?.getName().orEmpty() },
                    response.priceSubtitle,
                    response.priceDetails,
                    !response.price.isNullOrEmpty(),
                    response.timeToArrival,
                    response.orderDistance
                )
            } else {
                null
            }
            _route.value = priceData
            _calculating.value = false
        }
    }

    /**
     * Ids default to -1. editTrip with a missing id yields no trip, and so does any unknown mode;
     * in both cases close fires. The title is posted at once, before loading, and loading stays
     * true until the main-thread handling ends.
     */
    fun init(context: Context, intent: Intent?) {
        appContext = context.applicationContext
        val mode = intent?.getStringExtra("extraMode")
        val tripId = intent?.getLongExtra("extraTripId", -1L)
        val favoriteId = intent?.getLongExtra("extraFavoriteId", -1L)
        _loading.postValue(true)
        updateTitle(context, mode)
        launch {
            currentTrip = when (mode) {
                "editTrip" -> if (tripId != null && tripId != -1L) tripsInteractor.getTrip(tripId, true) else null
                "editFavorite" -> {
                    // Falls back to the default favourite when the id is not positive or no
                    // favourite is found for it.
                    currentFavorite = (if (favoriteId != null && favoriteId > 0L) favoritesInteractor.getFavorite(favoriteId) else null)
                        ?: favoritesInteractor.getDefaultFavorite()
                    tripsInteractor.getTripByFavorite(currentFavorite)
                }
                "addFavorite" -> {
                    currentFavorite = favoritesInteractor.getDefaultFavorite()
                    tripsInteractor.getTripByFavorite(currentFavorite)
                }
                else -> null
            }
            // The screen edits a copy held in the editable-trip store, its route prepared for the
            // trip's tariff (a start and an end slot at least); the loaded trip stays as the
            // original that validateTrip compares against.
            (currentTrip as? OrderStatus)?.let { saveTrip(it.clone()) }
            // Switches to the main thread because handleTrip and the loading flag assign LiveData
            // values directly.
            withContext(Dispatchers.Main) {
                val trip = currentTrip
                if (trip == null) {
                    _close.value = Unit
                } else {
                    handleTrip(context, mode, currentFavorite, trip)
                }
                _loading.value = false
            }
        }
    }

    /**
     * A blank token or a non-order trip only lowers submitting, without saving. A usable token is
     * followed by saveCurrentTrip, which posts its own result.
     */
    suspend fun onPaymentData(paymentData: PaymentData) {
        val trip = getCurrentTripCopy()
        if (trip is OrderStatus) {
            val token = PaymentDataParser.parse(paymentData)
            if (token.isNotBlank()) {
                // The token lives in transient options that the store's equality does not see, so
                // it is set on the stored trip, whose copies share those options.
                (editableTripRepository.get().value as? OrderStatus)?.getPaymentData()?.setPaymentData(token)
                saveCurrentTrip()
                return
            }
            _submitting.postValue(false)
        } else {
            _submitting.postValue(false)
        }
    }

    /**
     * A null method stores payment id 0 and a null type. The method is published only after the
     * trip has been stored and the recalculation started.
     */
    suspend fun setPaymentMethod(method: PaymentMethod?) {
        val trip = getCurrentTripCopy() as? OrderStatus ?: return
        trip.setPaymentType(method?.id ?: 0)
        trip.setPaymentMethodType(method?.type)
        saveTrip(trip)
        _paymentMethod.postValue(method)
    }

    /**
     * Without a trip, returns a sheet with no trip id, no selected method and no tariff classes.
     */
    suspend fun getPaymentMethodsPanel(listener: PaymentMethodsSheet.PaymentMethodSelectionListener?): PaymentMethodsSheet {
        val trip = getCurrentTripCopy() as? OrderStatus ?: return PaymentMethodsSheet.newInstance(listener, null, null, arrayListOf())
        val tripId = trip.id
        val method = paymentsInteractor.getPaymentMethodById(trip.getPaymentMethodId(), trip.getPaymentMethodType())
        val options = editableTripInteractor.getTripTariffs(trip).map { it.getClassId() }
        return PaymentMethodsSheet.newInstance(listener, tripId, method, ArrayList(options))
    }

    /**
     * Returns a dialog only when the last emitted calculation belongs to this trip and has price
     * details. Example: while trip 42 is edited, a stored response for 42 yields a dialog, while a
     * stale one for 17 yields null.
     */
    fun getBonusPanel(listener: PriceDetailsDialog.OrderCallback?, buyButtonName: String?): PriceDetailsDialog? {
        val trip = getCurrentTripCopy() as? OrderStatus ?: return null
        val calculate = calculateRepository.get().value
        val calculateId = calculate.itemId
        val currentTripId = trip.id
        val calculateResponse = if (calculateId == currentTripId) calculate.response else null
        return calculateResponse?.takeIf { it.hasPriceDetails() }?.let {
            PriceDetailsDialog.newInstance(listener, it.priceDetails, buyButtonName)
        }
    }

    /**
     * The current date is parsed in the account's time zone and is null without a trip; the city
     * name comes from the account's location.
     */
    fun getOrderPanel(listener: DatePickerDialog.TimeSelectListener?): DatePickerDialog {
        val trip: ObjectWithType? = getCurrentTripCopy()
        val date: Date? = if (trip is OrderStatus) {
            UiUtils.parseDate(trip.getDateEx(), authInteractor.getTrackingData()?.timeZoneId)
        } else {
            null
        }
        val utcOffset: String? = authInteractor.getTrackingData()?.timeZoneId
        val cityName: String? = authInteractor.getAccount().location?.name
        return DatePickerDialog.newInstance(listener, null, date, true, utcOffset, cityName, null)
    }

    /**
     * The chosen date is written in server format, in the time zone of the start calendar; a null
     * date clears it. The route address is then republished using the context saved in init, and
     * is skipped if init never ran.
     */
    suspend fun updateDate(start: Calendar, date: Date?) {
        val trip = getCurrentTripCopy() as? OrderStatus ?: return
        if (date != null) {
            val format = DateFormats.serverFormat()
            format.timeZone = start.timeZone
            trip.setDateEx(format.format(date))
        } else {
            trip.setDateEx(null)
        }
        saveTrip(trip)
        appContext?.let { publishRouteAddress(it, trip) }
    }

    /**
     * Changes the favourite only in memory; tryToSaveFavorite copies it into the saved template.
     * Does nothing without a favourite.
     */
    fun setFavoriteColor(value: String?) {
        currentFavorite?.markerColor = value
    }

    fun setFavoriteName(value: String?) {
        currentFavorite?.name = value
    }

    /**
     * Applies values left in the memory cache only when NEED_READ_OPTIONS is true, removing the
     * flag first so they apply once. The comment and other phone are overwritten even when the
     * cache holds none for them, which leaves them null.
     */
    suspend fun applyCachedOptions() {
        val trip = getCurrentTripCopy()
        if (trip is OrderStatus && memoryCache.get("NEED_READ_OPTIONS") == true) {
            memoryCache.remove("NEED_READ_OPTIONS")
            val options = memoryCache.get("OPTIONS")
            if (options != null) {
                @Suppress("UNCHECKED_CAST")
                (options as? MutableList<Option>)?.let { trip.updateServices(it, true) }
            }
            trip.setComment(memoryCache.get("COMMENT") as String?)
            trip.setOtherPhone(memoryCache.get("OTHER_PHONE") as String?)
            saveTrip(trip)
        }
    }

    /**
     * Puts a clone of the trip under ORDER_OBJECT for the options screen. A remote-config flag,
     * false by default, chooses between the two screens. Without a trip, the intent carries id 0
     * and is not cancelable.
     */
    suspend fun getAdditionalOptionsIntent(activity: Activity): Intent {
        val trip = getCurrentTripCopy() as? OrderStatus ?: return AdditionalOptionsActivity.buildIntent(activity, 0L, false)
        val isMoveServicesToNewScreen = getBooleanFromRemoteConfigUseCase.getBoolean("newDesignOrderOptions", false)
        memoryCache.put("ORDER_OBJECT", trip.clone())
        return if (!isMoveServicesToNewScreen) {
            val cancelable = if (currentFavorite != null) false else editableTripInteractor.isTripCancelable(trip)
            AdditionalOptionsActivity.buildIntent(activity, trip.id, cancelable,
                    editableTripInteractor.getTripOptionIds(trip))
        } else {
            val cancelable: Boolean =
                if (currentFavorite != null) false else editableTripInteractor.isTripCancelable(trip)
            ExtraOptionsActivity.buildIntent(activity, trip.id, cancelable,
                editableTripInteractor.getTripOptionIds(trip))
        }
    }

    /**
     * Copies the value onto the option with the same key. An unknown key leaves the list
     * unchanged, but the trip is still saved and recalculated.
     */
    suspend fun updateOption(option: Option) {
        val trip = getCurrentTripCopy() as? OrderStatus ?: return
        val options = trip.getServices()
        val updateOption = options?.firstOrNull { it.key == option.key }
        updateOption?.setValue(option.getValue())
        trip.updateServices(options)
        saveTrip(trip)
    }

    /**
     * Before storing, the route is prepared for the trip's tariffs; resizeRoute defaults to false.
     * Every save ends by starting a new calculation.
     */
    private suspend fun saveTrip(trip: ObjectWithType, resizeRoute: Boolean = false) {
        if (trip !is OrderStatus) return
        val options = editableTripInteractor.getTripTariffs(trip).toMutableList()
        tripsInteractor.prepareRoute(trip, options, resizeRoute)
        editableTripRepository.save(trip)
        calculate()
    }

    /**
     * A route point was changed on the screen and stored by the route view model: the route list,
     * the details count and the price follow the stored trip.
     */
    suspend fun onRoutePointChanged() {
        // Does not save: the route view model has already stored the point, so this only
        // republishes from the store.
        val trip = getCurrentTripCopy() as? OrderStatus ?: return
        updateRoute(trip)
        updateStopsCount(trip)
        calculate()
    }

    /**
     * getTrips returns an empty list, never null, when the store holds no OrderStatus.
     */
    fun getTripDataSource(): TripDataSource {
        return object : TripDataSource {
            override suspend fun getTrips(): List<RouteAddress>? {
                val trip = getCurrentTripCopy()
                return if (trip is OrderStatus) trip.getRoutePoints() else emptyList()
            }

            override suspend fun getTripId(): Long? {
                return getCurrentTripCopy()?.id
            }
        }
    }

    /**
     * The reset runs on a new Default-dispatcher scope that is not tied to this view model, so it
     * still runs after the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        CoroutineScope(Dispatchers.Default).launch {
            editableTripRepository.save(null)
        }
    }

    /**
     * Callers get a clone, so their edits reach the store only through saveTrip. Anything but an
     * OrderStatus, null included, gives null.
     */
    private fun getCurrentTripCopy(): ObjectWithType? {
        return when (val tripCopy = this.editableTripRepository.get().value) {
            is OrderStatus -> tripCopy.clone()
            else -> null
        }
    }

}
