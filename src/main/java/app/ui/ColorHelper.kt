package app.ui

import androidx.core.graphics.ColorUtils

object ColorHelper {
    /** "#000000" or "#FFFFFF", whichever contrasts more (WCAG contrast ratio) with [backgroundColor], so text on it stays readable. */
    fun getTextColor(backgroundColor: Int): String =
        ColorUtils.calculateLuminance(backgroundColor).let { if ((it + 0.05) / 0.05 > 1.05 / (it + 0.05)) "#000000" else "#FFFFFF" }
}
