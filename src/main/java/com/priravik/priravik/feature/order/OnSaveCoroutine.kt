/*
 * Passes the saved text to the panel view model's text processing, then creates the order.
 */
package com.priravik.priravik.feature.order

internal suspend fun OrderPanelFragment.onSaveCoroutine(it: String) {
    peekPanelViewModel().awaitTextProcessing(it)
    peekPanelViewModel().createOrder(requireContext())
}
