/*
 * Reports city and country picker actions. A mutable enabled flag, true by default and changed
 * through setTrackingEnabled, gates every event except the deleted-address search, which is sent
 * whatever the flag holds.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import app.model.City

class CityPickerAnalytics(
    private val analytics: AnalyticsSink
) : CityPickerTracker {
    private var enabled: Boolean = true

    override fun setTrackingEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun trackCitySelected(selectedCity: City, cityId: Int?) {
        if (enabled) {
            // Both ids are sent as strings, so a null cityId arrives as "null".
            analytics.trackEventWithParams(
                "cCity",
                EventParams.withParams(
                    LinkedHashMap(),
                    "id_city" to cityId.toString(),
                    "id_ccity" to selectedCity.id.toString()
                )
            )
        }
    }

    override fun trackCitySearched(query: String) {
        // Fires only at a query length of exactly one, so typing "Mos" sends one event on the
        // first letter, and deleting back to "M" sends another.
        if (enabled && query.length == 1) {
            analytics.trackEvent("cSearchCity")
        }
    }

    override fun trackCitiesOpened(cityId: Int?) {
        if (enabled) {
            analytics.trackEventWithParams("tCitiesOpen", EventParams.withParam(LinkedHashMap(), "id", cityId.toString()))
        }
    }

    override fun trackCountryPicked() {
        if (enabled) {
            analytics.trackEvent("cCountry")
        }
    }

    override fun trackCountryBack() {
        if (enabled) {
            analytics.trackEvent("bCountry")
        }
    }

    override fun trackDeletedAddressSearch() {
        analytics.trackEvent("sCityDeletedAddressSearch")
    }
}
