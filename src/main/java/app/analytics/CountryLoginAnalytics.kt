/*
 * Contract for country-picker and login-screen analytics events, with reset() to clear whatever
 * per-screen state an implementation keeps.
 */
package app.analytics

import app.model.CountryInfo

interface CountryLoginAnalytics {
    fun reset()
    fun trackCountryTapped()
    fun trackLoginProfile()
    fun trackAuthOpen()
    fun trackCountrySelected(countryInfo: CountryInfo?)
    fun trackLoginScreenOpened(countryInfo: CountryInfo?)
    fun trackCountryConfirmed(countryInfo: CountryInfo?)
}
