/*
 * Same order creation, but passes true for both extra arguments.
 */
package com.priravik.priravik.feature.order

internal suspend fun showDialogWithFlagCoroutine(fragment: OrderPanelFragment) {
    fragment.peekPanelViewModel().createOrder(fragment.requireContext(), true, true)
}
