/*
 * Sends country-picker and login events to AnalyticsSink and forwards profile-screen open and
 * close to ProfileAnalytics. Two fields carry state between calls. The login-open event fires once
 * until reset(). The country stored by trackCountrySelected is the one reported on confirmation.
 */
package app.analytics

import analytics.AnalyticsSink
import app.model.CountryInfo

class CountryLoginAnalyticsImpl(
    private val analytics: AnalyticsSink,
    private val profileAnalytics: ProfileAnalytics,
) : CountryLoginAnalytics {
    /**
     * True until the first login-open event is sent; reset() sets it back so the event can fire
     * again.
     */
    private var loginScreenShown = true
    private var selectedCountry: CountryInfo? = null

    override fun reset() {
        this.loginScreenShown = true
        this.selectedCountry = null
    }

    override fun trackCountryTapped() {
        analytics.trackEvent("tCountryLogin")
    }

    override fun trackLoginProfile() {
        profileAnalytics.logProfileScreenClose()
    }

    override fun trackAuthOpen() {
        profileAnalytics.logProfileScreenOpen("auth")
    }

    override fun trackCountrySelected(countryInfo: CountryInfo?) {
        selectedCountry = countryInfo
        analytics.trackEventParam("bCountryLogin", "country", countryInfo?.mcc)
    }

    override fun trackLoginScreenOpened(countryInfo: CountryInfo?) {
        if (!loginScreenShown) return
        analytics.trackEventParam("pLoginScreenOpen", "country", countryInfo?.mcc)
        loginScreenShown = false
    }

    override fun trackCountryConfirmed(countryInfo: CountryInfo?) {
        // Returns early on a null argument. Otherwise it reports the mcc stored by
        // trackCountrySelected rather than the argument's, which is null if nothing was selected
        // since reset().
        if (countryInfo == null) return
        analytics.trackEventParam("cCountryLogin", "country", selectedCountry?.mcc)
    }
}
