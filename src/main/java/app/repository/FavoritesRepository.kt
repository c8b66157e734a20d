/*
 * Contract for reading, replacing and clearing saved favorite templates, with every call
 * suspending.
 */
package app.repository

import app.model.Template

interface FavoritesRepository {

    suspend fun getFavorites(): List<Template>

    suspend fun getFavorite(favoriteId: Long): Template?

    suspend fun saveFavorites(favorites: List<Template>)

    suspend fun clearFavorites()

}
