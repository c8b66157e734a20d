/*
 * Carries out legacy notification actions: hiding clears the notification center, and a url opens
 * in WebViewActivity (as the web_url extra) or in any viewing app.
 */
package legacynotification

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.notification.NotificationCenter
import com.priravik.priravik.feature.other.web.WebViewActivity
import javax.inject.Inject

class LegacyNotificationFeatureImpl @Inject constructor(
    private val context: Context,
    private val notificationCenter: NotificationCenter,
) : LegacyNotificationFeature {

    override fun hide() {
        notificationCenter.clear()
    }

    override fun openUrl(url: String, inside: Boolean) {
        val intent = if (inside) {
            Intent(context, WebViewActivity::class.java).putExtra("web_url", url)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        // Set for both intents, since the injected context need not be an activity; a start that
        // fails is dropped.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }
}
