package colors

import com.priravik.base.R

object ColorResources {
    val navigationTint: Int get() = R.color.h3_toolbar_icon
}
