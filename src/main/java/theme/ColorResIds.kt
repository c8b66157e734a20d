package theme

import com.priravik.base.R

/** Drawables of the feature screens: toolbar icons and route point icons. */
object ColorResIds {
    val navigationIcon: Int get() = R.drawable.ic_clear
    val icSourcePoint: Int get() = R.drawable.h9_ic_source_point
    val icTargetPoint: Int get() = R.drawable.h9_ic_target_point
}
