package navigation

import android.view.View

/** What a screen hosted in the main activity asks of its toolbar, header and progress. */
interface ActivityNavigator {
    fun getBottomPanelHeight(): Int

    fun setScreenTitle(title: CharSequence?)

    fun showNotifications()

    fun setToolbarVisible(visible: Boolean)

    fun setHeaderAlpha(alpha: Float)

    fun hideProgress()

    fun setToolbarAlpha(alpha: Float) = setHeaderAlpha(alpha)

    fun setTransparentStatusBar(transparent: Boolean) {}

    fun getProgressView(): View? = null

    fun showProgress() {}

    fun showProgress(text: String?, cancelable: Boolean) = showProgress()
}
