/*
 * Implements LocalDataSource over one Room database. The DAOs are taken from it at construction,
 * most records are stored as Gson JSON inside wrapper entities, and key-value rows hold counters,
 * settings and onboarding. Writes to favorites, trips, courier trips and pending push messages
 * call notifyChanged, which launches each matching observer on that observer's own coroutine
 * context, in a scope that lives as long as this object. Pending push messages and notifications
 * share one table and are told apart by a kind column. Where JSON is decoded here, a parse failure
 * gives null or drops the row instead of throwing.
 */
package app.repository

import android.location.Location
import app.login.LoginResponse
import app.model.Country2
import app.model.CountryInfo
import app.model.LocationConfig
import app.model.MenuItem
import app.model.OnboardingDto
import app.model.PushMessage
import app.model.TariffCategory
import app.model.Template
import app.model.TrackOrder
import app.order.OrderStatus
import app.trip.data.ArchiveOrderDateWrapper
import app.trip.data.CountryDao
import app.trip.data.CountryInfoWrapper
import app.trip.data.CountryWrapper
import app.trip.data.FavoriteDao
import app.trip.data.FavoriteWrapper
import app.trip.data.HelloStore
import app.trip.data.HelloWrapper
import app.trip.data.IdentityStatusWrapper
import app.trip.data.IdentityStore
import app.trip.data.KeyValueDao
import app.trip.data.KeyValueEntity
import app.trip.data.MenuClickDao
import app.trip.data.MenuClickEntity
import app.trip.data.OrderEntity
import app.trip.data.PushMessageDao
import app.trip.data.PushMessageEntity
import app.trip.data.TariffDao
import app.trip.data.TariffWrapper
import app.trip.data.TripDao
import app.trip.data.TripDetailsEntity
import app.trip.data.TripDetailsWrapper
import app.trip.data.TripEntity
import app.trip.data.TripWrapper
import com.google.gson.Gson
import com.priravik.core.room.AppDatabase
import androidx.room.withTransaction
import com.priravik.priravik.struct.CourierTrip
import com.priravik.priravik.struct.JointTripItem
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The device store, on the Room database. Some members are named after another store than the
 * one their callers use them for, and are implemented for the callers' use: the Favorites
 * deletes by uuid/id remove pending push messages, the Trip deletes by uuid remove notifications,
 * FavoriteItems and clearTripsCache are the tariffs, clearSession removes the courier trips,
 * getTripsCount counts them, getTripIdByBaseId reads the archive timestamp of a city, and
 * saveAuthConfirmation reports whether that confirmation is stored as completed.
 */
class LocalDataSourceImpl(private val database: AppDatabase) : LocalDataSource {

    /**
     * Each store is read once from the database here. The generic accessor names on AppDatabase
     * are tied to the types declared by these fields.
     */
    private val favoriteDao: FavoriteDao = database.firstDao
    private val countryDao: CountryDao = database.secondDao
    private val tariffDao: TariffDao = database.thirdDao
    private val tripDao: TripDao = database.fourthDao
    private val helloStore: HelloStore = database.fifthDao
    private val identityStore: IdentityStore = database.sixthDao
    private val pushMessageDao: PushMessageDao = database.seventhDao
    private val menuClickDao: MenuClickDao = database.eighthDao
    private val keyValueDao: KeyValueDao = database.ninthDao

    private val gson = Gson()
    /**
     * SupervisorJob keeps one observer's failing coroutine from cancelling the scope, so the other
     * and later launches still run. The scope itself is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Each entry holds an observer, the data type it watches and the context it is called on. A
     * copy-on-write list lets notifyChanged iterate while other threads add or remove observers.
     */
    private val observers = CopyOnWriteArrayList<Triple<DataObserver, DataType, CoroutineContext>>()

    private fun notifyChanged(dataType: DataType) {
        // Each call to onDataChanged is its own launch, so it runs asynchronously and after the
        // write has returned. An observer registered twice for the same type is called twice.
        observers.filter { it.second == dataType }.forEach { (observer, type, context) ->
            scope.launch(context) { observer.onDataChanged(type) }
        }
    }

    override fun addDataObserver(listener: DataObserver, dataType: DataType, coroutineContext: CoroutineContext) {
        // Nothing is deduplicated: registering the same listener and type again adds a second
        // entry.
        observers.add(Triple(listener, dataType, coroutineContext))
    }

