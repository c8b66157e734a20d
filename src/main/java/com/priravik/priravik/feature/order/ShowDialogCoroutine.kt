/*
 * Creates the order, passing true then false as extra arguments.
 */
package com.priravik.priravik.feature.order

internal suspend fun showDialogCoroutine(fragment: OrderPanelFragment) {
    fragment.peekPanelViewModel().createOrder(fragment.requireContext(), true, false)
}
