package com.priravik.priravik.feature.order

/**
 * Reloads the order and, while loading is shown, creates it with the default flags.
 */
internal suspend fun booleanFlagCheckCoroutine(fragment: OrderPanelFragment) {
    val panelViewModel = fragment.peekPanelViewModel()
    panelViewModel.reloadOrder(fragment.requireContext())
    // Read after reloadOrder returns; createOrder runs only when loadingVisible is true, not null.
    val loadingVisible = fragment.peekPanelViewModel().loadingVisible.value
    if (loadingVisible == true) {
        fragment.peekPanelViewModel().createOrder(fragment.requireContext())
    }
}
