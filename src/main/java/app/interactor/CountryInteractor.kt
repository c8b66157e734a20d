/*
 * Declares country loading and lookup: suspend loaders whose onlyFromCache flag decides whether
 * the server may be asked, plus plain searches and reordering over lists already loaded.
 */
package app.interactor

import app.model.Country2
import app.model.CountryInfo

interface CountryInteractor {
    suspend fun getCountries(onlyFromCache: Boolean = false): List<Country2>?
    suspend fun getUserCountry(onlyFromCache: Boolean = true): Country2?
    suspend fun getCountriesInfo(onlyFromCache: Boolean = false): List<CountryInfo>?
    fun findCountryByCityId(cityId: Int?, countries: List<Country2>?): Country2?
    fun findCountryByMcc(mcc: String?, countries: List<Country2>?): Country2?
    fun <T> prioritizeCountries(mcc: String?, countryCode: String?, items: List<T>?): List<T>?
}
