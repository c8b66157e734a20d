/*
 * Maps each Kaspro action straight to an AnalyticsSink event and keeps no state between calls. The
 * four menu actions share the bKasproMenu event and differ only in the action value, 0 to 3.
 */
package app.analytics

import analytics.AnalyticsSink

class KasproAnalyticsImpl(private val analytics: AnalyticsSink) : KasproAnalytics {
    override fun trackMenuActionZero() {
        analytics.trackEventParam("bKasproMenu", "action", "0")
    }

    override fun trackMenuActionOne() {
        analytics.trackEventParam("bKasproMenu", "action", "1")
    }

    override fun trackMenuActionTwo() {
        analytics.trackEventParam("bKasproMenu", "action", "2")
    }

    override fun trackMenuActionThree() {
        analytics.trackEventParam("bKasproMenu", "action", "3")
    }

    /**
     * A null promotion becomes empty, and the active flag is sent as the text 1 or 0.
     */
    override fun trackPromotionMenu(promotion: String?, isActive: Boolean) {
        analytics.trackEventWithParams(
            "wMenuKaspro",
            mapOf(
                "promotion" to (promotion ?: ""),
                "isActive" to (if (isActive) "1" else "0"),
            ),
        )
    }

    override fun trackSend() {
        analytics.trackEvent("bKasproSend")
    }

    override fun trackTopUpType(type: String?) {
        analytics.trackEventParam("bKasproTopUpType", "type", type)
    }

    /**
     * true is sent as ok and false as error.
     */
    override fun trackSendStatus(success: Boolean) {
        analytics.trackEventParam("bKasproSendStatus", "status", if (success) "ok" else "error")
    }

    override fun trackRegistration() {
        analytics.trackEvent("bKasproReg")
    }
}
