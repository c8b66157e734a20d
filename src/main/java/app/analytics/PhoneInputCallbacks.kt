/*
 * Declares the phone input analytics callbacks; in PhoneInputAnalytics, setPhone sets the baseline
 * that onPhoneChanged compares against.
 */
package app.analytics

import app.model.CountryInfo
import app.model.SendCodeType

/** Phone-input screen analytics callbacks */
interface PhoneInputCallbacks {
    fun logPhoneFocus()
    fun logPhoneFromHint()
    fun logCountryAppeared(country: CountryInfo?, phone: String?)
    fun logSendCode(sendCodeType: SendCodeType?)
    fun setPhone(phone: String)
    fun onPhoneChanged(phone: String, oldCountryInfo: CountryInfo?, newCountryInfo: CountryInfo?)
}
