/*
 * Forwards a small fixed set of app events to Metrix as alias events, with the aliases chosen by
 * the build flavor. Every public track call funnels into trackEventWithParams. That method drops
 * the event unless the alternate-store check passes and isTrackedEvent accepts it. It then sends
 * one Metrix event per non-empty alias from getEventAliases and swallows any throwable Metrix
 * raises.
 */
package analytics

import android.content.Context
import app.config.AppConfig
import app.notification.UiUtils
import ir.metrix.Metrix

/**
 * رویدادهای sOrderCancel، bOrder و sLoginReady را بسته به فلاور با نام‌های مستعار به Metrix می‌فرستد.
 */
class MetrixEventTracker(private val context: Context) : AnalyticsSink {

    // event → list of alias names
    private fun getEventAliases(eventName: String): List<String> {
        val flavor = AppConfig.instance.get().getFlavor().lowercase()
        // Both the flavor and the compared literals are lowercased, so matching ignores case; an
        // unknown flavor or event yields no aliases, and then nothing is sent.
        return when {
            flavor == "maximCafe".lowercase() || flavor == "maximMyket".lowercase() -> when (eventName) {
                "sOrderCancel" -> listOf("xpryh", "xouyj")
                "bOrder" -> listOf("sryyd", "uisqj")
                "sLoginReady" -> listOf("innvd", "otmnl")
                else -> emptyList()
            }
            flavor == "maximFa".lowercase() -> when (eventName) {
                "sOrderCancel" -> listOf("qukat")
                "bOrder" -> listOf("sjbpy")
                "sLoginReady" -> listOf("djtss")
                else -> emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * sOrderCancel is skipped only when its id param equals "100"; with null params the check is
     * null != "100", so the event is tracked.
     */
    private fun isTrackedEvent(name: String, params: Map<String, String>?): Boolean = when (name) {
        "sOrderCancel" -> params?.get("id") != "100"
        "bOrder" -> true
        "sLoginReady" -> true
        else -> false
    }

    override fun trackEvent(name: String) {
        trackEventWithParams(name, null)
    }

    override fun trackEventWithParams(name: String, params: Map<String, String>?) {
        if (!UiUtils.isAlternateStore() || !isTrackedEvent(name, params)) return
        for (alias in getEventAliases(name)) {
            if (alias.isNotEmpty()) {
                try {
                    Metrix.newEvent(alias)
                } catch (_: Throwable) {
                }
            }
        }
    }

    override fun trackEventParam(name: String, paramName: String, paramValue: String?) {
        // A null value becomes an empty string, so the one-entry map still reaches the id check in
        // isTrackedEvent.
        trackEventWithParams(name, mapOf(paramName to (paramValue ?: "")))
    }
}
