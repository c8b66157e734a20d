package ui

/**
 * An activity that draws the toolbar and status bar around the screens it hosts. A screen that
 * needs the whole window (the rent-car form) asks for it and flattens the toolbar.
 */
interface ToolbarHost {
    fun setFullScreen(fullScreen: Boolean)

    /** 0 lies flat. */
    fun setToolbarElevation(elevation: Float)
}
