package com.priravik.priravik.feature.main

import account.storage.PictureCache
import base.BaseFragment
import javax.inject.Inject
import listeners.UpdateListener

/**
 * Shared base of the main screen's tabs: shown/hidden hooks, the view state, and the picture
 * cache whose updates the tab listens to while started.
 */
abstract class BaseMainTabFragment : BaseFragment(), UpdateListener {

    @Inject
    lateinit var imageLoader: PictureCache

    fun isViewCreated(): Boolean = view != null

    fun isViewAlive(): Boolean = isViewActive()

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) onScreenHidden() else onScreenShown()
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) onScreenShown()
    }

    override fun onPause() {
        super.onPause()
        onScreenHidden()
    }

    open fun onScreenShown() {}

    open fun onScreenHidden() {}

    /** A picture the tab may show has been loaded; tabs with pictures redraw them. */
    override fun onUpdate() {}
}
