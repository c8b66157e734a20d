/*
 * Sends startup and session analytics through an AnalyticsSink: a session marker, a delayed report
 * of referrer ids, A/B test values read from remote config, device hardware details and an init
 * marker. clearRemoteState starts a background coroutine that waits 10 seconds, then reads the
 * stored install deep link from prefs and the cached initial Intent. reportRemoteConfigLoaded
 * cancels that coroutine, so the referrer event is sent only if that call does not come within the
 * delay. sessionJob is the only mutable state. Errors in the remote config and device paths are
 * swallowed.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import analytics.RideInfoExtractor
import android.content.Context
import android.content.Intent
import cache.MemoryCache
import app.model.DeviceInfo
import app.prefs.AppPreferences
import app.remoteconfig.GetKeysFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CommonAnalyticsImpl(
    private val analytics: AnalyticsSink,
    private val prefs: AppPreferences,
    private val memoryCache: MemoryCache
) : StartupTracker {

    /**
     * Set by clearRemoteState and cancelled by reportRemoteConfigLoaded; holds only the most recent
     * launch.
     */
    private var sessionJob: Job? = null

    /**
     * Sends "session_up" at once and stores the new delayed job in sessionJob. Calling this again
     * replaces the reference, so only the newest job can still be cancelled.
     */
    override fun clearRemoteState() {
        @Suppress("DEPRECATION")
        analytics.trackEvent("session_up")
        // Reports the referrer ids of the session after a 10 second delay
        sessionJob = GlobalScope.launch(Dispatchers.Default + CoroutineErrorHandler()) {
            // Cancellation from reportRemoteConfigLoaded during this wait stops the coroutine
            // here, and no referrer event is sent.
            delay(10_000)
            // A link that cannot be parsed gives a null intent instead of failing the coroutine.
            val intent = try {
                Intent.parseUri(prefs.installAppDeepLink, Intent.URI_INTENT_SCHEME)
            } catch (t: Throwable) {
                null
            }
            // The safe cast yields null when the cached value is not an Intent.
            val initialIntent = memoryCache.get("DeepLinkInitial") as? Intent
            val referrerId = RideInfoExtractor.getReferrerId(initialIntent)
            val initReferrerId = RideInfoExtractor.getReferrerId(intent)
            // current_ref_id comes from the cached initial Intent and initial_ref_id from the
            // persisted install deep link.
            analytics.trackEventWithParams("session_start_custom", EventParams.withParams(
                LinkedHashMap(),
                Pair("current_ref_id", referrerId),
                Pair("initial_ref_id", initReferrerId)
            ))
        }
    }

    /**
     * Collects every remote config key with prefix "abtest_" whose string value is non-null and
     * non-empty. For example abtest_a="B" and abtest_b="" produce {abtest_a=B}, which is sent as
     * one "abTest" event.
     */
    override fun bindRemoteConfig(
        context: Context,
        getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
        getKeysFromRemoteConfigUseCase: GetKeysFromRemoteConfigUseCase
    ) {
        // Any exception from the use cases or the sink drops the whole event with no report.
        try {
            val abTests = HashMap<String, String>()
            getKeysFromRemoteConfigUseCase.invoke("abtest_").also { keys ->
                keys.forEach { key ->
                    getStringFromRemoteConfigUseCase.invoke(key)?.takeIf {
                        it.isNotEmpty()
                    }?.let {
                        abTests[key] = it
                    }
                }
            }

            if (abTests.isNotEmpty()) {
                analytics.trackEventWithParams("abTest", abTests)
            }
        } catch (e: Throwable) {
            // Do nothing
        }
    }

    @Suppress("DEPRECATION")
    override fun reportRemoteConfigLoaded() {
        analytics.trackEvent("session_folded")
        // If clearRemoteState never ran, sessionJob is null and only the event is sent.
        sessionJob?.cancel()
    }

    override fun showRemoteConfigDialog(context: Context) {
        try {
            // Sends one DEVICE_INFO event. totalMemory is divided by 1_000_000 before it becomes a
            // string, and screenResolution is turned into a string with toString.
            DeviceInfo.from(context).also { deviceInfo ->
                analytics.trackEventWithParams("DEVICE_INFO", EventParams.withParams(
                    LinkedHashMap(),
                    Pair("cpuAbi", deviceInfo.cpuAbi),
                    Pair("cpuModel", deviceInfo.cpuModel),
                    Pair("cpuHardware", deviceInfo.cpuHardware),
                    Pair("openGlVersion", deviceInfo.openGlVersion),
                    Pair("screenResolution", deviceInfo.screenResolution.toString()),
                    Pair("screenSize", deviceInfo.screenSize),
                    Pair("totalMemory", "${deviceInfo.totalMemory / 1_000_000}"),
                    Pair("systemLocale", deviceInfo.systemLocale),
                    Pair("systemVersion", deviceInfo.systemVersion),
                    Pair("notifications", deviceInfo.notifications)
                ))
            }
        } catch (e: Throwable) {
            // Do nothing
        }
    }

    @Suppress("DEPRECATION")
    override fun retryRemoteConfig() {
        analytics.trackEvent("initAnalytics")
    }

    /**
     * Attached to the session launch, so an uncaught exception in that coroutine is printed
     * instead of going to the default handler.
     */
    private class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }
}
