/*
 * Gathers stateless helpers that Java and Kotlin screens both call as Env members: a theme colour
 * lookup, a countdown formatter and a Google Play services check.
 */
package utils

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Locale

/** Facts about the device and theme the screens need. */
object Env {

    @JvmStatic
    fun resolveAttrColor(context: Context, attr: Int, default: Int): Int {
        val value = TypedValue()
        // resolveRefs is true, so references are followed; a theme that lacks attr yields default.
        if (!context.theme.resolveAttribute(attr, value, true)) return default
        // A colour resource reference is loaded through ContextCompat, while an inline colour
        // value sits in data.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /** A countdown as "mm:ss", with hours ("hh:mm:ss") from one hour up. */
    @JvmStatic
    fun formatDuration(seconds: Int): String {
        // Negative seconds count as zero. For example, 3725 gives hours 1, minutes 125/60 = 2 and
        // rest 5, so "01:02:05"; 125 gives "02:05".
        val s = seconds.coerceAtLeast(0)
        val hours = s / 3600
        val minutes = s % 3600 / 60
        val rest = s % 60
        return if (hours > 0) String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, rest)
        else String.format(Locale.US, "%02d:%02d", minutes, rest)
    }

    /**
     * An exception thrown by the check counts as unavailable, and so does any result other than
     * SUCCESS.
     */
    @JvmStatic
    fun isGooglePlayServicesAvailable(context: Context): Boolean = runCatching {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }.getOrDefault(false)
}
