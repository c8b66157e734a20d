/*
 * Records startup and permission analytics. It covers the splash-screen open, a referrer id read
 * on first launch, each permission dialog answer, and the dangerous permissions currently granted.
 * trackIntent also forwards the launching intent to PushAnalytics. Failures while parsing the
 * stored link or querying the package manager are swallowed rather than thrown.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import analytics.RideInfoExtractor
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PermissionInfoCompat
import app.config.AppConfig
import app.prefs.AppPreferences
import com.priravik.priravik.PriravikApplication

class StartupAnalytics(
        private val analytics: AnalyticsSink,
        private val prefs: AppPreferences,
        private val notificationAnalytics: PushAnalytics
): PermissionAnalytics {

    override fun trackIntent(intent: Intent?) {
        if (PriravikApplication.isFirstLaunch) {
            // On first launch only, the stored installAppDeepLink is parsed as an intent URI. A
            // parse failure yields a null intent, and the event is still sent.
            val installIntent = runCatching { Intent.parseUri(prefs.installAppDeepLink, Intent.URI_INTENT_SCHEME) }.getOrNull()

            analytics.trackEventParam(
                "first_open_custom", "initial_ref_id",
                RideInfoExtractor.getReferrerId(installIntent)
            )
        }
        analytics.trackEvent("pSplashScreenOpen")
        // Push-click tracking runs after the splash event on every call, not only the first
        // launch.
        notificationAnalytics.onPushClick(intent)
    }

    override fun trackPermissionOpen() {
        analytics.trackEvent("bSplashBack")
    }

    override fun trackPermissionResult(activity: Activity, permission: String, granted: Boolean, screen: String) {
        // An empty permission name sends nothing.
        if (permission.isNotEmpty()) {
            analytics.trackEventWithParams("bPermission",
                    EventParams.withParams(LinkedHashMap(), "type" to permission, "button" to if (granted) "yes" else "no", "name" to screen))
        }
    }

    override fun trackPermissionSettings(context: Context?) {
        runCatching {
            // The chain takes the app's requested permissions, keeps those that are dangerous and
            // currently granted, and joins their short names. For example,
            // "android.permission.CAMERA" becomes "CAMERA". A lookup failing for one permission
            // drops only that entry. A null context leaves names null.
            val names = context
                    ?.packageManager
                    ?.getPackageInfo(AppConfig.instance().packageName, PackageManager.GET_PERMISSIONS)
                    ?.requestedPermissions
                    ?.mapNotNull { runCatching { context.packageManager.getPermissionInfo(it, PackageManager.GET_META_DATA) }.getOrNull() }
                    ?.filter { PermissionInfoCompat.getProtection(it) == PermissionInfo.PROTECTION_DANGEROUS }
                    ?.filter { runCatching { ContextCompat.checkSelfPermission(context, it.name) }.getOrNull() == PackageManager.PERMISSION_GRANTED }
                    ?.joinToString(", ") { it.name.substringAfterLast(".") }
            // Sent even when names is null or empty.
            analytics.trackEventParam("userPermission", "name_permission", names)
        }
    }

}
