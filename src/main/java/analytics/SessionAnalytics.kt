/*
 * Receives every event call and handles it on a background coroutine. trackEvent and
 * trackEventParam both go through trackEventWithParams. "USER_INFO" and "initAnalytics" refresh
 * all session parameters. The first "session_up" also sends StartSession. After that,
 * trackEventInternal updates the location and forwards the event. The lifecycle callback
 * registered in init sets the screen name each time an activity starts. sessionStarted is shared
 * across the launched coroutines.
 */
package analytics

import account.storage.UserPreferencesCache
import android.app.Activity
import android.app.Application
import android.content.Context
import debug.DebugManager
import app.geo.GeoScanner
import app.location.LocationCenter
import utils.ActivityLifecycleAdapter
import app.notification.LanguageHandler
import app.notification.UiUtils
import app.tracking.AnalyticsTracker
import com.priravik.analytics.data.entity.SystemEvent
import com.priravik.analytics.data.models.SessionParam
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Forwards events to the analytics tracker and keeps its session parameters up to date.
 */
class SessionAnalytics(
    private val context: Context,
    private val debugManager: DebugManager,
    private val locationCenter: LocationCenter,
    private val userPreferencesCache: UserPreferencesCache,
    private val analytics: AnalyticsTracker
) : AnalyticsSink {

    /**
     * SupervisorJob keeps one failed event from cancelling the scope for later ones. On the
     * multi-threaded Default dispatcher, separately launched events may run concurrently and
     * finish out of call order.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob(null).plus(Dispatchers.Default))
    /**
     * Held per instance, so StartSession is sent at most once per SessionAnalytics object.
     */
    private val sessionStarted = AtomicBoolean(false)

    init {
        try {
            // Registration happens only when applicationContext is an Application, and otherwise
            // screen names are never set.
            val application = context.applicationContext as? Application
            application?.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
                override fun onActivityStarted(activity: Activity) {
                    // An activity that is not an AnalyticsProvider, or has no session name, sets
                    // the screen name to "" instead of keeping the previous one.
                    val screenName = (activity as? AnalyticsProvider)?.getSession()?.name ?: ""
                    analytics.setSessionParam(SessionParam.ScreenName(screenName))
                }
            })
        } catch (e: Throwable) {
            // Screen names are not tracked if registration fails
        }
    }

    private suspend fun trackEventInternal(name: String, params: Map<String, String>?) {
        if (shouldTrackEvent(name, params)) {
            // Location is refreshed before every forwarded event, not only on session refresh.
            analytics.setSessionParam(SessionParam.Location(locationCenter.getLastLocation()))
            analytics.trackEvent(name, params ?: emptyMap())
        }
    }

    // "initAnalytics" only refreshes the session parameters and is not sent itself
    private fun shouldTrackEvent(name: String, params: Map<String, String>?): Boolean {
        return "initAnalytics" != name
    }

    private fun sendSessionParams() {
        val user = userPreferencesCache.account
        val udid = UiUtils.getUdid(context, debugManager)
        analytics.setSessionParam(SessionParam.Udid(udid ?: ""))

        // A null location, a null id or -1 all become 0, while an id of 42 stays 42.
        val idBase = user.location?.id?.takeIf { it != -1 } ?: 0
        analytics.setSessionParam(SessionParam.IdBase(idBase))

        // idPhone is narrowed with toInt, and null or -1 become 0.
        val idLogin = user.idPhone?.toInt()?.takeIf { it != -1 } ?: 0
        analytics.setSessionParam(SessionParam.IdLogin(idLogin))

        val handler = LanguageHandler.getInstance()
        // A selected language code wins over the current locale's language, and "" is used when
        // neither is available.
        val languageCode = handler?.selectedLanguage?.code ?: handler?.currentLocale?.language ?: ""
        analytics.setSessionParam(SessionParam.Locale(languageCode))

        analytics.setSessionParam(SessionParam.Location(locationCenter.getLastLocation()))
        analytics.setSessionParam(SessionParam.GeoWiFi(GeoScanner.getWifiScans(context)))
        analytics.setSessionParam(SessionParam.GeoMobileCell(GeoScanner.getCellInfo(context)))
    }

    override fun trackEvent(name: String) {
        trackEventWithParams(name, emptyMap())
    }

    override fun trackEventWithParams(name: String, params: Map<String, String>?) {
        scope.launch {
            when (name) {
                "USER_INFO" -> sendSessionParams()
                "initAnalytics" -> sendSessionParams()
                "session_up" -> {
                    // getAndSet makes the check and the flag update one atomic step, so concurrent
                    // "session_up" coroutines cannot both pass.
                    if (!sessionStarted.getAndSet(true)) {
                        analytics.trackEvent(SystemEvent.StartSession.name)
                        sendSessionParams()
                    }
                }
            }
            // This runs after the name-specific branch, so StartSession and the refreshed
            // parameters go out before the "session_up" or "USER_INFO" event itself.
            trackEventInternal(name, params)
        }
    }

    override fun trackEventParam(name: String, paramName: String, paramValue: String?) {
        // A null value is sent as an empty string under paramName.
        trackEventWithParams(name, mapOf(paramName to (paramValue ?: "")))
    }
}
