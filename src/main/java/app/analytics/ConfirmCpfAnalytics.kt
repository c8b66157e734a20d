/*
 * Maps each CPF confirmation screen callback to one fixed analytics event name. Only two callbacks
 * add parameters: the field-empty report, with one flag per field, and the screen report, with the
 * skip button's visibility.
 */
package app.analytics

import analytics.AnalyticsSink
import app.util.PairFactory

class ConfirmCpfAnalytics(
    private val analytics: AnalyticsSink
) : OrderEvents {
    override fun onBackClicked() {
        analytics.trackEvent("bConfirmCPFBack")
    }

    override fun onNextClicked() {
        analytics.trackEvent("cConfirmCPFSucceed")
    }

    override fun onRetryClicked() {
        analytics.trackEvent("bConfirmCPFSkip")
    }

    override fun onCloseClicked() {
        analytics.trackEvent("bConfirmCPFBtn")
    }

    override fun onHelpClicked() {
        analytics.trackEvent("cConfirmCPFFail")
    }

    override fun submitPersonalData(cpfValue: String?, birthdayValue: String?) {
        // Each flag is "1" when its field is null or empty, so a filled CPF with an empty birthday
        // sends cpf "0" and birth "1".
        analytics.trackEventWithParams(
            "cConfirmCPFFieldEmpty",
            mutableMapOf(
                PairFactory.create("cpf", if (cpfValue.isNullOrEmpty()) "1" else "0"),
                PairFactory.create("birth", if (birthdayValue.isNullOrEmpty()) "1" else "0")
            )
        )
    }

    override fun onConfirmClicked() {
        analytics.trackEvent("cConfirmCPFNumber")
    }

    override fun setSkipVisible(skipVisible: Boolean) {
        // skip_btn carries the skip button's visibility as "1" or "0".
        analytics.trackEventParam("pConfirmCPF", "skip_btn", if (skipVisible) "1" else "0")
    }

    override fun onSkipClicked() {
        analytics.trackEvent("bConfirmCPFBirth")
    }
}
