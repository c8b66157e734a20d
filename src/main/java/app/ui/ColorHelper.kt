package app.ui

import androidx.core.graphics.ColorUtils

object ColorHelper {
    /** "#000000" on light backgrounds and "#FFFFFF" on dark ones, so text on [backgroundColor] stays readable. */
    fun getTextColor(backgroundColor: Int): String =
        if (ColorUtils.calculateLuminance(backgroundColor) > 0.5) "#000000" else "#FFFFFF"
}