    override fun removeDataObserver(listener: DataObserver) {
        // Removes every registration of the listener, whatever data type it was for.
        observers.removeAll { it.first == listener }
    }

    // --- key values: counters, settings, onboarding ---

    override suspend fun incrementCounter(type: String?, count: Int?): Boolean {
        // A null type and an empty type share the key "counter_".
        val key = "counter_" + type.orEmpty()
        // A missing or non-numeric value counts as 0.
        val current = keyValueDao.get(key)?.value?.toIntOrNull() ?: 0
        // A null count adds 1. For example, a stored "4" with count null becomes "5", and with
        // count 3 becomes "7". The result is true whenever put returns a non-negative value.
        return keyValueDao.put(KeyValueEntity(key, (current + (count ?: 1)).toString())) >= 0
    }

    override suspend fun getCountByType(type: String?): Int =
        keyValueDao.get("counter_" + type.orEmpty())?.value?.toIntOrNull() ?: 0

    override suspend fun saveSettings(settings: LocationConfig?): Boolean {
        // Null removes the settings, and the result is true only if a row was deleted.
        if (settings == null) return keyValueDao.delete(KEY_SETTINGS) > 0
        return keyValueDao.put(KeyValueEntity(KEY_SETTINGS, gson.toJson(settings))) >= 0
    }

    /**
     * Unreadable JSON gives null rather than an exception.
     */
    override suspend fun getSettings(): LocationConfig? =
        keyValueDao.get(KEY_SETTINGS)?.value?.let { runCatching { gson.fromJson(it, LocationConfig::class.java) }.getOrNull() }

    override suspend fun getOnboarding(type: String): OnboardingDto? =
        keyValueDao.get(KEY_ONBOARDING + type)?.value?.let { runCatching { gson.fromJson(it, OnboardingDto::class.java) }.getOrNull() }

    override suspend fun saveOnboarding(item: OnboardingDto?): Boolean {
        // An item without a type has no key to store under, so nothing is written and the result
        // is false.
        val type = item?.type ?: return false
        return keyValueDao.put(KeyValueEntity(KEY_ONBOARDING + type, gson.toJson(item))) >= 0
    }

    /**
     * Only trip details and progress rows are removed. Trips, orders and everything else stay.
     */
    override suspend fun clearCache(): Boolean {
        tripDao.deleteAllTripDetails()
        tripDao.deleteAllProgress()
        return true
    }

    // --- favorites ---

    override suspend fun getFavorites(): List<Template> = FavoriteWrapper.unwrapAll(favoriteDao.getAll(), gson)

    /**
     * Favorites are keyed by the id as text, so the Long is turned into a String for the lookup. A
     * null id gives null without a query.
     */
    override suspend fun getFavoriteById(id: Long?): Template? =
        id?.let { FavoriteWrapper.unwrap(favoriteDao.getById(it.toString()), gson) }

    override suspend fun saveFavorites(favorites: List<Template>?, clearCache: Boolean): Boolean {
        // With clearCache the stored favorites are replaced. Without it the new rows are inserted
        // next to the old ones.
        if (clearCache) favoriteDao.deleteAll()
        favoriteDao.insertAll(FavoriteWrapper.wrapAll(favorites))
        notifyChanged(DataType.Favorites)
        return true
    }

    override suspend fun clearFavorites(): Boolean {
        favoriteDao.deleteAll()
        notifyChanged(DataType.Favorites)
        return true
    }

    // --- tariffs ---

    override suspend fun getFavoriteItems(): List<TariffCategory> =
        TariffWrapper.toTariffCategories(tariffDao.getAllTariffs(), gson)

    /**
     * Unlike the country lists, nothing is deleted first, so these rows are added to what is
     * already stored.
     */
    override suspend fun saveFavoriteItems(items: List<TariffCategory>?): Boolean {
        tariffDao.insertTariffs(TariffWrapper.fromTariffCategories(items))
        return true
    }

    override suspend fun clearTripsCache(): Boolean {
        tariffDao.deleteAllTariffs()
        return true
    }

    // --- countries ---

    override suspend fun getCities(): List<Country2> =
        CountryWrapper.unwrapAll(countryDao.getAllCountries().filterNotNull(), gson)

    override suspend fun saveCountries(countries: List<Country2>?): Boolean {
        // Everything is deleted before the insert, so afterwards the table holds exactly the given
        // list.
        countryDao.deleteAllCountries()
        countryDao.insertCountries(CountryWrapper.wrapAll(countries))
        return true
    }

