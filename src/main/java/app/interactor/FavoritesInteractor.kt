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
     * When force is true, the list is reloaded from the server before reading; otherwise only the
     * locally saved favorites are returned.
     */
    suspend fun fetchFavorites(force: Boolean): List<Template>

    /**
     * Returns null for a null trip or when no saved favorite matches it.
     */
    suspend fun getFavoriteForTrip(trip: OrderStatus?): Template?

    suspend fun getMarkerColors(): List<String>?

    suspend fun getEmptyFavorite(): Template

    suspend fun clearFavoritesCache()

    suspend fun clearHistoryAddresses(): SuccessMessageResponse?

    suspend fun setFavoriteOrder(favoriteId: Long, targetFavoriteId: Long): Boolean
}
