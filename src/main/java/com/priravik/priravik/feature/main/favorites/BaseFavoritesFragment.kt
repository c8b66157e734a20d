package com.priravik.priravik.feature.main.favorites

import com.google.android.material.snackbar.Snackbar
import com.priravik.priravik.feature.main.BaseMainTabFragment

/** Base of the favourites tab: the hooks [FavoritesFragment] fills in. */
abstract class BaseFavoritesFragment : BaseMainTabFragment() {

    open fun observeViewModel() {}

    open fun setupListeners() {}

    open fun refresh() {}

    open fun showSnackbar(message: String?, duration: Int): Snackbar? =
        message?.let { createSnackbar(it, duration).also { bar -> bar.show() } }

    open fun onError(e: Exception?) {}
}
