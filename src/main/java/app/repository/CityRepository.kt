package app.repository

import app.cities.CityItem
import app.city.CityInfo

interface CityRepository {
    /**
     * May return null, so callers must handle a missing current city.
     */
    suspend fun getCurrentCity(): CityInfo?
    suspend fun getCities(): List<CityItem>
}
