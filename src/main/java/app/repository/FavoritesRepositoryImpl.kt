/*
 * Keeps favorite templates in the local data source and mirrors the last list read or saved in the
 * memory cache under one key.
 */
package app.repository

import cache.MemoryCache
import app.model.Template
import app.notification.UiUtils

internal class FavoritesRepositoryImpl(
    private val memoryCache: MemoryCache,
    private val newLocalDataSource: TripsLocalDataSource
) : FavoritesRepository {

    override suspend fun getFavorites(): List<Template> {
        val data = newLocalDataSource.getFavorites()
        // Every read overwrites the cached copy, so the cache matches storage after each call.
        memoryCache.put(FAVORITES_CACHE_KEY, data.toMutableList())
        return data
    }

    override suspend fun getFavorite(favoriteId: Long): Template? =
        newLocalDataSource.getFavoriteById(favoriteId)

    override suspend fun saveFavorites(favorites: List<Template>) {
        // Reading from storage here also refreshes the cache, and both writes are skipped when
        // UiUtils.listsEqual finds the lists equal.
        val cachedFavorites = getFavorites()
        if (UiUtils.listsEqual(cachedFavorites, favorites)) return

        memoryCache.put(FAVORITES_CACHE_KEY, favorites.toMutableList())
        newLocalDataSource.saveFavorites(favorites, true)
    }

    override suspend fun clearFavorites() {
        memoryCache.clear(FAVORITES_CACHE_KEY)
        newLocalDataSource.clearFavorites()
    }

    private companion object {
        const val FAVORITES_CACHE_KEY = "Favorites"
    }

}
