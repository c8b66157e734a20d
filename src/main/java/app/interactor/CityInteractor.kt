/*
 * Declares city lookups: from a countries list by city or place id, from the server by place or
 * coordinates, and the user's own city. The findCity overloads, loadCity and the current-city
 * methods only forward to these four, so an implementation has to provide just the four.
 */
package app.interactor

import app.model.City
import app.model.Country2

interface CityInteractor {
    fun findCityById(cityId: Int?, countries: List<Country2>?): City?
    fun findCityByPlaceId(placeId: Int?, countries: List<Country2>?): City?
    suspend fun getCity(placeId: Int?, latitude: Double?, longitude: Double?): City?
    suspend fun getUserCity(): City?

    fun findCity(cityId: Int?, countries: List<Country2>?): City? = findCityById(cityId, countries)
    suspend fun findCity(placeId: Int?, latitude: Double?, longitude: Double?): City? = getCity(placeId, latitude, longitude)
    suspend fun loadCity(placeId: Int?, latitude: Double?, longitude: Double?): City? = getCity(placeId, latitude, longitude)
    suspend fun currentCity(): City? = getUserCity()
    suspend fun getCurrentCity(): City? = getUserCity()
    suspend fun loadCurrentCity(): City? = getUserCity()
}
