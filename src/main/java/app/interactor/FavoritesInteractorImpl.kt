/*
 * Implements the favourites operations by combining server calls, a local favourites repository
 * and the tariff interactor. Server calls run inside withContext(Dispatchers.IO), while plain
 * reads go straight to the repository. fetchFavorites with force first writes the server list into
 * the repository and then reads it back, so callers always receive the repository's contents.
 * Marker colours are requested once and then kept in a field. A blank template takes its tariff
 * and services from the first tariff of the first category.
 */
package app.interactor

import app.model.MetaHolder
import app.model.Template
import app.order.OrderStatus
import app.repository.FavoritesRepository
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.SuccessMessageResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FavoritesInteractorImpl(
    private val serverApi: PriravikApi,
    private val tariffsInteractor: TariffsInteractor,
    private val favoritesRepository: FavoritesRepository
) : FavoritesInteractor {

    /**
     * Stays null until a non-null server answer arrives, so a null answer is requested again on
     * the next call.
     */
    private var markerColors: List<String>? = null

    override suspend fun saveFavorite(favorite: MetaHolder): SuccessMessageResponse? = withContext(Dispatchers.IO) {
        serverApi.addFavorite(favorite)
    }

    override suspend fun getFavorite(favoriteId: Long): Template? = favoritesRepository.getFavorite(favoriteId)

    override suspend fun deleteFavorite(ids: List<Long>): SuccessMessageResponse? = withContext(Dispatchers.IO) {
        // Sends one delete per id in list order, converting each with toInt, and returns only the
        // last response. An empty list gives null.
        ids.map { serverApi.deleteFavorite(it.toInt()) }.lastOrNull()
    }

    override suspend fun getSavedFavorites(): List<Template> = favoritesRepository.getFavorites()

    override suspend fun fetchFavorites(force: Boolean): List<Template> = withContext(Dispatchers.IO) {
        if (force) {
            val freshFavorites = serverApi.getFavorites()
            // A null server list leaves the stored favourites unchanged, so the previous saved
            // list is returned.
            if (freshFavorites != null) {
                favoritesRepository.saveFavorites(freshFavorites)
            }
        }
        // Without force, only the repository is read and no server call is made.
        getSavedFavorites()
    }

    override suspend fun getFavoriteForTrip(trip: OrderStatus?): Template? = withContext(Dispatchers.IO) {
        if (trip == null) {
            null
        } else {
            val favorites = getSavedFavorites()
            // Returns the first saved favourite whose matchesTrip is true, or null if none
            // matches.
            favorites.firstOrNull { isForTrip(trip, it) }
        }
    }

    override suspend fun getMarkerColors(): List<String>? = withContext(Dispatchers.IO) {
        if (markerColors == null) {
            val md5Digests = serverApi.getMarkerColors()
            markerColors = md5Digests
        }
        markerColors
    }

    override suspend fun getEmptyFavorite(): Template {
        val newFavorite = Template()
        // The result may be null, which the safe calls below turn into no tariff.
        val categories = tariffsInteractor.getCategoriesAsync()
        val category = categories?.firstOrNull()
        val tariff = category?.tariffs?.firstOrNull()
        // With no category or no first tariff, no tariff is set and setServices receives null.
        if (tariff != null) {
            newFavorite.setTariffs(arrayListOf(tariff.getClassId()))
        }
        newFavorite.setServices(tariff?.getServices()?.toMutableList(), true)
        return newFavorite
    }

    override suspend fun clearFavoritesCache() {
        favoritesRepository.clearFavorites()
    }

    override suspend fun clearHistoryAddresses(): SuccessMessageResponse? = withContext(Dispatchers.IO) {
        serverApi.resetSession()
    }

    override suspend fun setFavoriteOrder(favoriteId: Long, targetFavoriteId: Long): Boolean = withContext(Dispatchers.IO) {
        val response = serverApi.updateFavorite(favoriteId, targetFavoriteId)
        // A null response or a success value other than true both yield false.
        response?.success == true
    }

    private fun isForTrip(trip: OrderStatus, favorite: Template): Boolean = favorite.matchesTrip(trip)
}
