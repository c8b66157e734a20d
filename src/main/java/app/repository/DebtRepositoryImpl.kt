/*
 * Loads city info and debt items from the server API on the IO dispatcher, and never returns null
 * to callers.
 */
package app.repository

import com.priravik.priravik.api.PriravikApi
import app.domain.CityItem
import app.domain.CityItemMapper
import app.model.CityInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DebtRepositoryImpl(
    serverApi: PriravikApi
) : CityRepository {

    private val api = serverApi

    override suspend fun getDebtInfo(): CityInfo = withContext(Dispatchers.IO) {
        api.getCityInfo() ?: CityInfo()
    }

    override suspend fun getDebtDetails(): List<CityItem> = withContext(Dispatchers.IO) {
        // A null response, a false success flag or null debts all give an empty list, and null
        // entries are skipped before mapping.
        return@withContext api.getDriverInfo()
            ?.takeIf { it.success }
            ?.debts
            ?.mapNotNull { it?.let(CityItemMapper::map) }
            .orEmpty()
    }

}
