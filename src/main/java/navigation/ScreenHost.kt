package navigation

import android.view.View

/** A host activity whose screens (fragments) share its loader and content area. */
interface ScreenHost {
    /** Puts the host's loader over the content. */
    fun attachLoader()

    fun getLoaderView(): View

    /** Fades the content area (while a step is busy). */
    fun setContentAlpha(alpha: Float)
}
