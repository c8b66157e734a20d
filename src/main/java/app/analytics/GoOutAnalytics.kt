package app.analytics

import android.content.Intent

/**
 * Both log events use the last orderId captured.
 */
interface GoOutAnalytics {
    /**
     * Event with orderId and tripUid, sent once
     */
    fun logWGoOut()

    /**
     * Event with orderId and tripUid
     */
    fun logBGoOut()

    /**
     * Save current orderId from the intent
     */
    fun captureOrderId(intent: Intent?)
}
