/*
 * Sends events to Firebase Analytics once setup has succeeded. A special "initAnalytics" event
 * creates the FirebaseAnalytics instance, sets user properties and a user id, and requests the app
 * instance id. Until that request succeeds with a nonempty id, every other event is turned into a
 * Bundle and held in pendingEvents. After initialized becomes true, the queue is flushed on
 * completion and again before each later event, so queued events go out ahead of the new one.
 * Failures during property setup or sending are swallowed by runCatching.
 */
package analytics

import account.storage.UserPreferencesCache
import android.content.Context
import android.os.Bundle
import app.notification.AppIdProvider
import app.notification.UiUtils
import app.notification.LanguageHandler
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import debug.DebugManager
import java.util.UUID
import java.util.Vector
import java.util.concurrent.atomic.AtomicBoolean

// Analytics sink backed by Firebase Analytics; events are queued until an app instance id is available
class FirebaseAnalyticsTracker(
    private val context: Context,
    private val debugManager: DebugManager,
    private val userPreferencesCache: UserPreferencesCache
) : AnalyticsSink {

    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Set once from the task listener and read on the caller's thread. Nothing resets it to false.
     */
    private val initialized = AtomicBoolean(false)
    private val pendingEvents = Vector<PendingEvent>()

    data class PendingEvent(val name: String, val params: Bundle?)

    private fun queueEvent(name: String, params: Bundle?) {
        synchronized(pendingEvents) {
            runCatching { pendingEvents.add(PendingEvent(name, params)) }
        }
    }

    private fun sendEvent(name: String, params: Bundle?) {
        runCatching {
            if (name.isNotEmpty()) {
                // While firebaseAnalytics is null this sends nothing, and events with empty names
                // are skipped.
                firebaseAnalytics?.logEvent(name, params)
            }
        }
    }

    private fun flushPendingEvents() {
        synchronized(pendingEvents) {
            if (pendingEvents.isNotEmpty()) {
                for (event in pendingEvents) {
                    sendEvent(event.name, event.params)
                }
                // Clearing inside the same lock as the loop means a concurrent queueEvent waits
                // and its event is not lost between send and clear.
                pendingEvents.clear()
            }
        }
    }

    private fun onInstanceTaskComplete(task: Task<String?>) {
        if (task.isSuccessful) {
            val result: CharSequence? = task.result
            // A failed task or empty id leaves initialized false, so later events keep queuing.
            if (!result.isNullOrEmpty()) {
                initialized.set(true)
                flushPendingEvents()
            }
        }
    }

    override fun trackEvent(name: String) {
        trackEventWithParams(name, null)
    }

    override fun trackEventWithParams(name: String, params: Map<String, String>?) {
        val bundle = Bundle()
        // REVENUE is parsed into the double "value" and dropped if not numeric. CURRENCY becomes
        // "currency", and other keys are copied as strings. For example, {REVENUE=9.5, x=""}
        // yields only value=9.5.
        params?.filter { it.key.isNotEmpty() && it.value.isNotEmpty() }
            ?.forEach { entry ->
                when (entry.key) {
                    "REVENUE" -> entry.value.toDoubleOrNull()?.let { bundle.putDouble("value", it) }
                    "CURRENCY" -> bundle.putString("currency", entry.value)
                    else -> bundle.putString(entry.key, entry.value)
                }
            }

        if ("initAnalytics" == name) {
            try {
                val instance = FirebaseAnalytics.getInstance(context)
                // Fill the standard user properties
                run {
                    // A failure in any property skips the rest of them, but the instance is still
                    // stored and the id request still made.
                    runCatching {
                        val mcc = AppIdProvider(context, debugManager).readMcc() ?: ""
                        instance.setUserProperty("mcc", mcc)

                        val userId = userPreferencesCache.account.idPhone ?: 0L
                        instance.setUserProperty("id_phone", userId.toString())

                        val debugInfo = UiUtils.getDebugInfo(context, debugManager)?.takeIf { it.isNotEmpty() }
                        if (debugInfo != null) {
                            instance.setUserProperty("user", debugInfo)
                        }
                        instance.setUserProperty("net_type", RideInfoExtractor.getNetworkType(context))
                        instance.setUserProperty("lang", LanguageHandler.getInstance().selectedLanguage?.code ?: "")
                        instance.setUserProperty(
                            "lang_locale",
                            LanguageHandler.getInstance().selectedLanguage?.localeCode ?: ""
                        )
                        instance.setUserProperty(
                            "gps",
                            if (UiUtils.isLocationEnabled(context, debugManager)) "1" else "0"
                        )
                        // Use the stored user id if present, otherwise a random id
                        val idAndroid = UiUtils.getDebugInfo(context, debugManager)?.takeIf { it.isNotEmpty() }
                            ?: UUID.randomUUID().toString()
                        instance.setUserId(idAndroid)
                    }
                }
                firebaseAnalytics = instance
                instance.appInstanceId.addOnCompleteListener { onInstanceTaskComplete(it) }
            } catch (e: Throwable) {
                // If setup throws, no listener is attached and initialized stays false, so every
                // later event stays in the queue.
                firebaseAnalytics = null
            }
            // The "initAnalytics" event itself is never logged or queued.
            return
        }

        runCatching {
            if (initialized.get()) {
                flushPendingEvents()
                sendEvent(name, bundle)
                // USER_INFO also copies each bundle entry to a user property, with the name cut to
                // 24 characters and the value to 36. getString reads the double under "value" as
                // null. city_id comes from id_base, or "0" if absent.
                if ("USER_INFO" == name) {
                    for (param in bundle.keySet()) {
                        firebaseAnalytics?.setUserProperty(param.take(24), bundle.getString(param)?.take(36))
                    }
                    firebaseAnalytics?.setUserProperty("city_id", bundle.getString("id_base") ?: "0")
                }
            } else {
                // Events arriving before initialization are stored with their already-built Bundle
                // and sent later in arrival order.
                queueEvent(name, bundle)
            }
        }
    }

    override fun trackEventParam(name: String, paramName: String, paramValue: String?) {
        trackEventWithParams(name, mapOf(paramName to (paramValue ?: "")))
    }
}
