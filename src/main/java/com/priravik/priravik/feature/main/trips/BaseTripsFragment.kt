package com.priravik.priravik.feature.main.trips

import com.priravik.priravik.feature.main.BaseMainTabFragment

/** Base of the trips tab: the hooks [TripsFragment] fills in. */
abstract class BaseTripsFragment : BaseMainTabFragment() {

    open fun isRootScreen(): Boolean = false

    open fun setupListeners() {}

    open fun subscribeToData() {}

    open fun onLoadError(e: Exception) {
        showMessage(e.message, 0)
    }
}
