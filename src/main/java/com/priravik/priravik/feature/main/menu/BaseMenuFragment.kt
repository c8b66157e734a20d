package com.priravik.priravik.feature.main.menu

import account.storage.PictureCache
import com.priravik.priravik.feature.main.BaseMainTabFragment

/** Base of the menu tab: the hooks [MenuFragment] fills in. */
abstract class BaseMenuFragment : BaseMainTabFragment() {

    /** The picture cache the menu's banners and promo card read. */
    val imageCache: PictureCache get() = imageLoader

    /** How the status bar lies over the menu: transparent when the app is drawn edge to edge. */
    class StatusBarSettings(val isTransparent: Boolean)

    protected val statusBarSettings: StatusBarSettings
        get() = StatusBarSettings(baseState.isEdgeToEdge())

    open fun initViews() {}

    open fun initListeners() {}

    open fun onShow() {}

    override fun onScreenShown() {
        super.onScreenShown()
        onShow()
    }
}
