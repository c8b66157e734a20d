package com.priravik.priravik.feature.main.trips

import com.google.android.material.snackbar.Snackbar
import com.priravik.priravik.feature.main.BaseMainTabFragment

/** Base of the trips tab: the hooks [TripsFragment] fills in. */
abstract class BaseTripsFragment : BaseMainTabFragment() {

    open fun isRootScreen(): Boolean = false

    open fun showSnackbar(message: String, duration: Int): Snackbar =
        createSnackbar(message, duration).also { it.show() }

    open fun setupListeners() {}

    open fun subscribeToData() {}

    open fun onLoadError(e: Exception) {
        showMessage(e.message, 0)
    }
}
