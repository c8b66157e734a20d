/*
 * Forwards MenuEventListener callbacks to the AnalyticsSink as named events, and sends banner data
 * as the "header" parameter.
 */
package app.analytics

import androidx.annotation.IdRes
import analytics.AnalyticsSink
import com.priravik.base.R

class MenuEventTracker(private val analytics: AnalyticsSink) : MenuEventListener {
        override fun onMenuItemClick(@IdRes id: Int) {
            // Only the item with id R.id.shared_inter is reported; clicks on any other menu item
            // send nothing.
            if(id == R.id.shared_inter) {
                analytics.trackEvent("bGDriveMenuBtn")
            }
        }

        override fun onWarningBannerClick(data: String) {
            analytics.trackEventParam("wBannerNotification", "header", data)
        }

        override fun onBannerClick(data: String) {
            analytics.trackEventParam("bBannerNotification", "header", data)
        }

        override fun onCallMenuClick() {
            analytics.trackEvent("bCallMenu")
        }
}
