/*
 * Exposes color resource IDs for navigation tint, source and stop points, and markers as getters.
 */
package colors

import com.priravik.base.R

object ColorResources {
    val navigationTint: Int get() = R.color.h3_toolbar_icon
    val sourcePoint: Int get() = R.color.h9_source_point
    val markerTint: Int get() = R.color.h9_marker_tint
    val stopPoint: Int get() = R.color.h9_stop_point
}
