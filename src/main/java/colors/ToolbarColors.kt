/*
 * Exposes the toolbar color resource ID under a descriptive name.
 */
package colors

import com.priravik.base.R

object ToolbarColors {
    val toolbarColor: Int get() = R.color.h3_toolbar
}
