/*
 * Gives the status bar's colour resource id from the base module's resources.
 */
package statusbar

import com.priravik.base.R

object StatusBarColors {
    val statusBarColor: Int get() = R.color.h3_status_bar
}
