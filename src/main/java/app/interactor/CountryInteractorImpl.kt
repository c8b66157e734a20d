/*
 * Loads country lists from SessionStorage, stores each loaded list in MemoryCache, and searches or
 * reorders those lists. The loaders run on the IO dispatcher. getUserCountry takes the account's
 * cityId, passes it through getCountries and then findCountryByCityId, so it follows getCountries'
 * cache-or-load rule. The search methods work only on their arguments and return the first match
 * in list order.
 */
package app.interactor

import app.model.Country2
import app.model.CountryInfo
import app.repository.SessionStorage
import cache.MemoryCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CountryInteractorImpl(
    private val authDataRepository: SessionStorage,
    private val memoryCache: MemoryCache
): BaseRepository(), CountryInteractor {

    override suspend fun getCountries(onlyFromCache: Boolean): List<Country2>? {
        return withContext(Dispatchers.IO)
        {
            var countries = authDataRepository.getCachedCountries()
            // When onlyFromCache is true, a missing cache gives null and nothing is stored.
            if (!onlyFromCache && countries == null) {
                countries = authDataRepository.loadCountries()
            }
            if (countries != null) {
                // The list stored under "Countries" is a new mutable list, not the one returned.
                val countries = countries.toMutableList()
                memoryCache.put("Countries", countries)
            }
            return@withContext countries
        }
    }

    override suspend fun getUserCountry(onlyFromCache: Boolean): Country2? {
        return withContext(Dispatchers.IO) {
            val cityId = authDataRepository.getAccount().location?.cityId
            val countries = getCountries(onlyFromCache)
            return@withContext findCountryByCityId(cityId, countries)
        }
    }

    override suspend fun getCountriesInfo(onlyFromCache: Boolean): List<CountryInfo>? {
        return withContext(Dispatchers.IO)
        {
            var countries = authDataRepository.loadCities(false)
            // Unlike getCountries, an empty first result also counts as missing, so the call with
            // true runs whenever onlyFromCache is false and the list is null or empty.
            if (!onlyFromCache && (countries == null || countries.isEmpty())) {
                countries = authDataRepository.loadCities(true)
            }
            if (countries != null) {
                val countriesInfo = countries.toMutableList()
                memoryCache.put("CountriesInfo", countriesInfo)
            }
            return@withContext countries
        }
    }

    override fun findCountryByCityId(cityId: Int?, countries: List<Country2>?): Country2? {
        if (cityId == null || cityId == 0 || countries == null)
            return null
        for (country in countries) {
            val city = country.getCities().find { it.cityId == cityId }
            if (city != null)
                return country
        }
        return null
    }

    override fun findCountryByMcc(mcc: String?, countries: List<Country2>?): Country2? {
        if (countries == null)
            return null
        for (country in countries) {
            val countryMcc = country.getMcc()
            // A country with no MCC never matches, so a null mcc returns null instead of matching
            // an MCC-less country.
            if (!countryMcc.isNullOrEmpty() && countryMcc == mcc)
                return country
        }
        return null
    }


    // Moves the item matching the MCC, or else the country code, to the front of a copy of the list.
    override fun <T> prioritizeCountries(mcc: String?, countryCode: String?, items: List<T>?): List<T>? {
        if (items == null)
            return null

        val result = ArrayList(items)
        var toMove: T? = null

        // Items that are neither Country2 nor CountryInfo give null for both MCC and code, so they
        // are never moved.
        fun getMcc(item: T) : String? {
            return when (item) {
                is Country2 -> item.getMcc()
                is CountryInfo -> item.mcc
                else -> null;
            }
        }

        fun getCode(item: T) : String? {
            return when (item) {
                is Country2 -> item.getCode()
                is CountryInfo -> item.code
                else -> null;
            }
        }

        if (mcc != null && mcc.isNotEmpty()) {
            toMove = result.find { getMcc(it) == mcc }
        }

        if (toMove == null && countryCode != null && countryCode.isNotEmpty()) {
            // The code is checked only when no item matched the MCC, and the comparison ignores
            // case, so "de" finds an item whose code is "DE".
            toMove = result.find { getCode(it).equals(countryCode, true) }
        }

        if (toMove != null) {
            // Only one item moves; every other item keeps its relative order.
            result.remove(toMove)
            result.add(0, toMove)
        }

        return result
    }
}
