/*
 * Records analytics events in memory when the LogAnalyticsEvents debug flag is on, and mirrors
 * them to three outputs: a formatted text log handed to AnalyticsLog, a notification listing the
 * newest six events, and a tagged logger line. trackEvent and trackEventParam both route into
 * trackEventWithParams. That method appends to the shared events list first, then formats a
 * snapshot and rebuilds the notification. The list only grows, and the indexes shown in the log
 * and the notification are positions in it.
 */
package analytics

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import app.notification.NotificationHelper
import com.priravik.base.R
import com.priravik.priravik.feature.analytics.ui.AnalyticsActivity
import com.priravik.priravik.feature.core.AnalyticsLog
import debug.DebugFlags
import debug.DebugManager
import logging.Logger
import java.nio.CharBuffer
import java.util.Vector

// Debug tracker: keeps every analytics event and shows the latest ones in a notification
class DebugAnalyticsTracker(private val context: Context, private val debugManager: DebugManager) :
    AnalyticsSink {

    /**
     * A Vector, so each add is synchronized. The snapshot taken for formatting locks on this same
     * list. A call through trackEvent stores null as the params.
     */
    val events: MutableList<Pair<String, Map<String, String>>> = Vector()

    override fun trackEvent(name: String) {
        trackEventWithParams(name, null)
    }

    override fun trackEventWithParams(name: String, params: Map<String, String>?) {
        // When the flag is off the event is dropped entirely: nothing is stored, formatted, shown
        // or logged.
        if (true == debugManager.isEnabled(DebugFlags.LogAnalyticsEvents)) {
            events.add(Pair.create(name, params))
        } else {
            return
        }

        // The whole list is reformatted from index 0 on every event. It is copied under the list's
        // lock so that concurrent adds cannot change it mid-iteration, and the cost grows with the
        // number of stored events.
        AnalyticsLog.update(formatEvents(0, synchronized(events) { events.toList() }, true))
        showAnalyticsNotification()

        // Parameters with an empty key or value are left out of the logger line. If none remain,
        // paramsString is null and the line reads "name [null]". For example, {a=1, b=""} gives
        // "name [a:1]".
        if (name.isNotEmpty()) {
            val paramsString = params
                ?.filter { it.key.isNotEmpty() && it.value.isNotEmpty() }
                ?.takeIf { it.isNotEmpty() }
                ?.let { p ->
                    val strings = p.map { "${it.key}:${it.value}" }
                    strings.joinToString(separator = " | ")
                }
            val logger = Logger.tag("AnalyticsEvents")
            logger.i("$name [$paramsString]")
        }
    }

    override fun trackEventParam(name: String, paramName: String, paramValue: String?) {
        // A null value becomes an empty string. The logger line then drops it, but it is still
        // stored and still counted in the notification's "[n]".
        trackEventWithParams(name, mapOf(paramName to (paramValue ?: "")))
    }

    private fun showAnalyticsNotification() {
        val builder = NotificationCompat.Builder(context, "10")

        val style = NotificationCompat.InboxStyle()
        // With 10 stored events, shown holds the last 6 and displayIndex runs 4 to 9, matching the
        // indexes formatEvents writes for those events.
        val visibleCount = 6
        val total = events.size
        val shown = events.takeLast(visibleCount)
        shown.forEachIndexed { index, s ->
            val displayIndex = total - shown.size + index
            style.addLine("$displayIndex: ${EventSummaryFunction(s)}")
        }
        style.setBigContentTitle("События аналитики")

        builder
            .setContentTitle("События аналитики")
            .setContentText("${total - 1}: ${EventSummaryFunction(events.lastOrNull())}")
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, AnalyticsActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(style)
            .setColor(ContextCompat.getColor(context, R.color.Accent))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(false)

        val notification = builder.build()
        // The same constant id is passed on every call, so each post targets one notification
        // entry instead of adding new ones.
        NotificationHelper.postNotification(context, 10611071, notification)
    }

    companion object {
        /**
         * Writes one "idx: name" line per event. When drawParams is true and the event has
         * parameters, each parameter goes on its own indented line. Otherwise a "[n]" count is
         * appended whenever parameters exist.
         */
        private fun formatEvents(
            firstLogEventIndex: Int,
            events: List<Pair<String, Map<String, String>>>,
            drawParams: Boolean
        ): String {
            val result = StringBuilder()
            var idx = firstLogEventIndex
            for (event in events) {
                result.append(idx).append(": ").append(event.first)
                val params: Map<String, String>? = event.second
                if (!drawParams || params == null || params.isEmpty()) {
                    if (params != null && params.isNotEmpty()) {
                        result.append(" [").append(params.size).append("]")
                    }
                    result.append("\n")
                } else {
                    result.append("\n")
                    params.forEach { entry ->
                        // Indent parameters by twice the width of the "index: " prefix
                        result.append(
                            CharBuffer.allocate((idx.toString().length + 2) * 2).toString().replace(
                                '\u0000',
                                ' '
                            )
                        )
                        result.append(entry.key).append(": ").append(entry.value)
                        result.append("\n")
                    }
                }
                idx += 1
            }
            return result.toString()
        }
    }

    /**
     * Yields "name [n]", or "name " with a trailing space when there are no parameters, and "-"
     * for a null event.
     */
    private object EventSummaryFunction : (Pair<String, Map<String, String>>?) -> String {
        override fun invoke(event: Pair<String, Map<String, String>>?): String {
            return event?.let {
                val eventName = it.first
                val eventParams: Map<String, String>? = it.second
                val paramsSize = if (!eventParams.isNullOrEmpty()) "[" + eventParams.size + "]" else ""
                "$eventName $paramsSize"
            } ?: "-"
        }
    }
}
