/*
 * Reports push messages when they are received and when their notification is clicked. Receipt
 * events are deduplicated by message id in an in-memory set held by this object. Click events are
 * sent every time.
 */
package app.analytics

import android.content.Intent
import analytics.AnalyticsSink
import app.model.PushMessage

class PushAnalyticsImpl(private val analytics: AnalyticsSink) : PushAnalytics {
    /**
     * Ids are only added, never removed, so any repeat of an earlier id is ignored for as long as
     * this object lives.
     */
    private val sentMessageIds = linkedSetOf<String>()

    override fun onPushMessage(message: PushMessage?) {
        val messageId = message?.id.orEmpty()
        // Messages without an id are dropped before deduplication.
        if (messageId.isEmpty() || messageId in sentMessageIds) {
            return
        }

        sentMessageIds.add(messageId)

        // Int.MAX_VALUE marks a value that is absent and is reported as an empty string
        val showType = message?.params?.showType ?: Int.MAX_VALUE
        val nm = message?.params?.nm ?: Int.MAX_VALUE
        val ttl = message?.params?.ttl ?: Int.MAX_VALUE
        val smallImage = message?.params?.images?.small
        // img is "1" when either the small or the big image URL is non-empty; otherwise it is an
        // empty string, not "0".
        val hasImage = !smallImage.isNullOrEmpty() || !message?.params?.images?.big.isNullOrEmpty()

        analytics.trackEventWithParams(
            "wUniversalPush",
            mutableMapOf(
                "id" to messageId,
                "message_type" to (message?.messageType ?: ""),
                "showtype" to if (showType != Int.MAX_VALUE) showType.toString() else "",
                "nm" to if (nm != Int.MAX_VALUE) nm.toString() else "",
                "ttl" to if (ttl != Int.MAX_VALUE) ttl.toString() else "",
                "img" to if (hasImage) "1" else "",
            ),
        )
    }

    override fun onPushClick(intent: Intent?) {
        // No event is sent when the intent or its parcelable extra is missing.
        val message = intent?.getParcelableExtra<PushMessage>("extraNotificationClick")
        if (message == null) {
            return
        }

        // Unlike receipt, a click with a missing or empty id is still reported, with id "0".
        val messageId = message.id?.takeIf { it.isNotEmpty() } ?: "0"
        analytics.trackEventWithParams(
            "cUniversalPush",
            mapOf(
                "id" to messageId,
                "message_type" to (message.messageType ?: ""),
            ),
        )
    }
}