    override suspend fun saveCountriesInfo(countriesInfo: List<CountryInfo>?): Boolean {
        countryDao.deleteAllRegions()
        countryDao.insertRegions(CountryInfoWrapper.wrapAll(countriesInfo))
        return true
    }

    override suspend fun getCountryInfos(): List<CountryInfo> =
        CountryInfoWrapper.unwrapAll(countryDao.getAllRegions(), gson)

    // --- trips ---

    override fun getTripIdByBaseId(baseId: Int): Long? = tripDao.getTimestampByBaseId(baseId)

    /**
     * Stores one timestamp per base id, which getTripIdByBaseId reads back. getTripIdByBaseId is
     * not a suspend function, so it runs on the caller's thread.
     */
    override suspend fun updateTripTimestamp(baseId: Int, timestamp: Long?): Boolean {
        tripDao.insertArchiveOrderDate(ArchiveOrderDateWrapper(baseId, timestamp))
        return true
    }

    /**
     * A null base id counts every trip by loading them all. Otherwise the DAO does the counting.
     */
    override suspend fun getTripCountByBaseId(baseId: Int?): Int =
        if (baseId == null) tripDao.getAllTrips().size else tripDao.countByBaseId(baseId)

    override suspend fun getTrips(): List<OrderStatus> = TripWrapper.toTrips(tripDao.getAllTrips(), gson)

    override suspend fun getTripsByBaseId(baseId: Int): List<OrderStatus> =
        TripWrapper.toTrips(tripDao.getTripsByBaseId(baseId), gson)

    /**
     * Loads and decodes every trip and returns the first whose id matches.
     */
    override suspend fun getTrip(tripId: Long): OrderStatus? = getTrips().firstOrNull { it.id == tripId }

    override suspend fun deleteTrip(id: String?): Boolean {
        // An id that is null or not numeric deletes nothing and returns false.
        val tripId = id?.toLongOrNull() ?: return false
        // Rows are keyed by the trip's uid, so the row is found through the stored trip.
        val rows = tripDao.getAllTrips().filter { TripWrapper.toTrip(it, gson)?.id == tripId }
        // Deleted trip rows are added to any courier order stored under the same id text. For
        // example, "42" with one trip row and one order row gives 2, so observers hear of it and
        // the result is true.
        var deleted = rows.sumOf { tripDao.deleteTripById(it.id) }
        deleted += tripDao.deleteOrderById(id)
        if (deleted > 0) notifyChanged(DataType.Trips)
        return deleted > 0
    }

    override suspend fun deleteTripByBaseId(baseId: Int): Boolean {
        // Observers are notified even when no row had that base id.
        tripDao.deleteByBaseId(baseId)
        notifyChanged(DataType.Trips)
        return true
    }

    override suspend fun saveTrip(trip: OrderStatus?): Boolean {
        // Null is refused with false and no notification.
        trip ?: return false
        tripDao.insertTrips(listOf(TripWrapper.fromTrip(trip)))
        notifyChanged(DataType.Trips)
        return true
    }

    override suspend fun saveTrips(trips: List<OrderStatus>, cityId: Int?): Boolean {
        // With a city the stored trips of that city are replaced, in one transaction so that no reader
        // finds them gone in between; without one the trips are merged in.
        database.withTransaction {
            cityId?.let { tripDao.deleteByBaseId(it) }
            // Entities whose id came out empty are dropped before the insert.
            tripDao.insertTrips(TripWrapper.fromTrips(trips).filter { it.id.isNotEmpty() })
        }
        // Observers hear of the change only after the transaction has committed.
        notifyChanged(DataType.Trips)
        return true
    }

    override suspend fun clearTrips(): Boolean {
        tripDao.deleteAll()
        notifyChanged(DataType.Trips)
        return true
    }

    /**
     * Rows with missing or unreadable JSON are left out of the list.
     */
    override suspend fun getSavedTrips(): List<CourierTrip> =
        tripDao.getAllOrders().mapNotNull { entity ->
            entity.orderJson?.let { runCatching { gson.fromJson(it, CourierTrip::class.java) }.getOrNull() }
        }

    override suspend fun getSavedTrip(tripId: Long): CourierTrip? =
        tripDao.getOrderById(tripId.toString())?.orderJson?.let { runCatching { gson.fromJson(it, CourierTrip::class.java) }.getOrNull() }

