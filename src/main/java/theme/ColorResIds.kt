package theme

import com.priravik.base.R

/** Drawables of the feature screens' toolbars. */
object ColorResIds {
    val navigationIcon: Int get() = R.drawable.ic_clear
}
