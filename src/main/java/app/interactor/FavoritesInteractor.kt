/*
 * Declares the suspend operations on saved favourite templates: saving, reading, deleting,
 * reordering and fetching them, plus marker colours, a blank template, cache clearing and history
 * reset. Only the first block is abstract, and every default method below forwards unchanged to
 * one of those, so an implementer writes just the abstract set.
 */
package app.interactor

import app.model.MetaHolder
import app.model.Template
import app.order.OrderStatus
import com.priravik.priravik.struct.SuccessMessageResponse

interface FavoritesInteractor {
    suspend fun saveFavorite(favorite: MetaHolder): SuccessMessageResponse?

    suspend fun getFavorite(favoriteId: Long): Template?

    suspend fun deleteFavorite(ids: List<Long>): SuccessMessageResponse?

    suspend fun getSavedFavorites(): List<Template>

    /**
     * The force flag is passed straight through by loadFavorites and refreshFavorites, so those
     * two names behave identically.
     */
    suspend fun fetchFavorites(force: Boolean): List<Template>

    suspend fun getFavoriteForTrip(trip: OrderStatus?): Template?

    suspend fun getMarkerColors(): List<String>?
    /** The marker colours a favourite may take. */
    suspend fun getSuggestions(): List<String>? = getMarkerColors()

    suspend fun getEmptyFavorite(): Template

    suspend fun clearFavoritesCache()

    suspend fun clearHistoryAddresses(): SuccessMessageResponse?

    suspend fun setFavoriteOrder(favoriteId: Long, targetFavoriteId: Long): Boolean

    /**
     * getFavorites reads the saved list without a force flag, unlike loadFavorites.
     */
    suspend fun getFavorites(): List<Template> = getSavedFavorites()
    suspend fun loadFavorites(force: Boolean): List<Template> = fetchFavorites(force)
    suspend fun refreshFavorites(force: Boolean): List<Template> = fetchFavorites(force)
    /**
     * removeFavorites and deleteFavorites both hand the whole id list to deleteFavorite.
     */
    suspend fun removeFavorites(ids: List<Long>): SuccessMessageResponse? = deleteFavorite(ids)
    suspend fun deleteFavorites(ids: List<Long>): SuccessMessageResponse? = deleteFavorite(ids)
    suspend fun findFavorite(trip: OrderStatus?): Template? = getFavoriteForTrip(trip)
    suspend fun getFavoriteInfo(trip: OrderStatus?): Template? = getFavoriteForTrip(trip)
    /**
     * getDefaultFavorite, like getEmptyFavorite, returns a non-null Template.
     */
    suspend fun getDefaultFavorite(): Template = getEmptyFavorite()
    suspend fun addFavorite(favorite: MetaHolder): SuccessMessageResponse? = saveFavorite(favorite)
    suspend fun clearHistory(): SuccessMessageResponse? = clearHistoryAddresses()
    suspend fun saveOrder(favoriteId: Long, targetFavoriteId: Long): Boolean = setFavoriteOrder(favoriteId, targetFavoriteId)
}
