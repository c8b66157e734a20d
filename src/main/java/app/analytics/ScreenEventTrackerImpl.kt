/*
 * Reports the selected language code from the LanguageHandler singleton as parameter "tp".
 * cLanguage is sent on open and bLanguage on action, while close sends bRegion with no parameters.
 */
package app.analytics

import analytics.AnalyticsSink
import app.notification.LanguageHandler

class ScreenEventTrackerImpl(private val analytics: AnalyticsSink) : ScreenEventTracker {

    override fun trackScreenOpened() {
        val processor = LanguageHandler.getInstance()
        // The language is read at call time, and a null selection sends a null code.
        analytics.trackEventParam("cLanguage", "tp", processor.selectedLanguage?.code)
    }

    override fun trackScreenClosed() {
        analytics.trackEvent("bRegion")
    }

    override fun trackScreenAction() {
        val processor = LanguageHandler.getInstance()
        analytics.trackEventParam("bLanguage", "tp", processor.selectedLanguage?.code)
    }
}
