package app.analytics

import analytics.AnalyticsSink
import com.priravik.priravik.feature.preferences.AppIconType

/**
 * Reports each icon change as a ChangeAppIcon event whose code is "Default" for the main icon and
 * the icon's key otherwise.
 */
class AppIconTracker(private val analytics: AnalyticsSink) : AppIconListener {
    override fun changeAppIcon(icon: AppIconType) {
        analytics.trackEventParam(
            "ChangeAppIcon", "code",
            if (icon == AppIconType.MainIcon) "Default" else icon.key
        )
    }
}
