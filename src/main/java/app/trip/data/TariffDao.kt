/*
 * Declares suspending operations for tariff wrappers (bulk insert, read-all, count, delete-all)
 * and City records (single insert, lookup, count).
 */
package app.trip.data

import app.model.City

interface TariffDao {
    suspend fun getAllTariffs(): List<TariffWrapper>

    suspend fun insertTariffs(items: List<TariffWrapper>): List<Long>

    suspend fun insertCity(item: City): Long

    /**
     * Returns a list even though it takes a single city id.
     */
    suspend fun getCities(cityId: Int): List<City>

    suspend fun deleteAllTariffs()
    suspend fun countTariffs(): Int

    suspend fun countCities(): Int
}
