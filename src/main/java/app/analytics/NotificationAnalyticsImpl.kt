/*
 * Builds parameter maps for push notification events and sends them to AnalyticsSink. Each event
 * passes a fresh LinkedHashMap to EventParams.withParams. The id, code and channel name are sent
 * with all three events.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import app.model.DialogButton
import app.model.PushMessage
import java.util.LinkedHashMap

class NotificationAnalyticsImpl(private val analytics: AnalyticsSink) : NotificationAnalytics2 {
    override fun trackNotificationShown(msg: PushMessage) {
        analytics.trackEventWithParams(
            "sNotification",
            EventParams.withParams(
                LinkedHashMap(),
                "id" to msg.id,
                "code" to msg.code,
                "channel" to msg.channel.name,
                "inbox" to (msg.dialogContent?.inbox?.toString() ?: "0"),
            ),
        )
    }

    override fun trackNotificationButton(msg: PushMessage, button: DialogButton?) {
        analytics.trackEventWithParams(
            "bNotification",
            EventParams.withParams(
                LinkedHashMap(),
                "button" to button?.key,
                "id" to msg.id,
                "code" to msg.code,
                "channel" to msg.channel.name,
            ),
        )
    }

    override fun trackNotificationDetails(msg: PushMessage) {
        val dialog = msg.dialogContent
        // Missing dialog values fall back to Int.MAX_VALUE; e.g. a push with no dialog content
        // sends showtype, nm and ttl as 2147483647.
        val showType = dialog?.showType ?: Int.MAX_VALUE
        val header = dialog?.header
        // img is true only when a header exists and has non-empty text or a non-empty image URL.
        val img = header != null && (!header.text.isNullOrEmpty() || !header.imageUrl.isNullOrEmpty())
        val nm = dialog?.nm ?: Int.MAX_VALUE
        val ttl = dialog?.ttl ?: Int.MAX_VALUE
        analytics.trackEventWithParams(
            "wNotification",
            EventParams.withParams(
                LinkedHashMap(),
                "id" to msg.id,
                "code" to msg.code,
                "img" to img.toString(),
                "nm" to nm.toString(),
                "showtype" to showType.toString(),
                "ttl" to ttl.toString(),
                "channel" to msg.channel.name,
            ),
        )
    }
}
