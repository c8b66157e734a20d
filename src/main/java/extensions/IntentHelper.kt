package extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf

/** Builds the intents the screens start. */
object IntentHelper {

    /** An intent for [target] carrying [extras] (values as `bundleOf` takes them). */
    fun createIntent(context: Context, target: Class<*>, vararg extras: Pair<String, Any?>): Intent =
        Intent(context, target).apply { if (extras.isNotEmpty()) putExtras(bundleOf(*extras)) }

    /** Opens the system chooser to share [text]. */
    fun shareText(context: Context, text: String, title: String?) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            title?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
        }
        val chooser = Intent.createChooser(send, title)
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(chooser) }
    }
}

/** Opens links that point into the app (the bonus program's hosts) in the app's own screens. */
object ActivityLinks {

    /** The link to open: the deep link's own "link" parameter when it has one, else the URI. */
    fun toLink(uri: Uri): Uri = uri.getQueryParameter("link")?.let { Uri.parse(it) } ?: uri

    /**
     * Starts the app's screen for [link] when one handles it; otherwise, when [fallbackToBrowser],
     * any app that views it.
     */
    fun openDeepLink(activity: Activity, link: Uri, fallbackToBrowser: Boolean): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, link).setPackage(activity.packageName)
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
            return true
        }
        if (!fallbackToBrowser) return false
        return runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, link)) }.isSuccess
    }
}
