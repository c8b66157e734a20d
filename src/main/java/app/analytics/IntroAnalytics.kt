/*
 * Declares the intro screen's open and button-click analytics callbacks, each receiving the
 * launching intent.
 */
package app.analytics

import android.content.Intent

interface IntroAnalytics {
    fun onIntroOpen(intent: Intent?)
    fun onIntroButtonClick(intent: Intent?)
}
