/*
 * Sends analytics for the phone number input screen. setPhone seeds lastPhone without logging.
 * onPhoneChanged compares each new value with lastPhone to detect the first typed digit and any
 * change in the detected country.
 */
package app.analytics

import analytics.AnalyticsSink
import app.model.CountryInfo
import app.model.SendCodeType

/** Phone input analytics — logs phone entry, country detection, send-code events */
class PhoneInputAnalytics(
    private val analytics: AnalyticsSink,
) : PhoneInputCallbacks {

    private var lastPhone: String = ""
    /**
     * Cleared after the single cPhoneNumber event, so that event is sent at most once per
     * instance.
     */
    private var firstInput = true

    override fun logPhoneFocus() {
        analytics.trackEvent("bPhone")
    }

    override fun logPhoneFromHint() {
        analytics.trackEvent("sPhoneFromHint")
    }

    override fun logCountryAppeared(country: CountryInfo?, phone: String?) {
        analytics.trackEventParam("sCodeAppeared", "country", country?.mcc ?: phone)
    }

    override fun logSendCode(sendCodeType: SendCodeType?) {
        analytics.trackEventParam("bCode", "method", sendCodeType?.type?.value)
    }

    override fun setPhone(phone: String) {
        lastPhone = phone
    }

    override fun onPhoneChanged(
        phone: String,
        oldCountryInfo: CountryInfo?,
        newCountryInfo: CountryInfo?,
    ) {
        if (firstInput) {
            val diff = phone.length - lastPhone.length
            // Only growth by exactly one character counts: "+7" to "+79" logs, while pasting
            // several digits logs nothing and keeps waiting.
            if (diff == 1) {
                analytics.trackEvent("cPhoneNumber")
                firstInput = false
            }
        }

        if (oldCountryInfo == null && newCountryInfo != null) {
            analytics.trackEventParam("sCountryAppeared", "country", newCountryInfo.mcc)
        } else if (oldCountryInfo != newCountryInfo) {
            // Covers a detected country changing or disappearing, compared by equals. The old
            // value is never null here, because the null to non-null case is handled above.
            analytics.trackEventParam("sClearCodeLogin", "country", oldCountryInfo?.mcc)
        }

        lastPhone = phone
    }
}
