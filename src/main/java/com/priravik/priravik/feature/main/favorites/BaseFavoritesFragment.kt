package com.priravik.priravik.feature.main.favorites

import com.priravik.priravik.feature.main.BaseMainTabFragment

/** Base of the favourites tab: the hooks [FavoritesFragment] fills in. */
abstract class BaseFavoritesFragment : BaseMainTabFragment() {

    open fun observeViewModel() {}

    open fun setupListeners() {}

    open fun refresh() {}

    open fun onError(e: Exception?) {}
}
