/*
 * Contract for saving, clearing and reading the stored list of TariffCategory items.
 */
package app.repository

import app.model.TariffCategory

interface CommonRepository {
    suspend fun saveTariffs(list: List<TariffCategory>)

    suspend fun clearTariffs()

    suspend fun getTariffs(): List<TariffCategory>
}
