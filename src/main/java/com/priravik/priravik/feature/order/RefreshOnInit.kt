/*
 * Refreshes the suggested address through the panel ViewModel, using the fragment's context.
 */
package com.priravik.priravik.feature.order

internal suspend fun RefreshOnInit(fragment: OrderPanelFragment) {
    OrderPanelFragment.peekPanelViewModel(fragment).refreshSuggestedAddress(fragment.requireContext())
}
