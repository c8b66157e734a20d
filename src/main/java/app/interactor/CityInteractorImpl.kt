/*
 * Resolves City objects by scanning each country's cities; getCity joins a server location lookup
 * with the session's country list. Both find methods give null for a null or zero id or a null
 * list, and return the first match in list order. getCity and getUserCity run their storage and
 * server work on the IO dispatcher.
 */
package app.interactor

import app.model.City
import app.model.Country2
import app.repository.SessionStorage
import com.priravik.priravik.api.PriravikApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CityInteractorImpl(
    private val authDataRepository: SessionStorage,
    private val serverApi: PriravikApi
): BaseRepository(), CityInteractor {

    /**
     * Scans countries in list order, so if two countries list the same cityId, the earlier
     * country's city is returned.
     */
    override fun findCityById(cityId: Int?, countries: List<Country2>?): City? {
        if (cityId == null || cityId == 0 || countries == null)
            return null
        for (country in countries) {
            val city = country.getCities().find { it.cityId == cityId };
            if (city != null)
                return city
        }
        return null;
    }

    override fun findCityByPlaceId(placeId: Int?, countries: List<Country2>?): City? {
        if (placeId == null || placeId == 0 || countries == null)
            return null
        for (country in countries) {
            val city = country.getCities().find { it.placeId == placeId };
            if (city != null)
                return city
        }
        return null;
    }

    override suspend fun getCity(placeId: Int?, latitude: Double?, longitude: Double?): City? {
        return withContext(Dispatchers.IO) {
            // The server names the place; the city itself is taken from the known countries.
            val info = serverApi.getLocationInfo(placeId, latitude, longitude)
            // Countries not loaded yet this session are asked of the server.
            val countries = authDataRepository.getCachedCountries() ?: authDataRepository.loadCountries()
            // The placeId match wins; cityId is used only when no city carries that placeId. For
            // example, a placeId of 0 gives null at once and the cityId decides.
            findCityByPlaceId(info.placeId, countries) ?: findCityById(info.cityId, countries)
        }
    }

    override suspend fun getUserCity(): City? {
        return withContext(Dispatchers.IO) { authDataRepository.getAccount().location }
    }
}
