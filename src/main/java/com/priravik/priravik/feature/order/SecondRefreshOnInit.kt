/*
 * Does the same suggested-address refresh as RefreshOnInit, through the panel ViewModel.
 */
package com.priravik.priravik.feature.order

internal suspend fun SecondRefreshOnInit(fragment: OrderPanelFragment) {
            OrderPanelFragment.peekPanelViewModel(fragment).refreshSuggestedAddress(fragment.requireContext())
        }
