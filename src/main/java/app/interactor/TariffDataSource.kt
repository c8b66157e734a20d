/*
 * A source of tariff categories and tariffs, loaded through a callback and read through lookup
 * methods. Several default methods are aliases: whenFinished calls loadTariffs, getCategoriesAsync
 * returns getCachedTariffs, getTariffs passes its carrierId to getCategoriesByCarrier, and
 * findTariff takes the first entry of getTariffsByIds.
 */
package app.interactor

import app.model.Carrier
import app.model.Tariff
import app.model.TariffCategory

interface TariffDataSource {
    fun getTariffInfo(tariff: Tariff): Carrier
    suspend fun getClassNameAsync(tariffClass: Int, carrierId: Int): String?
    val isAvailable: Boolean
    fun loadTariffs(finished: (Throwable?) -> Unit)
    fun whenFinished(finished: (Throwable?) -> Unit) = loadTariffs(finished)
    suspend fun getCachedTariffs(): List<TariffCategory>
    suspend fun getCategoriesAsync(): List<TariffCategory>? = getCachedTariffs()
    fun getCategoriesByCarrier(carrierId: Int = -1): List<TariffCategory>?
    fun getTariffs(carrierId: Int = -1): List<TariffCategory>? = getCategoriesByCarrier(carrierId)
    var isUseCache: Boolean
    val isReady: Boolean
    val isLoading: Boolean
    fun getCategoryName(id: Int?): String?
    fun getCategory(id: Int?): TariffCategory?
    fun getCategoryByCode(categoryCode: String?): TariffCategory?
    fun containsId(id: Int?): Boolean
    fun getTariffsByIds(ids: Collection<Int>?): List<Tariff>
    /**
     * Gives null when getTariffsByIds returns an empty list.
     */
    fun findTariff(ids: Collection<Int>?): Tariff? = getTariffsByIds(ids).firstOrNull()
    fun filterTariffs(values: Collection<TariffCategory>?, ids: Collection<Int>?): List<Tariff>
}
