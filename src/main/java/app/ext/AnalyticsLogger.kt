package app.ext

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

/** Small screen-side helpers: events for the debug log, opening links, checking phone numbers. */
object AnalyticsLogger {

    @JvmStatic
    fun logEvent(context: Context?, name: String, params: Map<String, Any?> = emptyMap()) {
        Timber.tag("Analytics").i("%s %s", name, params)
    }

    /** Records [message]; with [open] it is a link and is opened too. */
    @JvmStatic
    fun logMessage(context: Context, message: String, open: Boolean) {
        Timber.tag("Analytics").i("%s", message)
        if (open) openUrl(context, message, false)
    }

    /** Opens [url] in the app that handles it; [inApp] keeps it within this app when it can handle it. */
    @JvmStatic
    fun openUrl(context: Context, url: String, inApp: Boolean) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (inApp) intent.setPackage(context.packageName)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "no app opens %s", url)
        }
    }

    /** A phone number is 10 to 15 digits (formatting and a leading "+" allowed). */
    @JvmStatic
    fun validatePhone(context: Context, phone: String?): Result<String> {
        val digits = phone.orEmpty().filter { it.isDigit() }
        return if (digits.length in 10..15 && phone.orEmpty().all { it.isDigit() || it in "+-() " }) {
            Result.success(digits)
        } else {
            Result.failure(IllegalArgumentException("Not a phone number: $phone"))
        }
    }
}
