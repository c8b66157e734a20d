/*
 * Sets the accepted flag first, then asks the panel view model to create the order.
 */
package com.priravik.priravik.feature.order

internal suspend fun OrderPanelFragment.onNegativeCoroutine() {
    peekPanelViewModel().setAccepted(true)
    peekPanelViewModel().createOrder(requireContext())
}
