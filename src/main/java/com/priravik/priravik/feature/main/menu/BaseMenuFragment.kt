package com.priravik.priravik.feature.main.menu

import com.priravik.priravik.feature.main.BaseMainTabFragment

/** Base of the menu tab: the hooks [MenuFragment] fills in. */
abstract class BaseMenuFragment : BaseMainTabFragment() {

    open fun initViews() {}

    open fun initListeners() {}

    open fun onShow() {}

    override fun onScreenShown() {
        super.onScreenShown()
        onShow()
    }
}
