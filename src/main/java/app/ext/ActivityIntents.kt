/*
 * Builds explicit activity intents, packing the name-value pairs into one Bundle with bundleOf and
 * adding it as extras.
 */
package app.ext

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf

object ActivityIntents {
    /** An intent for [activityClass] carrying [extras]. */
    @JvmStatic
    fun intentFor(context: Context, activityClass: Class<*>, vararg extras: Pair<String, Any?>): Intent =
        Intent(context, activityClass).putExtras(bundleOf(*extras))
}
