/*
 * Declares the local storage contract that repositories use to read, write and clear cached trips,
 * favorites, push messages, settings, onboarding, auth data, menu clicks and trip locations.
 * Nearly every call is suspend, and most writes, deletes and clears report their outcome as a
 * Boolean. Observers register per DataType together with a coroutine context and are later
 * unregistered by listener alone. Many parameters are nullable, so every implementation has to
 * handle null input for those calls.
 */
package app.repository

import android.location.Location
import app.login.LoginResponse
import app.model.Country2
import app.model.CountryInfo
import app.model.MenuItem
import app.model.OnboardingDto
import app.model.PushMessage
import app.model.TariffCategory
import app.model.Template
import app.model.TrackOrder
import app.model.LocationConfig
import app.order.OrderStatus
import com.priravik.priravik.struct.CourierTrip
import com.priravik.priravik.struct.JointTripItem
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

interface LocalDataSource {
    suspend fun incrementCounter(type: String?, count: Int?): Boolean

    suspend fun saveSettings(settings: LocationConfig?): Boolean

    suspend fun getSettings(): LocationConfig?

    suspend fun getCountByType(type: String?): Int

    /**
     * Two separate clear calls exist, one for the cache and one for the session, and callers
     * choose which to run.
     */
    suspend fun clearCache(): Boolean

    suspend fun clearSession(): Boolean

    suspend fun getFavorites(): List<Template>

    suspend fun getFavoriteById(id: Long?): Template?

    suspend fun saveFavorites(favorites: List<Template>?, clearCache: Boolean): Boolean

    suspend fun clearFavorites(): Boolean

    suspend fun getFavoriteItems(): List<TariffCategory>

    suspend fun saveFavoriteItems(items: List<TariffCategory>?): Boolean

    suspend fun getCities(): List<Country2>

    suspend fun saveCountries(countries: List<Country2>?): Boolean

    /**
     * This is the only trip query that is not suspend, so it can be called outside a coroutine. It
     * returns a nullable id.
     */
    fun getTripIdByBaseId(baseId: Int): Long?

    suspend fun getTripCountByBaseId(baseId: Int?): Int

    suspend fun getTrips(): List<OrderStatus>

    suspend fun getTripsByBaseId(baseId: Int): List<OrderStatus>

    suspend fun getTrip(tripId: Long): OrderStatus?

    suspend fun deleteTrip(id: String?): Boolean

    suspend fun deleteTripByBaseId(baseId: Int): Boolean

    suspend fun saveTrip(trip: OrderStatus?): Boolean

    /**
     * The trips list is non-null, but cityId may be null.
     */
    suspend fun saveTrips(trips: List<OrderStatus>, cityId: Int?): Boolean

    suspend fun clearTrips(): Boolean

    suspend fun clearTripsCache(): Boolean

    suspend fun getPushMessages(): List<PushMessage>

    suspend fun getPushMessageByUuid(uuid: String?): PushMessage?

    suspend fun getPushMessageById(id: String?): PushMessage?

    suspend fun deleteTripByUuid(uuid: String?): Boolean

    suspend fun clearPushMessages(): Boolean

    suspend fun savePushMessages(pushMessages: List<PushMessage>?): Boolean

    suspend fun saveNotification(notification: PushMessage?): Boolean

    suspend fun clearNotifications(): Boolean

    suspend fun getHello(): LoginResponse?

    suspend fun saveHello(hello: LoginResponse?): Boolean

    suspend fun getOnboarding(type: String): OnboardingDto?

    suspend fun saveOnboarding(item: OnboardingDto?): Boolean

    suspend fun saveTripDetails(details: JointTripItem?): Boolean

    suspend fun getTripDetails(tripId: Long): JointTripItem?

    suspend fun saveCountriesInfo(countriesInfo: List<CountryInfo>?): Boolean

    suspend fun getCountryInfos(): List<CountryInfo>

    suspend fun getTripsCount(): Int

    suspend fun getMenuItemsByCity(cityId: Int?): List<MenuItem>

    suspend fun insertMenuItemClick(type: String?, timestamp: Long?, cityId: Int?): Boolean

    suspend fun clearMenuItemsClicks(): Boolean

    /**
     * This pairs with saveTripLocation, whose cycles and loc arguments have the same types as this
     * pair's Int and Location parts.
     */
    suspend fun getTripLocation(tripId: Long): Pair<Int, Location?>?

    suspend fun updateTripTimestamp(baseId: Int, timestamp: Long?): Boolean

    /**
     * This returns Unit? rather than the Boolean used by the other writes, so callers can only
     * test the result for null.
     */
    suspend fun saveTripLocation(tripId: Long, cycles: Int, loc: Location): Unit?

    fun addDataObserver(listener: DataObserver, dataType: DataType, coroutineContext: CoroutineContext = Dispatchers.Main)

    fun removeDataObserver(listener: DataObserver)

    suspend fun saveTripInfo(details: TrackOrder?): Boolean

    suspend fun getTripInfo(tripId: Long): TrackOrder?

    suspend fun saveAuthPhone(
        idPhone: String?,
        mcc: String?,
        code: String?,
        complete: Boolean
    ): Boolean

    suspend fun saveAuthConfirmation(idPhone: String?, mcc: String?, code: String?): Boolean

    suspend fun clearAuthData(): Boolean

    suspend fun getSavedTrips(): List<CourierTrip>

    suspend fun getSavedTrip(tripId: Long): CourierTrip?

    suspend fun deleteTripsByUuids(uuidList: List<String>?): Boolean

    suspend fun deleteFavoritesByUuids(uuidList: List<String>?): Boolean

    suspend fun deleteFavoritesByIds(idList: List<String>?): Boolean

    /** Removes pending push messages by their id; true when any was removed. */
    suspend fun deletePushMessages(ids: List<String>): Boolean = deleteFavoritesByIds(ids)

    /** Removes pending push messages whose request id is listed. */
    suspend fun removeRequestPushMessages(requestIds: List<String>): Boolean =
        deleteFavoritesByUuids(getPushMessages().filter { it.requestId in requestIds }.mapNotNull { it.uuid })

    /** Removes pending push messages whose message (ride) id is listed. */
    suspend fun deletePushMessagesByMessageIds(messageIds: List<String>): Boolean =
        deleteFavoritesByUuids(getPushMessages().filter { it.messageId in messageIds }.mapNotNull { it.uuid })

    /**
     * The list here is non-null, while saveRemoteTrip accepts a null single trip.
     */
    suspend fun saveRemoteTrips(trips: List<CourierTrip>): Boolean

    suspend fun saveRemoteTrip(trip: CourierTrip?): Boolean

    suspend fun getAllPushMessages(): List<PushMessage>
}