    override suspend fun saveRemoteTrips(trips: List<CourierTrip>): Boolean {
        // Each courier trip is stored whole as JSON under its id as text.
        tripDao.insertOrders(trips.map { OrderEntity(it.id.toString(), gson.toJson(it)) })
        notifyChanged(DataType.Trips)
        return true
    }

    override suspend fun saveRemoteTrip(trip: CourierTrip?): Boolean {
        trip ?: return false
        // Goes through the list version, so observers are notified once.
        return saveRemoteTrips(listOf(trip))
    }

    override suspend fun clearSession(): Boolean {
        tripDao.deleteAllOrders()
        notifyChanged(DataType.Trips)
        return true
    }

    override suspend fun getTripsCount(): Int = tripDao.countOrders()

    override suspend fun saveTripInfo(details: TrackOrder?): Boolean {
        // Null details are refused with false.
        details ?: return false
        tripDao.insertTripDetails(TripDetailsWrapper.fromTrackOrder(details))
        return true
    }

    override suspend fun getTripInfo(tripId: Long): TrackOrder? =
        TripDetailsWrapper.toTrackOrder(tripDao.getTripDetailsById(tripId.toString()), gson)

    override suspend fun saveTripDetails(details: JointTripItem?): Boolean {
        // Details without an id cannot be keyed, so nothing is stored and the result is false.
        val id = details?.id ?: return false
        tripDao.insertDetails(TripDetailsEntity(id.toString(), gson.toJson(details)))
        return true
    }

    override suspend fun getTripDetails(tripId: Long): JointTripItem? =
        tripDao.getTripDetails(tripId.toString())?.detailsJson?.let { runCatching { gson.fromJson(it, JointTripItem::class.java) }.getOrNull() }

    override suspend fun getTripLocation(tripId: Long): Pair<Int, Location?>? {
        // No row gives null. A row missing either coordinate still returns its cycles, paired with
        // a null location.
        val entity = tripDao.findTrip(tripId) ?: return null
        val location = if (entity.latitude != null && entity.longitude != null) {
            // Only latitude, longitude and time are restored. Every other field of the Location
            // keeps its default.
            Location("stored").apply {
                latitude = entity.latitude
                longitude = entity.longitude
                time = entity.timestamp
            }
        } else null
        return entity.cycles to location
    }

    /**
     * Writes the cycles together with the fix's coordinates and time, the fields getTripLocation
     * reads back, and returns whatever updateTrip returns.
     */
    override suspend fun saveTripLocation(tripId: Long, cycles: Int, loc: Location): Unit? =
        tripDao.updateTrip(TripEntity(tripId, cycles, loc.latitude, loc.longitude, loc.time))

    // --- push messages and notifications ---

    private fun toMessage(entity: PushMessageEntity): PushMessage? =
        entity.messageJson?.let { runCatching { gson.fromJson(it, PushMessage::class.java) }.getOrNull() }

    /**
     * The uuid is the row key, so a message without one is not stored.
     */
    private fun toEntity(message: PushMessage, kind: Int): PushMessageEntity? {
        val uuid = message.uuid ?: return null
        return PushMessageEntity(uuid, kind, message.id, gson.toJson(message))
    }

    /**
     * Only rows of the pending kind are read. Notifications live in the same table under another
     * kind.
     */
    override suspend fun getPushMessages(): List<PushMessage> =
        pushMessageDao.getAll(PushMessageEntity.PENDING).mapNotNull { toMessage(it) }

    override suspend fun savePushMessages(pushMessages: List<PushMessage>?): Boolean {
        // Messages without a uuid are skipped silently. A null list inserts nothing but still
        // notifies observers.
        pushMessageDao.insertAll(pushMessages.orEmpty().mapNotNull { toEntity(it, PushMessageEntity.PENDING) })
        notifyChanged(DataType.PushMessages)
        return true
    }

    override suspend fun clearPushMessages(): Boolean {
        pushMessageDao.deleteAll(PushMessageEntity.PENDING)
        notifyChanged(DataType.PushMessages)
        return true
    }

    override suspend fun deleteFavoritesByUuids(uuidList: List<String>?): Boolean {
        if (uuidList.isNullOrEmpty()) return false
        // True, and a notification, only when at least one pending row was actually removed.
        val deleted = pushMessageDao.deleteByUuids(PushMessageEntity.PENDING, uuidList) > 0
        if (deleted) notifyChanged(DataType.PushMessages)
        return deleted
    }

