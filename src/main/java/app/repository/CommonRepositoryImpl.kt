/*
 * Persists tariff categories through LocalDataSource; saving first calls clearTripsCache, the same
 * call clearTariffs makes, then saveFavoriteItems, and reading returns getFavoriteItems.
 */
package app.repository

import app.model.TariffCategory

class CommonRepositoryImpl(
    private val localDataSource: LocalDataSource
) : CommonRepository {

    override suspend fun saveTariffs(list: List<TariffCategory>) {
        localDataSource.clearTripsCache()
        localDataSource.saveFavoriteItems(list)
    }

    override suspend fun clearTariffs() {
        localDataSource.clearTripsCache()
    }

    override suspend fun getTariffs(): List<TariffCategory> {
        return localDataSource.getFavoriteItems()
    }

}
