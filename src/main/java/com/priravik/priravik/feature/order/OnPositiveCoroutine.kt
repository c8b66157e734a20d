/*
 * Records the order disclaimer as accepted, then starts order creation through the panel view
 * model.
 */
package com.priravik.priravik.feature.order

internal suspend fun OrderPanelFragment.onPositiveCoroutine() {
    peekPanelViewModel().setOrderDisclaimerAccepted(true)
    peekPanelViewModel().createOrder(requireContext())
}
