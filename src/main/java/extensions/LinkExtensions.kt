package extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.priravik.tools.StringExtension

/**
 * Opens [link]: the app's own screens handle their links first; with [fallbackToBrowser] any
 * other app (a browser) may open it. False when nothing could.
 */
fun Context.openLink(link: String?, fallbackToBrowser: Boolean): Boolean {
    if (link.isNullOrBlank()) return false
    val uri = Uri.parse(link)
    val own = Intent(Intent.ACTION_VIEW, uri).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (own.resolveActivity(packageManager) != null) {
        return runCatching { startActivity(own) }.isSuccess
    }
    if (!fallbackToBrowser) return false
    return try {
        startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/** Opens [url] in the app that handles it; the failure (no such app, no url) is the result. */
fun Context.openUrl(url: String?): Result<Unit> = runCatching {
    require(!url.isNullOrBlank()) { "No url" }
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Shows [html] with its markup (bold, links…) applied. */
fun TextView.setFormattedText(html: String?) {
    text = StringExtension.fromHtml(html)
}