    override suspend fun deleteFavoritesByIds(idList: List<String>?): Boolean {
        if (idList.isNullOrEmpty()) return false
        val deleted = pushMessageDao.deleteByIds(PushMessageEntity.PENDING, idList) > 0
        if (deleted) notifyChanged(DataType.PushMessages)
        return deleted
    }

    /**
     * Reads only the notification kind, not the pending messages.
     */
    override suspend fun getAllPushMessages(): List<PushMessage> =
        pushMessageDao.getAll(PushMessageEntity.NOTIFICATION).mapNotNull { toMessage(it) }

    /**
     * A null uuid gives null without querying.
     */
    override suspend fun getPushMessageByUuid(uuid: String?): PushMessage? =
        uuid?.let { pushMessageDao.getByUuid(PushMessageEntity.NOTIFICATION, it) }?.let { toMessage(it) }

    override suspend fun getPushMessageById(id: String?): PushMessage? =
        id?.let { pushMessageDao.getById(PushMessageEntity.NOTIFICATION, it) }?.let { toMessage(it) }

    override suspend fun saveNotification(notification: PushMessage?): Boolean {
        // A null message, or one without a uuid, is refused with false.
        val entity = notification?.let { toEntity(it, PushMessageEntity.NOTIFICATION) } ?: return false
        pushMessageDao.insertAll(listOf(entity))
        return true
    }

    /**
     * Notification deletes notify no observer, unlike pending-message deletes.
     */
    override suspend fun deleteTripByUuid(uuid: String?): Boolean =
        uuid != null && pushMessageDao.deleteByUuids(PushMessageEntity.NOTIFICATION, listOf(uuid)) > 0

    override suspend fun deleteTripsByUuids(uuidList: List<String>?): Boolean =
        !uuidList.isNullOrEmpty() && pushMessageDao.deleteByUuids(PushMessageEntity.NOTIFICATION, uuidList) > 0

    override suspend fun clearNotifications(): Boolean {
        pushMessageDao.deleteAll(PushMessageEntity.NOTIFICATION)
        return true
    }

    // --- hello ---

    override suspend fun getHello(): LoginResponse? = HelloWrapper.unwrap(helloStore.getHello())

    override suspend fun saveHello(hello: LoginResponse?): Boolean {
        // Null clears the stored hello instead of saving an empty one.
        if (hello == null) helloStore.clear() else helloStore.saveHello(HelloWrapper.wrap(hello))
        return true
    }

    // --- menu clicks ---

    override suspend fun getMenuItemsByCity(cityId: Int?): List<MenuItem> =
        menuClickDao.getByCity(cityId).map { MenuItem(it.type, it.timestamp, it.cityId) }

    /**
     * True when insert reports a value above zero.
     */
    override suspend fun insertMenuItemClick(type: String?, timestamp: Long?, cityId: Int?): Boolean =
        menuClickDao.insert(MenuClickEntity(type = type, timestamp = timestamp, cityId = cityId)) > 0

    override suspend fun clearMenuItemsClicks(): Boolean {
        menuClickDao.deleteAll()
        return true
    }

    // --- phone identity ---

    override suspend fun saveAuthPhone(idPhone: String?, mcc: String?, code: String?, complete: Boolean): Boolean {
        // Null parts are looked up as empty strings, so null and "" find the same record.
        val existing = identityStore.fetchStatus(idPhone.orEmpty(), mcc.orEmpty(), code.orEmpty())
        val status = IdentityStatusWrapper.wrap(idPhone, mcc, code, complete).let {
            // Reusing the stored id gives the saved status the existing row's id rather than a new
            // one.
            if (existing != null) it.copy(id = existing.id) else it
        }
        identityStore.saveStatus(status)
        return true
    }

    /**
     * False both when no record exists and when the record is not completed.
     */
    override suspend fun saveAuthConfirmation(idPhone: String?, mcc: String?, code: String?): Boolean =
        identityStore.fetchStatus(idPhone.orEmpty(), mcc.orEmpty(), code.orEmpty())?.isCompleted == true

    override suspend fun clearAuthData(): Boolean {
        identityStore.clear()
        return true
    }

    private companion object {
        const val KEY_SETTINGS = "settings"
        /**
         * The onboarding type is appended to this prefix: the type "main" is stored under
         * "onboarding_main".
         */
        const val KEY_ONBOARDING = "onboarding_"
    }
}
