package utils

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf

/** An intent for [target] carrying [extras]. */
fun createIntent(context: Context, target: Class<*>, vararg extras: Pair<String, Any?>): Intent =
    Intent(context, target).putExtras(bundleOf(*extras))
