/*
 * Reads the layout direction from the configuration, so no laid-out view is needed.
 */
package utils

import android.content.Context
import android.view.View

object RtlUtils {
    fun isRtl(context: Context): Boolean =
        context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
}
