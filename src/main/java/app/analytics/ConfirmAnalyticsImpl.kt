/*
 * Maps each confirmation-flow call to one fixed event name on the AnalyticsSink, with no
 * parameters and no state.
 */
package app.analytics

import analytics.AnalyticsSink
import com.priravik.priravik.struct.IdentityRequirements

class ConfirmAnalyticsImpl(private val analytics: AnalyticsSink) : ConfirmAnalytics {

    override fun logConfirmChoose() {
        analytics.trackEvent("pConfirmChoose")
    }

    override fun logConfirmChooseClose() {
        analytics.trackEvent("pConfirmChooseClose")
    }

    /**
     * The skip event is logged only when requirements is non-null and getSkip() returns true. A
     * null value or false logs bConfirmChooseCPF instead.
     */
    override fun logConfirmChooseSkip(requirements: IdentityRequirements?) {
        if (requirements?.getSkip() == true) {
            analytics.trackEvent("pConfirmChooseSkip")
        } else {
            analytics.trackEvent("bConfirmChooseCPF")
        }
    }

    override fun logConfirmProfileSuccess() {
        analytics.trackEvent("cConfirmProfileSuccess")
    }

    override fun logConfirmChooseCard() {
        analytics.trackEvent("bConfirmChooseCard")
    }
}
