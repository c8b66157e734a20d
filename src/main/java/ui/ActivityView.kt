package ui

import analytics.ScreenInfo
import android.view.View

/** A screen with its own loader and toolbar that fragments hosted in it can drive. */
interface ActivityView {
    fun getLoader(): View

    /** Puts the loader into its initial (hidden) state. */
    fun setupLoader()

    fun setToolbarAlpha(alpha: Float)

    fun getScreen(): ScreenInfo
}
