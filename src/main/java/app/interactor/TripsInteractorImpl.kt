/*
 * Coordinates trip data between the server API, the trip repository and an in-memory cache, and
 * pushes refreshed trip lists to registered TripsListener observers on the main thread. Trips read
 * from storage or the server pass through tryToChangeTrip, which attaches timing options,
 * simulated search statuses and joint-trip details before the trip field handler refreshes them.
 * Server results are merged by id into the cached trips and saved, and calls such as cancel,
 * delete or confirm write the changed trip back the same way. A background loop, started when a
 * listener asks for forced updates, calls getTrips over and over with a configurable delay until
 * no such listener remains. The listeners map doubles as the lock that guards the update job
 * state.
 */
package app.interactor

import order.OrderAction
import cache.MemoryCache
import com.priravik.base.R
import com.priravik.priravik.api.ActionHandler
import com.priravik.priravik.api.ActionHandlerManager
import com.priravik.priravik.api.ActionRelation
import com.priravik.priravik.api.ActionType
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.CourierTrip
import com.priravik.priravik.struct.EmailResponse
import com.priravik.priravik.struct.SuccessMessageResponse
import debug.DebugManager
import extensions.toOrderStatusList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.TariffCategory
import app.model.KeyValue
import app.model.Option
import app.model.Template
import app.model.MetaHolder
import app.model.ObjectWithType
import model.CancelReason
import app.model.RoutePoint
import app.model.Tariff
import app.model.TrackOrder
import app.model.TripExternalOptions
import network.NetworkManager
import app.order.OrderStatus
import app.order.TripChanges
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetDoubleFromRemoteConfigUseCase
import app.repository.DetailsRepository
import app.repository.SessionStorage
import app.repository.TripRepository
import rides.filter.RideListFilters
import order.RemoveOrderActionUseCase
import app.notification.UiUtils
import java.util.concurrent.ConcurrentHashMap
import debug.DebugFlags
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.delay

