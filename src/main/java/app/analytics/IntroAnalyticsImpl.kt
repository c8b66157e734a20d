/*
 * Reports intro opens and button clicks to the AnalyticsSink, using the intent's "extraType"
 * string extra as the type, which is null when the intent or the extra is absent.
 */
package app.analytics

import android.content.Intent
import analytics.AnalyticsSink

class IntroAnalyticsImpl(private val analytics: AnalyticsSink) : IntroAnalytics {
    override fun onIntroOpen(intent: Intent?) {
        analytics.trackEventParam("IntroOpen", "type", intent?.getStringExtra("extraType"))
    }

    override fun onIntroButtonClick(intent: Intent?) {
        analytics.trackEventParam("IntroBtnClk", "type", intent?.getStringExtra("extraType"))
    }
}
