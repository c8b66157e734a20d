/*
 * Declares the city and country picker events plus a switch that turns their tracking on or off.
 */
package app.analytics

import app.model.City

interface CityPickerTracker {
    fun setTrackingEnabled(enabled: Boolean)

    fun trackCitySelected(selectedCity: City, cityId: Int?)

    fun trackCitySearched(query: String)

    fun trackCitiesOpened(cityId: Int?)

    fun trackCountryPicked()

    fun trackCountryBack()

    fun trackDeletedAddressSearch()
}