class TripsInteractorImpl(
    private val serverApi: PriravikApi,
    actionHandlerManager: ActionHandlerManager,
    private val tripFieldsHandlerManager: TripActionHandler,
    private val settingsInteractor: SettingsInteractor,
    private val tariffsInteractor: TariffDataSource,
    private val webSocketInteractor: WebSocketInteractor,
    private val authDataRepository: SessionStorage,
    private val repository: TripRepository,
    private val jointTripsRepository: DetailsRepository,
    private val networkManager: NetworkManager,
    private val memoryCache: MemoryCache,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
    private val getDoubleFromRemoteConfigUseCase: GetDoubleFromRemoteConfigUseCase,
    private val removeOrderActionUseCase: RemoveOrderActionUseCase,
    private val debugManager: DebugManager
) : TripsInteractor {
    /**
     * Per trip id: the time of the last simulated status change in milliseconds, the step counter
     * 0 to 3, and the string resource shown; read and written by applySearchStatus.
     */
    private val searchStatusByTrip = ConcurrentHashMap<Long, Triple<Long, Int, Int?>>()
    private val refreshTask = TripsUpdatesRunnable()
    /**
     * Holds the current or pending refresh run; the loop replaces it each time it reschedules
     * itself.
     */
    private var updatesJob: Job? = null
    /**
     * True while the refresh loop should keep rescheduling; read and written only under the
     * listeners lock.
     */
    private var updatesRunning = false
    /**
     * Registered observers, each mapped to whether it requests periodic server refreshes; the map
     * is also the lock for the update state.
     */
    private val listeners = mutableMapOf<TripsListener, Boolean>()
    /**
     * Event types already logged per trip id, so logTripEvent sends each type once until
     * notifyTripEvent clears that trip.
     */
    private val notifiedTypes = mutableMapOf<Long, MutableList<String>>()
    private val tripIds = mutableListOf<Long>()

    init {
        // Registers a handler that reacts to 404 responses for trip-related actions by dropping
        // the missing trip from the cache.
        actionHandlerManager.register(object : ActionHandler {
            override suspend fun handle(
                action: ActionType,
                params: Map<String, String>,
                code: Int?,
                response: Any?,
                throwable: Throwable?
            ): Boolean {
                if (action.relations.contains(ActionRelation.TRIP)) {
                    when (code) {
                        404 -> {
                            // The trip id comes from the orderId or id parameter, or else from the
                            // first run of ten or more digits in the action string; when none is
                            // found, the handler stops and reports the action as handled.
                            val rawTripId =
                                params.get("orderId") ?: params.get("id") ?: Regex("\\d{10,}").find(
                                    action.action
                                )?.value
                                ?: return true

                            // Поездка, которой нет на сервере, удаляется из кеша, если она ещё видна в списке
                            runCatching {
                                // runCatching swallows a non-numeric id or a repository failure;
                                // only a trip that still passes the visible-rides filter is
                                // deleted, and then observers are reloaded.
                                getTripSummary(rawTripId.toLong())
                                    ?.takeIf {
                                        RideListFilters.copyVisibleRides(listOf(it as? OrderStatus)).isNotEmpty()
                                    }
                                    ?.let {
                                        deleteTripFromRepository(it.id)
                                        notifyObservers()
                                    }
                            }
                        }
                    }
                }
                // Returns true for every action, including actions that have nothing to do with
                // trips.
                return true
            }

        }, Dispatchers.IO)
    }

    override suspend fun clearTrips() {
        // Deletes trips only for a known city; a null or zero city id leaves the repository
        // untouched.
        authDataRepository.getAccount().location?.cityId?.takeIf { it != 0 }?.let { repository.deleteTripsByBase(it) }
    }

    private suspend fun deleteTripFromRepository(tripId: Long) {
        // The cache is reloaded only when the repository reports a deletion, so an unknown id
        // causes no extra read.
        val isDeleted = repository.deleteTrip(tripId)
        if (!isDeleted) {
            return
        }
        // loadCachedTrips also rewrites the in-memory trips list that hasPendingChanges reads.
        loadCachedTrips()
    }

    override fun addTripsUpdatesObserver(listener: TripsListener, forceUpdates: Boolean) {
        synchronized(listeners) {
            // Putting a listener that is already there replaces its forceUpdates flag;
            // startTripsUpdates re-enters the same monitor, which works because JVM monitors are
            // reentrant.
            listeners.put(listener, forceUpdates)
            startTripsUpdates()
        }
    }

    override fun getCurrentTripId(): Long? {
        // Returns the trip id stored for the account's city, or null when the city id is missing
        // or 0.
        return authDataRepository.getAccount().location?.cityId?.takeIf { it != 0 }?.let { repository.findTripIdByBase(it) }
    }

    override fun isSynced(): Boolean {
        // Counts as synced only with an open socket and at least one registered observer, whether
        // or not that observer asked for forced updates.
        return webSocketInteractor.isConnected() && getListenersCount() > 0
    }

    fun getListenersCount(): Int {
        return listeners.size
    }

    override fun removeTripsUpdatesObserver(listener: TripsListener) {
        synchronized(listeners) {
            listeners.remove(listener)
            // The loop is cancelled only when no remaining listener asked for forced updates.
            stopTripsUpdates()
        }
    }

    override fun notifyTripEvent(tripId: Long, type: String) {
        synchronized(notifiedTypes) {
            // Once a recorded type is reported back, the whole entry for the trip is dropped, so
            // every type for that trip can be logged again.
            if (notifiedTypes.get(tripId)?.contains(type) == true) {
                notifiedTypes.remove(tripId)
            }
        }
    }

    /**
     * The type is recorded under the lock before sending, so concurrent calls for the same trip
     * and type send only once; the request runs in GlobalScope with its failure discarded, and the
     * caller does not wait for it.
     */
    override suspend fun logTripEvent(tripId: Long, type: String): Unit = withContext(Dispatchers.IO) {
        synchronized(notifiedTypes) {
            if (notifiedTypes.get(tripId)?.contains(type) == true) {
                // Уже отправляли уведомление для этой поездки с этим типом
                return@withContext
            } else if (!notifiedTypes.contains(tripId)) {
                notifiedTypes.put(tripId, mutableListOf(type))
            } else {
                notifiedTypes.get(tripId)?.add(type)
            }
            val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
            GlobalScope.launch(exceptionHandler) {
                serverApi.sendTripEvent(tripId, type)
            }
        }
    }


    override suspend fun clearCache() {
        repository.clearAllTrips()
    }

    override suspend fun deleteCompletedTrips() {
        repository.clearCache()
    }

    /**
     * Without force, a locally stored trip is returned; with force, or when nothing is stored, a
     * full server refresh with notification runs and the trip is picked from its result.
     */
    override suspend fun getTrip(tripId: Long, force: Boolean): ObjectWithType? {
        return withContext(Dispatchers.IO) {
            if (!force) {
                getTripSummary(tripId)?.let { return@withContext it }
            }
            getTrips(true, true, true).find { it.id == tripId }
        }
    }

    override suspend fun getTrips(
        updateFromServer: Boolean,
        notify: Boolean,
        fullUpdate: Boolean
    ): List<ObjectWithType> = withContext(Dispatchers.IO) {
        var error = false
        var loadedFromServer = false
        // With an open socket the cache is taken as current unless a full update is requested, so
        // no server call is made.
        val trips = if (webSocketInteractor.isConnected() && !fullUpdate) {
            loadCachedTrips()
        } else if (updateFromServer) {
            loadedFromServer = true
            val updatedTrips = try {
                val body =
                    serverApi.getOrdersArchive(getActiveOrderIdForStatus())
                applyChanges(body?.tripChanges)
                // A response without trips counts as a failure: error is set and an empty server
                // list is merged.
                body?.trips ?: throw Exception()
            } catch (e: Throwable) {
                error = true
                emptyList()
            }
            val city = authDataRepository.getAccount().location
            val cityId = city?.cityId
            // Cached trips of the current city are dropped and replaced by the server list, while
            // trips tagged with another city stay. Example: cache [A in city 5, B in city 7],
            // current city 5, server [C] gives [B, C] when B is not waiting.
            val cachedTrips =
                loadCachedTrips().filter { cityId != it.let { it as? OrderStatus }?.cityId }
            mergeTripLists(cachedTrips, updatedTrips)
        } else {
            loadCachedTrips()
        }
        // The cache and socket paths only notify and return; server results are saved below.
        if (!loadedFromServer) {
            if (notify) {
                notifyObservers()
            }
            return@withContext trips
        }
        // error is passed as updateExisting: after a failure the result is merged into the
        // existing cache, so the city's stored trips are kept; on success it goes to the
        // repository with the city id.
        saveTrips(trips, error, notify)
        // Each returned trip passes through tryToChangeTrip after the save.
        trips.map { tryToChangeTrip(it) }
    }


    override suspend fun hasTrips(includePreliminary: Boolean): Boolean {
        val trips = loadCachedTrips()
        // includePreliminary picks the active-rides filter instead of the visible-rides filter; a
        // logged-out account always gets false.
        return authDataRepository.isLoggedIn() && (if (includePreliminary) RideListFilters.getActiveRides(trips.toOrderStatusList())
            .isNotEmpty() else RideListFilters.copyVisibleRides(trips.toOrderStatusList()).isNotEmpty())
    }

    override fun getTripCount(): Int? {
        return settingsInteractor.getLocationConfig()?.tripCount
    }

    override suspend fun hasPendingChanges(): Boolean {
        // A non-empty trips list in the memory cache, as written by loadCachedTrips, is enough;
        // otherwise the repository count for the city decides, and the city id is passed even when
        // it is null.
        if ((memoryCache.get("Trips") as? List<*> ?: emptyList<Any>()).isNotEmpty()) {
            return true
        }
        return authDataRepository.getAccount().location?.cityId.let {
            repository.countTripsByBase(it)
        } > 0
    }

    override suspend fun loadCachedTrips(): List<ObjectWithType> {
        val trips = mutableListOf<ObjectWithType>()
        val cityId = authDataRepository.getAccount().location?.cityId
        // Reads the current city's trips and enriches each one; the result also replaces the Trips
        // entry in the memory cache.
        val tripsByBase = repository.getTripsByBase(cityId)
        val convertedTrips = tripsByBase.map { trip -> tryToChangeTrip(trip) }
        trips.addAll(convertedTrips)
        memoryCache.put(
            "Trips", trips
        )

        return trips
    }

    override suspend fun addFavorite(favorite: Template?): OrderStatus? {
        val trip = favorite?.toTrip()
        // Carrier defaults are filled only when favourites are enabled and the template converts
        // to a trip.
        if (UiUtils.isFavoriteEnabled() && trip != null) {
            // Only the first tariff returned for the trip's tariff ids is used; its carrier with
            // isDefault 1 supplies carrierId, and an empty tariff list is replaced by that
            // tariff's class id.
            tariffsInteractor.getTariffsByIds(trip.tariffs).firstOrNull()?.let { tariff ->
                tariff.getCarriers()?.find { it.isDefault == 1 }?.carrierId?.let {
                    if (trip.tariffs.isNullOrEmpty()) {
                        trip.tariffs = arrayListOf(tariff.getClassId())
                    }
                    trip.carrierId = it.toInt()
                }
            }
        }

        return trip
    }

    override suspend fun cancelTrip(
        tripId: Long,
        cancelReason: String?,
        tip: KeyValue?
    ): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            // The tip key is parsed as an integer and falls back to 0 when it is missing or not
            // numeric.
            serverApi.cancelTrip(tripId, cancelReason, tip?.let { CancelReason(it.key?.toIntOrNull() ?: 0, it.value) })?.apply {
                if (this.success == true) {
                    // After a successful cancel, the pending cancel notification action is
                    // removed, the trip is fetched again from the server, its extra wait time is
                    // reset to 0 and it is merged into the cache.
                    removeOrderActionUseCase(tripId, OrderAction.CancelNotificationAction())
                    getTrip(tripId, true)?.let {
                        it.let { it as? OrderStatus }?.extendWaitTime = 0L
                        saveTrips(listOf(it), true)
                    }
                }

            }
        }
    }

    /**
     * Builds timing options from the login response's hello and server timestamps, the configured
     * driver-set limit (0 when absent) and the feed time multiplier.
     */
    private fun createTripRequest(trip: ObjectWithType): TripExternalOptions {
        val user = authDataRepository.getLoginResponse()
        return TripExternalOptions(
            user?.helloReceiveTime,
            user?.serverTimestamp,
            settingsInteractor.getLocationConfig()?.minutesLimitForDriverSet ?: 0,
            feedTimeMultiplier = getFeedTimeMultiplier(trip)
        )
    }

    private fun getFeedTimeMultiplier(trip: ObjectWithType): Double? {
        val tariffId: Int? = trip.let { it as? OrderStatus }?.tariffs?.firstOrNull()

        val tariffCategory: TariffCategory? = tariffsInteractor.getCategory(tariffId)
        // Only the TAXI and CAR categories get a multiplier; the remote value must be positive, so
        // the default of 0.0 yields null.
        val category = tariffCategory?.code?.takeIf { it == "TAXI" || it == "CAR" }
        val catAddTime = category?.let { code ->
            getDoubleFromRemoteConfigUseCase.get("feedTimeMultiplier", 0.0).takeIf { it > 0 }
        }
        return catAddTime

    }

    override suspend fun deleteTrip(tripId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            // The local copy is removed only after the server confirms the deletion; a null or
            // unsuccessful response returns false and leaves the cache as it is.
            val response = serverApi.deleteOrder(tripId)
            if (response == null || !response.success) {
                return@withContext false
            }
            deleteCachedTrip(tripId)
            true
        }
    }

    override suspend fun requestContact(
        tripId: Long,
        destination: String,
        typeId: String
    ): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.logCall(tripId, destination, typeId)
        }
    }

    override suspend fun loadTripDetails(tripId: Long?): TrackOrder? {
        return repository.getTripDetails(tripId)
    }

    override suspend fun getTripDetails(
        tripId: Long,
        transform: ((TrackOrder) -> TrackOrder)?
    ): TrackOrder? {
        return withContext(Dispatchers.IO) {
            // When a transform is given, it is applied before caching, so the stored details
            // include it.
            var details: TrackOrder? = serverApi.getOrderDetails(tripId)
            if (transform != null && details != null) {
                details = transform(details)
            }
            if (details != null) {
                saveTripDetails(tripId, details)
            }
            details
        }
    }

    override suspend fun saveTripDetails(tripId: Long?, details: TrackOrder?) {
        if (tripId == null || details == null) {
            return
        }

        val cacheTripDetails =
            loadTripDetails(tripId)
        // Keeps the previously cached calcRoad when the new details carry none, so a refresh
        // without route data does not erase it.
        if (!cacheTripDetails?.calcRoad.isNullOrEmpty() && details.calcRoad.isNullOrEmpty()) {
            details.calcRoad = (cacheTripDetails?.calcRoad)
        }

        // Stamps the id so the stored details are keyed by the trip they were requested for.
        details.orderId = tripId

        // Кладем в кеш
        val tripDetails = memoryCache.get("TripDetails").let { it as? MutableMap<Long, TrackOrder> } ?: mutableMapOf()
        // The TripDetails cache entry is a map by trip id; it is created empty when absent and
        // written back after each insert.
        tripDetails[tripId] = details
        memoryCache.put("TripDetails", tripDetails)

        // Кладем в репозиторий
        repository.saveTripDetails(details)
    }

    override fun getTripIds(): List<Long> {
        return tripIds
    }

    override suspend fun confirmTrip(tripId: Long): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.confirmArrival(tripId)
        }
    }

    override suspend fun updateTrip(
        tripId: Long,
        trip: MetaHolder
    ): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.updateTrip(tripId, trip)
        }
    }

    override suspend fun editTrip(tripId: Long, trip: MetaHolder): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.editOrder(tripId, trip)
        }
    }

    override suspend fun updateServices(
        tripId: Long,
        extraServices: List<Option>?
    ): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.setTripServices(tripId, extraServices)
        }
    }

    override suspend fun sendReceipt(tripId: Long, email: String): EmailResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.sendReceipt(tripId, email)
        }
    }

    override suspend fun saveTrips(
        trips: List<ObjectWithType>?,
        updateExisting: Boolean,
        notify: Boolean
    ) {
        // A null list is ignored, and no notification is sent either.
        if (trips == null) return

        // Without updateExisting the list goes to the repository with the current city id; with
        // it, the list is merged by id into the cached trips and the whole merged list is saved
        // without a city id.
        if (!updateExisting) {
            val cityId = authDataRepository.getAccount().location?.cityId
            repository.saveTrips(trips, cityId)
        } else {
            // Получаем текущий список поездок
            val existingData = loadCachedTrips()
            val merged = mergeTripLists(existingData, trips)

            // Добавляем в бд
            repository.saveTrips(merged)
        }

        if (notify) notifyObservers()
    }


    /**
     * The result keeps the source order, with each trip replaced by the update item that has the
     * same id; update items with new ids are inserted as a block before the first trip whose
     * statusWithoutTariff is true, or appended. Example: source [A, B waiting], update [A2, C]
     * gives [A2, C, B]. With one list null the other is copied, and with both null the result is
     * empty.
     */
    private fun mergeTripLists(
        source: List<ObjectWithType>?,
        update: List<ObjectWithType>?
    ): MutableList<ObjectWithType> {
        val merged = mutableListOf<ObjectWithType>()
        if (source != null && update != null) {
            // Проходим по текущим заказам и заменяем их обновлёнными

            for (currentTrip in source) {
                // When update holds duplicate ids, the first matching item replaces the trip.
                val found = update.find { it.id == currentTrip.id }
                if (found != null) {
                    merged.add(found)
                    continue
                }
                merged.add(currentTrip)
            }

            // Теперь проходимся по новым заказам и те, что не нашли в текущих, собираем отдельно
            val newNotifiedTrips = update.filter { newTrip ->
                val exist = merged.find { currentTrip ->
                    newTrip.id == currentTrip.id
                }
                exist == null
            }

            if (newNotifiedTrips.isNotEmpty()) {
                // Новые заказы вставляем перед первым заказом со statusWithoutTariff
                val firstWaitingPosition = merged.indexOfFirst {
                    it.let { it as? OrderStatus } ?.statusWithoutTariff == true
                }

                if (firstWaitingPosition < 0) {
                    // Не забываем добавить в любом случае
                    merged.addAll(newNotifiedTrips)
                } else {
                    merged.addAll(firstWaitingPosition, newNotifiedTrips)
                }
            }
        } else if (source != null) {
            merged.addAll(source)
        } else if (update != null) {
            merged.addAll(update)
        }
        return merged
    }

    override suspend fun addWaitTime(tripId: Long): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            // The server response is returned in every case; local cleanup runs only when success
            // is true.
            val response = serverApi.repeatSearch(tripId)
            if (response?.success != true) {
                return@withContext response
            }
            removeOrderActionUseCase(tripId, OrderAction.CancelNotificationAction())
            // Uses the stored trip rather than fetching it again, resets its extra wait time and
            // merges it back; a trip that is not stored locally is skipped.
            val trip = getTripSummary(tripId)
            if (trip != null) {
                trip.let { it as? OrderStatus }?.extendWaitTime = 0L

                saveTrips(listOf(trip), true)
            }
            response
        }
    }

    override suspend fun reviewTrip(driverId: Long, blacklist: Boolean, reviewIds: Set<String>?, comment: String?): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.sendTripFeedback(driverId, blacklist, reviewIds, comment)
        }
    }

    override suspend fun confirmDriver(tripId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            // Uses the complete-trip call; on success the stored trip is relabelled WAIT_CLIENT
            // and merged back, and true is returned even when no local trip exists.
            val body = serverApi.completeTrip(tripId)
            if (body == null || !body.success) {
                return@withContext false
            }
            getTripSummary(tripId)?.apply {
                label = "WAIT_CLIENT"
            }?.let { saveTrips(listOf(it), true) }
            true
        }
    }

    override suspend fun completeTrip(tripId: Long): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.completeTrip(tripId)
        }
    }

    // A trip can be copied as a favourite only while it is known locally.
    override suspend fun isTripFavorite(tripId: Long): Boolean = getTripSummary(tripId) != null

    /**
     * Removes the trip locally, then reloads and notifies observers even when nothing was deleted.
     */
    suspend fun deleteCachedTrip(tripId: Long) {
        deleteTripFromRepository(tripId)
        notifyObservers()
    }

    override suspend fun getTripSummary(tripId: Long): ObjectWithType? {
        // Reads one stored trip and enriches it like the list loaders do; returns null when the
        // repository has none.
        return repository.getTrip(tripId)?.let { tryToChangeTrip(it) }
    }

    override suspend fun proposePrice(tripId: Long, price: Double): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            serverApi.changePrice(tripId, price)
        }
    }

    override fun prepareRoute(
        trip: OrderStatus?,
        selectedTariffs: List<Tariff>?,
        resize: Boolean
    ) {
        if (trip == null) return
        // Изменим список трассы
        val tariffDetails = selectedTariffs.let { it?.firstOrNull() }?.getRouteMeta()
        // Without tariff route meta there is no point limit, and two points are shown.
        val maxPoints = tariffDetails?.maxPoints ?: Int.MAX_VALUE
        val displayedPoints = tariffDetails?.currencies?.size ?: 2

        // Если точек больше максимума, пересоберём список
        if (resize && trip.routeEx.size > maxPoints) {
            val currentEx = trip.routeEx.subList(0, displayedPoints).toMutableList()
            if (maxPoints > displayedPoints) {
                val warningEx = trip.routeEx.subList(displayedPoints, trip.routeEx.lastIndex).filter { it != null }.take(maxPoints - displayedPoints).toMutableList()
                currentEx.addAll(warningEx)
            }
            trip.routeEx = currentEx as ArrayList<RoutePoint?>
        }

        tariffDetails?.currencies?.let { currencies ->
            if (trip.routeEx.size < currencies.size ) {
                val needed = currencies.size - trip.routeEx.size
                repeat(needed) {
                    trip.routeEx.add(null)
                }
            }

            // Если ещё есть слоты, то добавим NULL
            if (currencies.size < maxPoints && !trip.routeEx.contains(null) && trip.routeEx.size < maxPoints && trip.allowedChangesResponse?.isAllowed == true) {
                // One empty slot for a new stop is added only when the route is below maxPoints,
                // has no empty slot yet, and the trip's allowed-changes response permits editing.
                trip.routeEx.add(null)
            }
        } ?: kotlin.run {
            // Without currencies the route is padded to the two-point minimum, or else given one
            // extra empty slot under the same conditions as above.
            if (trip.routeEx.size < 2) {
                val needed = 2 - trip.routeEx.size
                repeat(needed) {
                    trip.routeEx.add(null)
                }
            } else if (!trip.routeEx.contains(null) && trip.routeEx.size < maxPoints && trip.allowedChangesResponse?.isAllowed == true) {
                trip.routeEx.add(null)
            }
        }
    }

    /**
     * Enrichment changes OrderStatus and CourierTrip instances in place before the field handler
     * returns the final object; other types go straight to the handler.
     */
    private suspend fun tryToChangeTrip(trip: ObjectWithType): ObjectWithType {
        if (trip is OrderStatus) {
            trip.timeSync = (createTripRequest(trip))
            applySearchStatus(trip)
        }
        if (trip is CourierTrip) {
            trip.externalOptions = createTripRequest(trip)
            trip.jointTripItem = jointTripsRepository.loadDetails(trip.id)
        }
        return tripFieldsHandlerManager.refreshTrip(trip)
    }

    private fun applySearchStatus(trip: OrderStatus) {
        var statusResourceId: Int? = null
        // Simulated statuses apply only to an entered trip with no driver while the remote flag is
        // on; any other trip has its stored step removed and its override cleared.
        if (trip.isEntered && trip.driver.isNullOrBlank() && getBooleanFromRemoteConfigUseCase.get("fakeStatusesWhenSearchingDriver", false)) {
            val timestamp = System.currentTimeMillis()
            val lastSearchInfo = searchStatusByTrip[trip.id]
            // With no stored step the start time counts as 0, so the first call always passes the
            // 15-second check when online.
            val totalSeconds = (timestamp - (lastSearchInfo?.first ?: 0L)) / 1000

            if (totalSeconds >= 15 && networkManager.isOnline()) {
                // The step advances 0, 1, 2, 3 and then wraps to 0, choosing one of four strings;
                // the first step after no record is 0 and shows the first string. Example: a
                // stored step of 3 gives count 4, which wraps to 0.
                val count = (searchStatusByTrip[trip.id]?.second ?: -1) + 1
                val nowCount = if (count < 4) count else 0
                val category =
                    tariffsInteractor.getCategory(trip.tariffs.let { it?.firstOrNull() })?.code
                // The CAR and TRUCK categories use the cargo wording; every other category uses
                // the generic set.
                statusResourceId = if (category == "CAR" || category == "TRUCK") {
                    when (nowCount) {
                        1 -> R.string.SearchCarCargoTripDynamicStatus2
                        2 -> R.string.SearchCarCargoTripDynamicStatus3
                        3 -> R.string.SearchCarCargoTripDynamicStatus4
                        else -> R.string.SearchCarCargoTripDynamicStatus1
                    }
                } else {
                    when (nowCount) {
                        1 -> R.string.SearchOtherTripDynamicStatus2
                        2 -> R.string.SearchOtherTripDynamicStatus3
                        3 -> R.string.SearchOtherTripDynamicStatus4
                        else -> R.string.SearchOtherTripDynamicStatus1
                    }
                }
                trip.localOverrideStatusResourceId = statusResourceId

                val newData = Triple(
                    System.currentTimeMillis(), nowCount, trip.localOverrideStatusResourceId
                )
                searchStatusByTrip[trip.id] = newData
            } else {
                // Between steps, or while offline, the string chosen last is applied again, so the
                // override stays the same until the next step.
                statusResourceId = searchStatusByTrip[trip.id]?.third
                trip.localOverrideStatusResourceId = statusResourceId
            }
        } else {
            searchStatusByTrip.remove(trip.id)
            trip.localOverrideStatusResourceId = null
        }
    }

    private fun startTripsUpdates() {
        synchronized(listeners) {
            // The loop starts only when some listener asked for forced updates and no loop is
            // running; any previous job is cancelled first.
            if (listeners.filter { it.value }.isNotEmpty() && !updatesRunning) {
                updatesRunning = true
                updatesJob?.cancel()
                updatesJob = GlobalScope.launch {
                    refreshTask.run()
                }
            }
        }
    }

    private fun stopTripsUpdates() {
        synchronized(listeners) {
            // Stops only when no remaining listener asked for forced updates; clearing the flag
            // also stops rescheduling after a refresh that is already in flight.
            if (listeners.filter { it.value }.isEmpty()) {
                updatesJob?.cancel()
                updatesRunning = false
            }
        }
    }

    suspend fun notifyObservers() {
        // Observers always get freshly loaded cached trips, and loading them also refreshes the
        // memory cache.
        val trips = loadCachedTrips()


        notifyTripsUpdatesListeners(trips)
    }

    private fun notifyTripsUpdatesListeners(trips: List<ObjectWithType>) {
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
        // Delivery runs on the main dispatcher under the listeners lock; an exception from one
        // listener ends that delivery pass and is discarded.
        GlobalScope.launch(Dispatchers.Main + exceptionHandler) {
            synchronized(listeners) {
                listeners.entries.forEach { tripsListener ->
                    tripsListener.key.onTripsLoaded(trips)
                }
            }
        }
    }

    fun getActiveOrderIdForStatus(): Long? {
        // Returns the timestamp stored for the current city, which the archive requests send to
        // the server; returns null when the city id is null or 0.
        val notNullableCityId =
            authDataRepository.getAccount().location?.cityId.takeIf { it != 0 }
        return notNullableCityId?.let { repository.findTimestampByBase(it) }
    }


    override suspend fun applyChanges(lastChanges: TripChanges?) {
        // Stores the change timestamp only when the city id is non-zero and the changes carry a
        // timestamp.
        val nullableBase = authDataRepository.getAccount().location?.cityId.takeIf { it != 0 }
        nullableBase?.let { notNullableBase ->
            lastChanges?.let {
                it.timestamp?.let { repository.updateBaseTimestamp(notNullableBase, it) }
            }
        }
    }

    suspend fun getTripCoroutine(trackOnlyActive: Boolean, tripId: Long): ObjectWithType? {
        // Without trackOnlyActive the stored copy is returned and no network call is made.
        if (!trackOnlyActive) {
            return getTripSummary(tripId)
        }
        val networkState = this.networkManager.getNetworkState()
        val tripResponse = this.serverApi.getOrdersArchive(getActiveOrderIdForStatus())
        // A null or unsuccessful response returns null and leaves the cache as it is.
        if (tripResponse == null || !tripResponse.success) {
            return null
        }
        applyChanges(tripResponse.changes)
        // Looks in orders first and then in courier trips, taking the last entry with the id in
        // each.
        val lastOrNull = tripResponse.orders?.lastOrNull { it.id == tripId }
            ?: tripResponse.courierTrips?.lastOrNull { it.id == tripId }
        if (lastOrNull != null) {
            // The found trip is merged into the cache and enriched before it is returned.
            saveTrips(listOf(lastOrNull), true)
            tryToChangeTrip(lastOrNull)
            return lastOrNull
        }
        // The stored trip is deleted unless the network state is reported as false, so a miss
        // while offline keeps it.
        if (networkState != false) {
            deleteTripFromRepository(tripId)
        }
        return null
    }
    /**
     * Sends the event directly, without the per-trip check that logTripEvent applies.
     */
    suspend fun sendNotification(text: String, tripId: Long) {
        this.serverApi.sendTripEvent(tripId, text)
    }
    /**
     * Both handler classes discard every exception they receive.
     */
    class IgnoreExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
    }
    class QuietExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
    }
    // Refreshes the trips and, while updates are running, schedules the next refresh; a failure also reschedules it.
    inner class TripsUpdatesRunnable : Runnable {
        /**
         * The wait before each rerun is the ReplayDelaySetting debug value in seconds, or 10 when
         * unset, multiplied by 1000; for example, 10 becomes 10000 ms.
         */
        override fun run() {
            // When the refresh throws, this handler schedules the same delayed rerun in a new
            // GlobalScope job, so the loop goes on after failures while updatesRunning is true.
            GlobalScope.launch(Dispatchers.Default + CoroutineExceptionHandler { _, _ ->
                synchronized(this@TripsInteractorImpl.listeners) {
                    if (this@TripsInteractorImpl.updatesRunning) {
                        this@TripsInteractorImpl.updatesJob?.cancel()
                        this@TripsInteractorImpl.updatesJob = GlobalScope.launch {
                            delay((this@TripsInteractorImpl.debugManager.get(DebugFlags.ReplayDelaySetting) ?: 10L) * 1000)
                            run()
                        }
                    }
                }
            }) {
                // Calls getTrips with updateFromServer true; its other arguments take the
                // interface defaults.
                this@TripsInteractorImpl.getTrips(true)
                synchronized(this@TripsInteractorImpl.listeners) {
                    if (this@TripsInteractorImpl.updatesRunning) {
                        this@TripsInteractorImpl.updatesJob?.cancel()
                        this@TripsInteractorImpl.updatesJob = launch(Dispatchers.Default) {
                            delay((this@TripsInteractorImpl.debugManager.get(DebugFlags.ReplayDelaySetting) ?: 10L) * 1000)
                            run()
                        }
                    }
                }
            }
        }
    }
}
