/*
 * Backs a screen for picking a city or a country, with its options read from the arguments Bundle.
 * On creation it loads either the country info list or the country list, taking it from the memory
 * cache when present and from the interactor on the IO dispatcher otherwise, then ranks and
 * publishes it. After that load ends without an exception, it looks up the last device location
 * and posts the nearest city. Search text and loaded results meet in MediatorLiveData sources, and
 * `cities` shows the city or country results depending on the current screen. Selection methods
 * update the LiveData that the UI observes and report to the picker tracker.
 */
package com.priravik.priravik.feature.cities

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.CityPickerTracker
import app.interactor.CityInteractor
import app.interactor.CountryInteractor
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import app.location.LocationCenter
import app.model.City
import app.model.Country2
import app.model.CountryInfo
import notification.TripsRepository
import adapters.CitySearch
import adapters.CountryResults
import cache.MemoryCache
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.priravik.priravik.feature.core.BaseViewModel

class CitiesViewModel @AssistedInject constructor(
    private val settingsInteractor: SettingsInteractor,
    private val cityInteractor: CityInteractor,
    private val countryInteractor: CountryInteractor,
    private val authInteractor: SessionRepository,
    private val memoryCache: MemoryCache,
    private val locationCenter: LocationCenter,
    private val citiesAnalytics: CityPickerTracker,
    @Assisted private val arguments: Bundle,
) : BaseViewModel() {

    @AssistedFactory
    interface Factory {
        fun create(arguments: Bundle): CitiesViewModel
    }

    /**
     * Created on first use, the first time a search runs.
     */
    private val cityFormatter by lazy { SearchResultFactory() }
    /**
     * Each flag defaults to false when its key is absent from the arguments.
     */
    val denyClose = arguments.getBoolean("DENY_CLOSE", false)
    private val changeCity = arguments.getBoolean("CHANGE_CITY", false)
    private val onlyCountries = arguments.getBoolean("ONLY_COUNTRIES", false)
    private val disableAnalytics = arguments.getBoolean("DISABLE_ANALYTICS", false)
    /**
     * An absent phone code becomes an empty string, so the blank check in applyCountryInfoList
     * skips the reordering.
     */
    private val countryPhoneCode = arguments.getString("COUNTRY_PHONE_CODE") ?: ""
    private val countryMcc = arguments.getString("COUNTRY_MCC")

    private val _screen = MutableLiveData<CityListType>()
    val screen: LiveData<CityListType> = _screen

    private val _selectedCityId = MutableLiveData<Int>()
    val selectedCityIdLive: LiveData<Int> = _selectedCityId

    private val _selectedCountryInfo = MutableLiveData<CountryInfo?>()
    val countryInfoLive: LiveData<CountryInfo?> = _selectedCountryInfo

    /**
     * The first value tells whether the loaded list is empty. The second is true when the list
     * came from the interactor and false when it came from the memory cache.
     */
    private val _countriesLoading = MutableLiveData<Pair<Boolean, Boolean>>()
    val countriesLoadingLive: LiveData<Pair<Boolean, Boolean>> = _countriesLoading

    private val _error = MutableLiveData<Exception>()
    val errorLive: LiveData<Exception> = _error

    private val _countryQuery = MutableLiveData<String>()

    private val _countryResults = MutableLiveData<List<CountryResults.Item>>()
    /**
     * The filtered list is rebuilt whenever either the full list or the query changes. postValue
     * hands the value over asynchronously, so observers see it later rather than inside this
     * callback.
     */
    val countryResultsWithQuery = MediatorLiveData<Pair<List<CountryResults.Item>, String>>().apply {
        addSource(_countryResults) { items ->
            val query = _countryQuery.value ?: ""
            postValue(CountryResults.filter(items, query) to query)
        }
        addSource(_countryQuery) { query ->
            val items = _countryResults.value ?: emptyList()
            postValue(CountryResults.filter(items, query) to query)
        }
    }

    /**
     * Holds the last list passed to applyCountries; searchAllCountries reads it.
     */
    private var countries = emptyList<Country2>()

    private val _cityQuery = MutableLiveData<String>()

    private val _cityResults = MutableLiveData<List<CitySearch.Result>>()
    /**
     * A new query searches the selected country first and falls back to the other countries only
     * when that finds nothing.
     */
    val cityResultsWithQuery = MediatorLiveData<Pair<List<CitySearch.Result>, String>>().apply {
        addSource(_cityResults) { items ->
            postValue(items to (_cityQuery.value ?: ""))
        }
        addSource(_cityQuery) { query ->
            val items = searchSelectedCountry(query)
            if (items.isEmpty()) {
                items.addAll(searchAllCountries(query))
            }
            postValue(items.toList() to query)
        }
    }

    private val _selectedCity = MutableLiveData<City>()
    val selectedCityLive: LiveData<City> = _selectedCity

    private val _selectedCountry = MutableLiveData<Country2>()
    val selectedCountryLive: LiveData<Country2> = _selectedCountry

    init {
        // Tracking is switched on or off before the first event so that the open event obeys the
        // flag.
        citiesAnalytics.setTrackingEnabled(!disableAnalytics)
        citiesAnalytics.trackCitiesOpened(authInteractor.getAccount().location?.id)
        _screen.value = if (onlyCountries) CityListType.COUNTRY_INFO else CityListType.CITIES

        if (onlyCountries) {
            loadCountryInfoList()
        } else {
            // invokeOnCompletion runs once the load job ends; a null cause means it finished
            // normally, so no location lookup happens after a failure or a cancellation.
            loadCountryList()
        }.invokeOnCompletion { ex ->
            if (ex == null) {
                launch(Dispatchers.IO) {
                    locationCenter.getLastLocation()?.also { location ->
                        _selectedCity.postValue(
                            cityInteractor.findCity(
                                null,
                                location.latitude,
                                location.longitude
                            )
                        )
                    }
                }
            }
        }
    }

    private fun applyCountries(countries: List<Country2>) {
        this.countries = countries

        // The account's city decides the country first, and the MCC is used only when that lookup
        // returns null.
        val foundByAccount = countryInteractor.findCountryByCityId(authInteractor.getAccount().location?.id, countries)
        val selected = foundByAccount ?: countryInteractor.findCountryByMcc(countryMcc, countries)

        // With no match and exactly one country, that country is used; with no match and, say, 30
        // countries, the screen switches to the country list and the city results come out of an
        // empty search.
        val target = when {
            selected != null -> listOf(selected)
            countries.size == 1 -> listOf(countries.first())
            else -> {
                _screen.postValue(CityListType.COUNTRIES)
                emptyList()
            }
        }

        val result = CitySearch.search(target, "", cityFormatter)
        if (target.isNotEmpty()) {
            _selectedCountry.postValue(target.first())
        }

        _cityResults.postValue(result)
        _countryResults.postValue(CountryResults.Item.fromCountries(countries))

        // Posts the session's current city even when a country was chosen from the account or MCC.
        _selectedCity.postValue(authInteractor.getCity())
    }

    private fun applyCountryInfoList(countries: List<CountryInfo>) {
        if (countryPhoneCode.isNotBlank()) {
            // The country matching the given phone code goes first
            val countrySorted = countries.sortedWith { o1, o2 ->
                (o2.code == countryPhoneCode).compareTo(o1.code == countryPhoneCode)
            }
            _countryResults.postValue(CountryResults.Item.fromCountryInfos(countrySorted))
        } else {
            _countryResults.postValue(CountryResults.Item.fromCountryInfos(countries))
        }
    }

    /**
     * Any exception from either conversion yields the original query, so callers see no change and
     * skip the repeat search.
     */
    private fun transliterate(originalQuery: String, cyrToLat: Boolean): String {
        return runCatching {
            if (cyrToLat) {
                TripsRepository.toLatin(originalQuery)
            } else {
                TripsRepository.toCyrillic(originalQuery)
            }
        }.getOrDefault(originalQuery)
    }

    /**
     * Tries the query as typed, then its Latin form, then its Cyrillic form, stopping at the first
     * stage that finds anything. A stage whose converted text equals the input is skipped. The
     * mutable set lets the caller add further results, and results equal under Result's equals
     * appear once.
     */
    private fun searchSelectedCountry(originalQueryString: String): MutableSet<CitySearch.Result> {
        val result = mutableSetOf<CitySearch.Result>()
        val countries = listOfNotNull(_selectedCountry.value)
        result.addAll(CitySearch.search(countries, originalQueryString, cityFormatter))
        if (result.isEmpty()) {
            val query = transliterate(originalQueryString, true)
            if (query != originalQueryString) {
                result.addAll(CitySearch.search(countries, query, cityFormatter))
            }
        }
        if (result.isEmpty()) {
            val query = transliterate(originalQueryString, false)
            if (query != originalQueryString) {
                result.addAll(CitySearch.search(countries, query, cityFormatter))
            }
        }
        return result
    }


    private fun searchAllCountries(originalQueryString: String): MutableSet<CitySearch.Result> {
        val result = mutableSetOf<CitySearch.Result>()

        // Excludes the selected country, whose cities searchSelectedCountry has already searched;
        // with no selection the codes are compared against null.
        val countries = countries.filter { it.code != _selectedCountry.value?.code }
        result.addAll(CitySearch.search(countries, originalQueryString, cityFormatter))
        if (result.isEmpty()) {
            val query = transliterate(originalQueryString, true)
            if (query != originalQueryString) {
                result.addAll(CitySearch.search(countries, query, cityFormatter))
            }
        }
        if (result.isEmpty()) {
            val query = transliterate(originalQueryString, false)
            if (query != originalQueryString) {
                result.addAll(CitySearch.search(countries, query, cityFormatter))
            }
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadCountryInfoList() = launch {
        // A cached list is used even when it is empty, unlike loadCountryList, which falls through
        // to the interactor for an empty cache entry.
        val data = (memoryCache.get("CountriesInfo") as? List<CountryInfo>)?.also {
            _countriesLoading.postValue(it.isEmpty() to false)
        } ?: withContext(Dispatchers.IO) {
            countryInteractor.getCountriesInfo().also {
                _countriesLoading.postValue(it.isNullOrEmpty() to true)
            }
        }

        data
            .let { countries ->
                val countryMcc = countryMcc
                // The country code from the saved location settings is passed to the ranking along
                // with the MCC.
                val useRealGPS = settingsInteractor.getSettings()?.location?.countryCode
                countryInteractor.prioritizeCountries(countryMcc, useRealGPS, countries) ?: emptyList()
            }
            .also { countries ->
                if (countries.isNotEmpty()) {
                    applyCountryInfoList(countries)
                } else {
                    // An empty ranked list, or a null one from prioritizeCountries, reaches
                    // observers as a plain Exception and nothing is applied.
                    _error.postValue(Exception())
                }
            }
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadCountryList() = launch {
        val data = (memoryCache.get("Countries") as? List<Country2>)?.takeIf {
            it.isNotEmpty()
        }?.also {
            // A cache hit is known to be non-empty here, so the pair is always (false, false).
            _countriesLoading.postValue(false to false)
        } ?: withContext(Dispatchers.IO) {
            countryInteractor.getCountries().also {
                _countriesLoading.postValue(it.isNullOrEmpty() to true)
            }
        }

        data
            .let { countries ->
                val countryMcc = countryMcc
                val useRealGPS = settingsInteractor.getSettings()?.location?.countryCode
                countryInteractor.prioritizeCountries(countryMcc, useRealGPS, countries) ?: emptyList()
            }
            .also { countries ->
                if (countries.isNotEmpty()) {
                    applyCountries(countries)
                } else {
                    _error.postValue(Exception())
                }
            }
    }

    fun selectCity(city: City) {
        val accountCityId = authInteractor.getAccount().location?.id
        citiesAnalytics.trackCitySelected(city, accountCityId)

        // Picking the city the account already has yields 0 instead of its id. With account city
        // 5, selecting 5 posts 0 and selecting 7 posts 7; with no account city the id is always
        // posted.
        _selectedCityId.value = if (accountCityId == null || city.id != accountCityId) {
            city.id
        } else {
            0
        }
    }

    fun selectCountryInfo(country: CountryInfo) {
        citiesAnalytics.trackCountryPicked()

        _selectedCountryInfo.value = country
    }

    fun selectCountry(country: Country2) {
        citiesAnalytics.trackCountryPicked()

        // When a close is denied and the city is not being changed, a country with a single city
        // selects that city at once, leaving the selected country and the screen unchanged.
        if (country.cities.size == 1 && denyClose && !changeCity) {
            _selectedCityId.value = country.cities[0].id
            return
        }

        _selectedCountry.value = country

        // The results are set before the query is reset. The empty query then also triggers the
        // query source of cityResultsWithQuery, which searches the new country again.
        val result = CitySearch.search(listOfNotNull(_selectedCountry.value), "", cityFormatter)
        _cityResults.value = result
        _cityQuery.value = ""

        _screen.value = CityListType.CITIES
    }

    /** What the list shows: the countries or the cities of the current screen, with the query. */
    val cities: LiveData<Pair<List<Any>, String>> = MediatorLiveData<Pair<List<Any>, String>>().apply {
        // Shows whichever combined source matches the screen. When that source has no value yet,
        // the function returns early and the previous list stays visible.
        fun update() {
            value = when (_screen.value) {
                CityListType.CITIES -> cityResultsWithQuery.value?.let { it.first to it.second }
                else -> countryResultsWithQuery.value?.let { it.first to it.second }
            } ?: return
        }
        addSource(_screen) { update() }
        addSource(cityResultsWithQuery) { update() }
        addSource(countryResultsWithQuery) { update() }
    }

    /** Searches the list now on screen. */
    fun search(query: String) {
        // The country query is used on every screen other than CITIES.
        if (_screen.value == CityListType.CITIES) setCityQuery(query) else setCountryQuery(query)
    }

    fun onSearchTextChanged(text: CharSequence?) {
        // Empty or null text is not reported to the tracker.
        if (!text.isNullOrEmpty()) onSearchQueryChanged(text.toString())
    }

    fun resetSearch() = onSearchCleared()

    fun onSearchQueryChanged(query: String) {
        citiesAnalytics.trackCitySearched(query)
    }

    fun onSearchCleared() {
        citiesAnalytics.trackDeletedAddressSearch()
    }

    fun setScreen(screen: CityListType) {
        _screen.value = screen
    }

    fun setCityQuery(query: CharSequence?) {
        // A null query is stored as an empty string, which matches everything the filters return
        // for an empty query.
        _cityQuery.value = query?.toString() ?: ""
    }

    fun setCountryQuery(query: CharSequence?) {
        _countryQuery.value = query?.toString() ?: ""
    }

    /**
     * Builds each result from the city's name, its region and the highlighted text; the country
     * argument is not used.
     */
    class SearchResultFactory : CitySearch.ResultFactory {

        override fun create(
            country: Country2,
            city: City,
            highlightedText: String,
        ): CitySearch.Result {
            return CitySearch.Result(city, city.name, city.region, highlightedText)
        }
    }
}
