/*
 * Asks the order view model to create an order, passing true for both flags.
 */
package com.priravik.priravik.feature.order_service

internal suspend fun onAttachForceLoadCoroutine(fragment: OrderServiceFragment) {
	OrderServiceFragment.getOrderServiceViewModel(fragment).createOrder(fragment.requireContext(), true, true)
}
