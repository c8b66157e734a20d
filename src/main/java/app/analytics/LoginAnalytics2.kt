/*
 * Sends analytics for the login code entry screen by implementing CodeEntryView and turning each
 * view call into an event instead of touching UI. applyArguments reads the country and code
 * response from the argument bundle, and hideError later uses that country. trackCodeLength stores
 * the expected length that trackCodeEntered compares against, so it should be called before codes
 * are entered.
 */
package app.analytics

import analytics.AnalyticsSink
import android.os.Bundle
import app.model.CodeResponse
import app.model.CountryInfo
import app.model.SendCodeType

/** Analytics for the login code entry screen. */
class CodeEntryPresenter(
    private val analytics: AnalyticsSink,
) : CodeEntryView {

    private var countryInfo: CountryInfo? = null
    /**
     * Stays -1 until trackCodeLength runs, so no real code length matches it before then.
     */
    private var codeLength: Int = -1

    override fun applyArguments(arguments: Bundle?) {
        countryInfo = arguments?.getParcelable("extraCountry")
        val codeResponse: CodeResponse? = arguments?.getParcelable("extraCodeResponse")
        analytics.trackEventParam("tCodeLogin", "status", codeResponse?.status)
    }

    override fun showSendCodeType(sendCodeType: SendCodeType?) {
        analytics.trackEventParam("sLoginReady", "method", sendCodeType?.type?.value)
    }

    override fun clearInput() {
        analytics.trackEvent("bUnableLog")
    }

    override fun focusInput() {
        analytics.trackEvent("bOkCallOperatorLogin")
    }

    /**
     * The first branch wins. With trackCodeLength(4), entering "1" with length 1 logs cCode,
     * entering length 4 logs sCodeOk, and any other length logs nothing.
     */
    override fun trackCodeEntered(code: String?, codeLength: Int) {
        when {
            code != null && code.length == 1 && codeLength == 1 -> {
                analytics.trackEvent("cCode")
            }
            codeLength == this.codeLength -> {
                analytics.trackEvent("sCodeOk")
            }
        }
    }

    override fun hideError() {
        analytics.trackEventParam("pLoginBlocked", "country", countryInfo?.mcc ?: "")
    }

    override fun trackCodeLength(length: Int) {
        codeLength = length
    }

    override fun resendCode() {
        analytics.trackEvent("bUnableLogNo")
    }

    override fun trackSendCodeType(sendCodeType: SendCodeType?) {
        analytics.trackEventParam("sReCode", "method", sendCodeType?.type?.value)
    }

    override fun trackCodeFailure(error: String?) {
        analytics.trackEventParam("sLoginFailed", "reason", error)
    }
}
