/*
 * Declares analytics callbacks for a received push message and for a notification click intent.
 */
package app.analytics

import android.content.Intent
import app.model.PushMessage

interface PushAnalytics {
    fun onPushMessage(message: PushMessage?)
    fun onPushClick(intent: Intent?)
}
